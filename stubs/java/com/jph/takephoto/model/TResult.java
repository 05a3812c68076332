// A small stand-in for the TakePhoto photo-picking library (written for this project).
package com.jph.takephoto.model;

/** The outcome of a pick; the image is null when nothing was picked. */
public class TResult {

    private final TImage image;

    private TResult(TImage image) {
        this.image = image;
    }

    public static TResult of(TImage image) {
        return new TResult(image);
    }

    public TImage getImage() {
        return image;
    }
}
