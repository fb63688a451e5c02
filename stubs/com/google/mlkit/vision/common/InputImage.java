// Stand-in for ML Kit's InputImage, written for this app's calls: a camera frame (a YUV_420_888
// android.media.Image) handed to a detector.
package com.google.mlkit.vision.common;

import android.graphics.ImageFormat;
import android.media.Image;

public class InputImage {
    private final Image mMediaImage;

    private InputImage(Image mediaImage) {
        mMediaImage = mediaImage;
    }

    // QR codes are found at any rotation, so the rotation is not needed for decoding.
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            throw new IllegalArgumentException("Only YUV_420_888 images are supported");
        }
        return new InputImage(image);
    }

    public Image getMediaImage() {
        return mMediaImage;
    }
}
