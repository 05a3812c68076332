// A small stand-in for the TakePhoto photo-picking library (written for this project).
package com.jph.takephoto.model;

/** A picked picture: the file the crop app wrote and the (possibly same) compressed file. */
public class TImage {

    private final String originalPath;
    private final String compressPath;

    public TImage(String originalPath, String compressPath) {
        this.originalPath = originalPath;
        this.compressPath = compressPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getCompressPath() {
        return compressPath;
    }
}
