// Stand-in for ML Kit's BarcodeScanner, written for this app's calls: process() reads the brightness
// plane of the frame on a background thread and decodes every QR code in it with ZXing; the Task
// completes with them (an empty list when there is none). It reads QR codes only.
package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BarcodeScanner {
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "BarcodeScanner");
        thread.setDaemon(true);
        return thread;
    });

    private final BarcodeScannerOptions mOptions;

    BarcodeScanner(BarcodeScannerOptions options) {
        mOptions = options;
    }

    public Task<List<Barcode>> process(InputImage image) {
        TaskCompletionSource<List<Barcode>> result = new TaskCompletionSource<>();
        sExecutor.execute(() -> {
            try {
                result.setResult(decode(image.getMediaImage()));
            } catch (RuntimeException e) {
                result.setException(e);
            }
        });
        return result.getTask();
    }

    private List<Barcode> decode(Image image) {
        List<Barcode> barcodes = new ArrayList<>();
        if ((mOptions.getFormats() & Barcode.FORMAT_QR_CODE) == 0) {
            return barcodes;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        byte[] luma = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                luma[y * width + x] = buffer.get(y * plane.getRowStride() + x * plane.getPixelStride());
            }
        }
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(luma, width, height, 0, 0, width, height, false);
        try {
            for (Result result : new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)))) {
                barcodes.add(new Barcode(result.getText()));
            }
        } catch (NotFoundException e) {
            // No QR code in this frame
        }
        return barcodes;
    }
}
