// Stand-in for ML Kit's BarcodeScannerOptions, written for this app's calls: the formats to look for.
package com.google.mlkit.vision.barcode;

public class BarcodeScannerOptions {
    private final int mFormats;

    private BarcodeScannerOptions(int formats) {
        mFormats = formats;
    }

    int getFormats() {
        return mFormats;
    }

    public static class Builder {
        private int mFormats;

        public Builder setBarcodeFormats(int format) {
            mFormats = format;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(mFormats);
        }
    }
}
