// A small stand-in for the TakePhoto photo-picking library (written for this project).
package com.jph.takephoto.model;

/** A picked picture: the compressed file (the cropped file itself when not compressed). */
public class TImage {

    private final String compressPath;

    public TImage(String compressPath) {
        this.compressPath = compressPath;
    }

    public String getCompressPath() {
        return compressPath;
    }
}
