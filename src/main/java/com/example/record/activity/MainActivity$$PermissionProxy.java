/*
 * Routes MainActivity's permission results by request code. grant calls onCameraPermissionGranted
 * for 1, toggleRecording for 2 and onStoragePermissionGranted for 3. denied calls the matching
 * denial handler for each of those codes. Any other code is ignored by both methods.
 */
package com.example.record.activity;

import com.zhy.m.permission.PermissionProxy;

public class MainActivity$$PermissionProxy implements PermissionProxy<MainActivity> {
    @Override
    public void grant(MainActivity target, int requestCode) {

        switch (requestCode){
            case 1:
                target.onCameraPermissionGranted();
                break;

            case 2:
                target.toggleRecording();
                break;

            case 3:
                target.onStoragePermissionGranted();
                break;
        }

    }

    @Override
    public void denied(MainActivity target, int requestCode) {

        switch (requestCode){
            case 1:
                target.onCameraPermissionDenied();
                break;

            case 2:
                target.onRecordPermissionDenied();
                break;

            case 3:
                target.onStoragePermissionDenied();
                break;
        }
    }

    /**
     * Always false, so the rationale step is never requested, which leaves rationale with nothing
     * to do.
     */
    @Override
    public boolean needShowRationale(int code) {
        return false;
    }

    @Override
    public void rationale(MainActivity target, int requestCode) {

    }
}
