/*
 * Decodes an image from a content Uri into a Bitmap that is scaled down by a power of two and
 * turned upright by its EXIF orientation. decodeSampledBitmap first reads only the bounds and
 * picks a sample size with calculateInSampleSize. It then decodes the pixels and closes the
 * descriptor. Finally it reads EXIF through getExif and applies rotateBitmap with the angle from
 * exifToDegrees.
 */
package com.yalantis.ucrop.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BitmapLoadUtils {

    /**
     * Maps EXIF orientation constants to clockwise degrees; any value other than the three
     * rotations, including flips, gives 0, so no rotation happens.
     */
    private static int exifToDegrees(int rotation) {
        if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    public static int calculateInSampleSize(@NonNull BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Doubles the sample size until both divided dimensions fit. With integer division, a
        // 4000x3000 image and a 1000x1000 target go 1, 2, 4 and stop at 4, since 1000 and 750 are
        // no longer above the target.
        if (height > reqHeight || width > reqWidth) {
            while ((height / inSampleSize) > reqHeight || (width / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    @Nullable
    public static Bitmap decodeSampledBitmap(@NonNull Context context, @Nullable Uri imageUri, int requiredWidth, int requiredHeight) throws FileNotFoundException {
        Bitmap decodeSampledBitmap = null;

        if (imageUri != null) {
            // 解析文件描述
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(imageUri, "r");
            if (parcelFileDescriptor != null) {
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                final BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds set, only outWidth and outHeight are filled, so the size
                // can be chosen before pixel memory is allocated; the same descriptor is then read
                // a second time.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

                options.inSampleSize = calculateInSampleSize(options, requiredWidth, requiredHeight);
                options.inJustDecodeBounds = false;
                decodeSampledBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

                // 关闭该文件描述
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    closeSilently(parcelFileDescriptor);
                }

                // 获取图片的旋转角度，并旋转Bitmap
                ExifInterface exifInterface = getExif(imageUri);
                // EXIF is read from the Uri's path, not through the content resolver; when the
                // file cannot be opened, getExif returns null and the bitmap stays unrotated.
                if (exifInterface != null) {
                    decodeSampledBitmap = rotateBitmap(
                            decodeSampledBitmap,
                            exifToDegrees(exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_NORMAL)));
                }
            }
        }
        return decodeSampledBitmap;
    }

    public static Bitmap rotateBitmap(@Nullable Bitmap bitmap, int rotateAngle) {
        if (bitmap == null || rotateAngle == 0) {
            return bitmap;
        }
        final Matrix matrix = new Matrix();
        // 设置旋转角度
        matrix.setRotate(
                rotateAngle,
                (float) bitmap.getWidth() / 2,
                (float) bitmap.getHeight() / 2);
        // 按照matrix旋转Bitmap
        final Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // createBitmap can return the same instance, so the source is recycled only when a new
        // bitmap was made; callers must stop using the passed bitmap after a rotation.
        if (bitmap != rotatedBitmap) {
            bitmap.recycle();
            bitmap = rotatedBitmap;
        }
        return bitmap;
    }

    @Nullable
    private static ExifInterface getExif(@NonNull Uri imageUri) {
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(imageUri.getPath());
        } catch (IOException e) {
            Log.w("BitmapLoadUtils", "getExif: ", e);
        }
        return exifInterface;
    }

    public static void closeSilently(@Nullable Closeable c) {
        if (c == null) return;
        if (c instanceof Closeable) {
            // Close errors are swallowed, so this never throws.
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
