// Stand-in for CameraX's ProcessCameraProvider, written for this app's calls: binds use cases to the
// stand-in camera (ImageFileCamera), which feeds each bound ImageAnalysis until unbindAll or until
// the lifecycle owner is destroyed. getInstance gives a future that is already done.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageFileCamera;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider sInstance = new ProcessCameraProvider();

    private final List<ImageFileCamera> mCameras = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    /**
     * The context is ignored, whereas CameraX uses it to initialise the camera system.
     */
    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new DoneFuture<>(sInstance);
    }

    /**
     * The camera selector is ignored and nothing is returned, whereas CameraX returns the bound
     * Camera. Only ImageAnalysis use cases get a camera, one each, so a Preview bound here
     * receives no frames.
     */
    public void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        final List<ImageFileCamera> bound = new ArrayList<>();
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) {
                bound.add(new ImageFileCamera((ImageAnalysis) useCase, lifecycleOwner.getLifecycle()));
            }
        }
        synchronized (mCameras) {
            mCameras.addAll(bound);
        }
        for (ImageFileCamera camera : bound) {
            camera.start();
        }
        lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                unbind(bound);
            }
        });
    }

    public void unbindAll() {
        List<ImageFileCamera> cameras;
        synchronized (mCameras) {
            cameras = new ArrayList<>(mCameras);
        }
        unbind(cameras);
    }

    private void unbind(List<ImageFileCamera> cameras) {
        for (ImageFileCamera camera : cameras) {
            camera.stop();
        }
        synchronized (mCameras) {
            mCameras.removeAll(cameras);
        }
    }

    private static final class DoneFuture<V> implements ListenableFuture<V> {
        private final V mValue;

        DoneFuture(V value) {
            mValue = value;
        }

        @Override
        public void addListener(Runnable listener, Executor executor) {
            executor.execute(listener);
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            return false;
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean isDone() {
            return true;
        }

        @Override
        public V get() {
            return mValue;
        }

        @Override
        public V get(long timeout, TimeUnit unit) {
            return mValue;
        }
    }
}
