/*
 * File-deletion helpers for the recording and cache folders, plus permission requests made through
 * MPermissions under a request code chosen by the caller.
 */
package com.example.record.utils;

import android.Manifest;
import android.app.Activity;

import com.zhy.m.permission.MPermissions;

import java.io.File;

public class MyUtils {

    /**
     * Deletes the recordings in the folder.
     */
    public static void deleteAudios(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Only plain files are deleted. Sub folders and their contents stay.
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Deletes the files older than now, in sub folders too; returns how many were deleted.
     */
    public static int clearCacheFolder(File dir, long now) {
        int deleted = 0;
        // A null dir, a missing folder or an unreadable folder all give 0.
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // The sub folder is emptied first so that the delete below can remove it. A
                    // folder still holding files that were not deleted stays, and is not counted.
                    deleted += clearCacheFolder(child, now);
                }
                // With now set to the current time, a file written a minute ago is deleted and
                // adds 1. An emptied folder that is removed also adds 1.
                if (child.lastModified() < now && child.delete()) {
                    deleted++;
                }
            }
        }
        return deleted;
    }

    public static void requestRecordPermission(Activity activity, int requestCode) {
        // The microphone and storage permissions are requested together, under one request code.
        MPermissions.requestPermissions(activity, requestCode, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestStoragePermission(Activity activity, int requestCode) {
        MPermissions.requestPermissions(activity, requestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static void requestCameraPermission(Activity activity, int requestCode) {
        MPermissions.requestPermissions(activity, requestCode, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
