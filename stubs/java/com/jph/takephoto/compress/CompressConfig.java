// A small stand-in for the TakePhoto photo-picking library (written for this project).
package com.jph.takephoto.compress;

/** How a picked picture is compressed: size limit in bytes, longer side limit in pixels. */
public class CompressConfig {

    private final int maxSize;
    private final int maxPixel;
    private final boolean reserveRaw;

    private CompressConfig(Builder builder) {
        this.maxSize = builder.maxSize;
        this.maxPixel = builder.maxPixel;
        this.reserveRaw = builder.reserveRaw;
    }

    /** Largest size of the compressed file in bytes; 0 or less means no limit. */
    public int getMaxSize() {
        return maxSize;
    }

    /** Largest length of the longer side in pixels; 0 or less means no limit. */
    public int getMaxPixel() {
        return maxPixel;
    }

    /** Whether the original file is kept and the compressed copy written beside it. */
    public boolean isEnableReserveRaw() {
        return reserveRaw;
    }

    public static class Builder {

        private int maxSize = 100 * 1024;
        private int maxPixel = 1200;
        private boolean reserveRaw = true;

        public Builder setMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        public Builder setMaxPixel(int maxPixel) {
            this.maxPixel = maxPixel;
            return this;
        }

        public Builder enableReserveRaw(boolean reserveRaw) {
            this.reserveRaw = reserveRaw;
            return this;
        }

        public CompressConfig create() {
            return new CompressConfig(this);
        }
    }
}
