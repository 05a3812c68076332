// A small stand-in for the TakePhoto photo-picking library (written for this project).
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Drives the host's camera, gallery and crop apps through startActivityForResult and
 * compresses the cropped picture when compression is enabled.
 */
public class TakePhotoImpl implements TakePhoto {

    public static final int REQUEST_CODE_CAPTURE = 3002;
    public static final int REQUEST_CODE_PICK = 3003;
    public static final int REQUEST_CODE_CROP = 3004;

    private static final String ACTION_CROP = "com.android.camera.action.CROP";
    private static final int START_QUALITY = 90;
    private static final int QUALITY_STEP = 10;
    private static final int MIN_QUALITY = 10;

    private final Activity activity;
    private final TakeResultListener listener;

    private Uri outPutUri;
    private CropOptions cropOptions;
    private File captureFile;
    private CompressConfig compressConfig;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A newly created Activity has no pick in progress: start from a clean state.
        clearPending();
    }

    @Override
    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        if (!prepare(outPutUri, options)) {
            return;
        }
        captureFile = newCaptureFile(outPutUri);
        if (captureFile == null) {
            fail(null, "No folder to write the camera picture to");
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        start(intent, REQUEST_CODE_CAPTURE, "No camera app found");
    }

    @Override
    public void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options) {
        if (!prepare(outPutUri, options)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        start(intent, REQUEST_CODE_PICK, "No gallery app found");
    }

    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        // Compression runs synchronously when the crop result arrives, so no dialog is shown.
        this.compressConfig = config;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_CAPTURE && requestCode != REQUEST_CODE_PICK
                && requestCode != REQUEST_CODE_CROP) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            clearPending();
            listener.takeCancel();
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            fail(null, "Unexpected result code " + resultCode);
            return;
        }
        if (outPutUri == null) {
            fail(null, "No pick in progress");
            return;
        }
        if (requestCode == REQUEST_CODE_CAPTURE) {
            if (captureFile == null) {
                fail(null, "No camera picture was asked for");
                return;
            }
            startCrop(Uri.fromFile(captureFile));
        } else if (requestCode == REQUEST_CODE_PICK) {
            if (data == null || data.getData() == null) {
                fail(null, "The gallery returned no picture");
                return;
            }
            startCrop(data.getData());
        } else {
            onCropped();
        }
    }

    private boolean prepare(Uri outPutUri, CropOptions options) {
        clearPending();
        if (options != null && options.isWithOwnCrop()) {
            fail(null, "Only the system crop app is supported");
            return false;
        }
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        return true;
    }

    private File newCaptureFile(Uri outPutUri) {
        File folder = activity.getExternalCacheDir();
        if (folder == null && "file".equals(outPutUri.getScheme()) && outPutUri.getPath() != null) {
            folder = new File(outPutUri.getPath()).getParentFile();
        }
        if (folder == null) {
            folder = activity.getCacheDir();
        }
        if (folder == null || (!folder.isDirectory() && !folder.mkdirs())) {
            return null;
        }
        return new File(folder, "takephoto_capture_" + System.currentTimeMillis() + ".jpg");
    }

    private void startCrop(Uri source) {
        Intent intent = new Intent(ACTION_CROP);
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        if (cropOptions != null) {
            if (cropOptions.getAspectX() > 0 && cropOptions.getAspectY() > 0) {
                intent.putExtra("aspectX", cropOptions.getAspectX());
                intent.putExtra("aspectY", cropOptions.getAspectY());
            }
            if (cropOptions.getOutputX() > 0 && cropOptions.getOutputY() > 0) {
                intent.putExtra("outputX", cropOptions.getOutputX());
                intent.putExtra("outputY", cropOptions.getOutputY());
            }
        }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", false);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        start(intent, REQUEST_CODE_CROP, "No crop app found");
    }

    private void start(Intent intent, int requestCode, String notFoundMessage) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            fail(null, notFoundMessage);
        }
    }

    private void onCropped() {
        String originalPath = "file".equals(outPutUri.getScheme()) ? outPutUri.getPath() : null;
        if (originalPath == null) {
            fail(null, "The crop output is not a file: " + outPutUri);
            return;
        }
        TImage original = new TImage(originalPath, originalPath);
        File originalFile = new File(originalPath);
        if (!originalFile.isFile() || !canDecode(originalPath)) {
            fail(original, "Cannot read the cropped picture " + originalPath);
            return;
        }
        String compressPath = originalPath;
        if (compressConfig != null) {
            try {
                compressPath = compress(originalFile, compressConfig);
            } catch (IOException e) {
                fail(original, "Compressing the picture failed: " + e.getMessage());
                return;
            }
        }
        deleteCaptureFile();
        clearPending();
        listener.takeSuccess(TResult.of(new TImage(originalPath, compressPath)));
    }

    private static boolean canDecode(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return bounds.outWidth > 0 && bounds.outHeight > 0;
    }

    /** Writes a JPEG within the config's limits and returns its path. */
    private static String compress(File original, CompressConfig config) throws IOException {
        Bitmap bitmap = decodeScaled(original.getPath(), config.getMaxPixel());
        if (bitmap == null) {
            throw new IOException("cannot decode " + original);
        }
        byte[] bytes;
        try {
            int quality = START_QUALITY;
            bytes = toJpeg(bitmap, quality);
            while (config.getMaxSize() > 0 && bytes.length > config.getMaxSize()) {
                if (quality > MIN_QUALITY) {
                    quality = Math.max(MIN_QUALITY, quality - QUALITY_STEP);
                } else {
                    // The lowest quality is still too big: shrink the picture and try again.
                    int width = bitmap.getWidth() * 3 / 4;
                    int height = bitmap.getHeight() * 3 / 4;
                    if (width < 1 || height < 1) {
                        throw new IOException("cannot get below " + config.getMaxSize() + " bytes");
                    }
                    bitmap = replace(bitmap, Bitmap.createScaledBitmap(bitmap, width, height, true));
                }
                bytes = toJpeg(bitmap, quality);
            }
        } finally {
            bitmap.recycle();
        }
        File target = config.isEnableReserveRaw() ? compressedFileBeside(original) : original;
        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(bytes);
        }
        return target.getPath();
    }

    /** Decodes the picture so that its longer side is at most {@code maxPixel} (if above 0). */
    private static Bitmap decodeScaled(String path, int maxPixel) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longer = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (maxPixel > 0 && longer / (sampleSize * 2) >= maxPixel) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (maxPixel <= 0 || longer <= maxPixel) {
            return bitmap;
        }
        float scale = (float) maxPixel / longer;
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return replace(bitmap, Bitmap.createScaledBitmap(bitmap, width, height, true));
    }

    private static Bitmap replace(Bitmap old, Bitmap scaled) {
        if (scaled != old) {
            old.recycle();
        }
        return scaled;
    }

    private static byte[] toJpeg(Bitmap bitmap, int quality) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
            throw new IOException("JPEG encoding failed");
        }
        return out.toByteArray();
    }

    private static File compressedFileBeside(File original) {
        String name = original.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        return new File(original.getParentFile(), base + "_compressed.jpg");
    }

    private void fail(TImage image, String msg) {
        deleteCaptureFile();
        clearPending();
        listener.takeFail(TResult.of(image), msg);
    }

    private void deleteCaptureFile() {
        if (captureFile != null && captureFile.exists() && !captureFile.delete()) {
            captureFile.deleteOnExit();
        }
    }

    private void clearPending() {
        outPutUri = null;
        cropOptions = null;
        captureFile = null;
    }
}
