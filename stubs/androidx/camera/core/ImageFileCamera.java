// Stand-in for the phone's camera behind the CameraX stand-ins, written for this app's calls: while
// started, it reads the PNG or JPEG file named by the system property "camera.image" five times a
// second and hands it to an ImageAnalysis as a YUV_420_888 frame (brightness only: the colour planes
// are neutral grey). No frame is sent while the property is unset or the file cannot be read, while
// the analyzer has not closed the last frame, or while the lifecycle is below STARTED.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import androidx.lifecycle.Lifecycle;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

public final class ImageFileCamera {
    public static final String IMAGE_PROPERTY = "camera.image";
    private static final long FRAME_INTERVAL_MS = 200;

    private final ImageAnalysis mAnalysis;
    private final Lifecycle mLifecycle;
    private final AtomicBoolean mFrameOut = new AtomicBoolean();
    private ScheduledExecutorService mTimer;

    public ImageFileCamera(ImageAnalysis analysis, Lifecycle lifecycle) {
        mAnalysis = analysis;
        mLifecycle = lifecycle;
    }

    public synchronized void start() {
        if (mTimer != null) {
            return;
        }
        mTimer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "ImageFileCamera");
            thread.setDaemon(true);
            return thread;
        });
        mTimer.scheduleWithFixedDelay(this::nextFrame, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (mTimer != null) {
            mTimer.shutdownNow();
            mTimer = null;
        }
    }

    private void nextFrame() {
        if (mFrameOut.get() || !mLifecycle.getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }
        String path = System.getProperty(IMAGE_PROPERTY);
        if (path == null) {
            return;
        }
        BufferedImage picture;
        try {
            picture = ImageIO.read(new File(path));
        } catch (IOException e) {
            return;
        }
        if (picture == null) {
            return;
        }
        mFrameOut.set(true);
        if (!mAnalysis.deliver(new Frame(new YuvImage(picture)))) {
            mFrameOut.set(false);
        }
    }

    private final class Frame implements ImageProxy, ImageInfo {
        private final YuvImage mImage;
        private final AtomicBoolean mClosed = new AtomicBoolean();

        Frame(YuvImage image) {
            mImage = image;
        }

        @Override
        public ImageInfo getImageInfo() {
            return this;
        }

        @Override
        public int getRotationDegrees() {
            // Always 0 here, whereas a real camera reports how far each frame must be turned to
            // stand upright.
            return 0;
        }

        @Override
        public Image getImage() {
            return mImage;
        }

        @Override
        public void close() {
            if (mClosed.compareAndSet(false, true)) {
                mImage.close();
                mFrameOut.set(false);
            }
        }
    }

    private static final class YuvImage extends Image {
        private final int mWidth;
        private final int mHeight;
        private final long mTimestamp = System.nanoTime();
        private final Plane[] mPlanes;

        YuvImage(BufferedImage picture) {
            mWidth = picture.getWidth();
            mHeight = picture.getHeight();
            byte[] luma = new byte[mWidth * mHeight];
            int[] row = new int[mWidth];
            for (int y = 0; y < mHeight; y++) {
                picture.getRGB(0, y, mWidth, 1, row, 0, mWidth);
                for (int x = 0; x < mWidth; x++) {
                    int r = (row[x] >> 16) & 0xff;
                    int g = (row[x] >> 8) & 0xff;
                    int b = row[x] & 0xff;
                    luma[y * mWidth + x] = (byte) ((77 * r + 150 * g + 29 * b) >> 8);
                }
            }
            int chromaWidth = (mWidth + 1) / 2;
            byte[] u = new byte[chromaWidth * ((mHeight + 1) / 2)];
            Arrays.fill(u, (byte) 128);
            mPlanes = new Plane[] {
                    new BytePlane(luma, mWidth), new BytePlane(u, chromaWidth), new BytePlane(u.clone(), chromaWidth)};
            mIsImageValid = true;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return mWidth;
        }

        @Override
        public int getHeight() {
            return mHeight;
        }

        @Override
        public long getTimestamp() {
            return mTimestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            return mPlanes;
        }

        @Override
        public void close() {
            mIsImageValid = false;
        }
    }

    private static final class BytePlane extends Image.Plane {
        private final byte[] mData;
        private final int mRowStride;

        BytePlane(byte[] data, int rowStride) {
            mData = data;
            mRowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return mRowStride;
        }

        @Override
        public int getPixelStride() {
            // Every plane reports a pixel stride of 1, so the two colour planes are separate
            // arrays; a real camera may report 2 for them, with U and V interleaved.
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return ByteBuffer.wrap(mData);
        }
    }
}
