// A small stand-in for the TakePhoto photo-picking library (written for this project).
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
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

    private static final int CAPTURE = 3002;
    private static final int PICK = 3003;
    private static final int CROP = 3004;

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

    /**
     * The body is empty, so nothing is restored from savedInstanceState, and after the activity is
     * recreated the output Uri, crop options and compress config are null; TakePhoto's own
     * onCreate restores that state from the bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        captureFile = new File(activity.getExternalCacheDir(), "takephoto_capture.jpg");
        Uri captureUri = Uri.fromFile(captureFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        // Our own ClipData keeps the platform from swapping the file Uri for a MediaStore one.
        intent.setClipData(ClipData.newRawUri("", captureUri));
        start(intent, CAPTURE);
    }

    @Override
    public void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        start(intent, PICK);
    }

    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        // Compression runs when the crop result arrives, so no dialog is shown.
        this.compressConfig = config;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode < CAPTURE || requestCode > CROP) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
        } else if (requestCode == CAPTURE) {
            startCrop(Uri.fromFile(captureFile));
        } else if (requestCode == PICK) {
            startCrop(data.getData());
        } else {
            onCropped(outPutUri.getPath());
        }
    }

    private void startCrop(Uri source) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", cropOptions.getAspectX());
        intent.putExtra("aspectY", cropOptions.getAspectY());
        intent.putExtra("outputX", cropOptions.getOutputX());
        intent.putExtra("outputY", cropOptions.getOutputY());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outPutUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", false);
        start(intent, CROP);
    }

    private void start(Intent intent, int requestCode) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            listener.takeFail(TResult.of(null), "No app for " + intent.getAction());
        }
    }

    private void onCropped(String path) {
        String compressPath = path;
        try {
            if (compressConfig != null) {
                compressPath = compress(new File(path), compressConfig);
            }
        } catch (IOException e) {
            listener.takeFail(TResult.of(new TImage(path)), "Cannot compress " + path + ": " + e.getMessage());
            return;
        }
        if (captureFile != null) {
            captureFile.delete();
        }
        listener.takeSuccess(TResult.of(new TImage(compressPath)));
    }

    /** Writes a JPEG with the longer side within maxPixel, quality lowered until within maxSize; returns its path. */
    private static String compress(File original, CompressConfig config) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(original.getPath());
        if (bitmap == null) {
            throw new IOException("not a picture");
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > config.getMaxPixel()) {
            float scale = (float) config.getMaxPixel() / longer;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        while (bytes.size() > config.getMaxSize() && quality > 10) {
            quality -= 10;
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }
        File target = config.isEnableReserveRaw() ? new File(original.getParent(), "compressed_" + original.getName()) : original;
        try (FileOutputStream out = new FileOutputStream(target)) {
            bytes.writeTo(out);
        }
        return target.getPath();
    }
}
