package com.quavonex.videocalllivechat.Utils.MSAzure;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.projectoxford.face.FaceServiceRestClient;
import com.microsoft.projectoxford.face.contract.Face;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Asks the Microsoft Azure Face service for the age and gender of the faces in a camera frame.
 */
public class MSAzureFace {

    public interface FaceCallback {
        void faceDetected(Face[] faces);

        void faceError(String error);
    }

    private MSAzureFace() {
    }

    /**
     * The request runs on a worker thread; the callback runs on the main thread. faceDetected
     * always gets an array, empty when no face was found.
     */
    public static void azureFace(final Bitmap bitmap, final FaceCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Face[] result = null;
                String error = null;
                try {
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                    result = new FaceServiceRestClient().detect(new ByteArrayInputStream(jpeg.toByteArray()), "age,gender");
                    if (result == null) {
                        result = new Face[0];
                    }
                } catch (Exception e) {
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }

                final Face[] faces = result;
                final String message = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (message == null) {
                            callback.faceDetected(faces);
                        } else {
                            callback.faceError(message);
                        }
                    }
                });
            }
        }).start();
    }
}
