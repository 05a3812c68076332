// A small stand-in for the TakePhoto photo-picking library (written for this project).
package com.jph.takephoto.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TResult;

/**
 * Takes a picture with the camera or picks one from the gallery, crops it with the
 * system crop app and optionally compresses it.
 */
public interface TakePhoto {

    /**
     * Unlike the library interface, this one has no onSaveInstanceState or multiple-pick method.
     */
    void onCreate(Bundle savedInstanceState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /** Takes a picture with the camera, then crops it into {@code outPutUri} (a file Uri). */
    void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options);

    /** Picks a picture from the gallery, then crops it into {@code outPutUri} (a file Uri). */
    void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options);

    /** Compresses the cropped picture with {@code config} when the result comes back. */
    void onEnableCompress(CompressConfig config, boolean showCompressDialog);

    interface TakeResultListener {

        void takeSuccess(TResult result);

        void takeFail(TResult result, String msg);

        void takeCancel();
    }
}
