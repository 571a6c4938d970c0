/*
 * Checks a camera frame for a face through the Cloud Vision annotate call. detectFace runs hasFace
 * on a new worker thread; hasFace builds a client with buildVision, shrinks and JPEG-encodes the
 * bitmap, asks for FACE_DETECTION and reads the first per-image response. The result, or an error
 * message, is posted to the main looper and then reaches the caller's callback. buildVision is
 * public, so other checks can reuse the same key and headers.
 */
package com.quavonex.videocalllivechat.Utils.GoogleVision;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.vision.v1.Vision;
import com.google.api.services.vision.v1.VisionRequest;
import com.google.api.services.vision.v1.VisionRequestInitializer;
import com.google.api.services.vision.v1.model.AnnotateImageRequest;
import com.google.api.services.vision.v1.model.AnnotateImageResponse;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.Feature;
import com.google.api.services.vision.v1.model.Image;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.PackageManagerUtils;
import com.quavonex.videocalllivechat.Utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Asks Google Cloud Vision whether a camera frame shows a face, with the same key and Android
 * headers as the profile photo check.
 */
public class GoogleVisionFace {
    private static final String TAG = "GoogleVisionFace";
    private static final String ANDROID_PACKAGE_HEADER = "X-Android-Package";
    private static final String ANDROID_CERT_HEADER = "X-Android-Cert";
    /**
     * Longest side sent to Vision. For example, a 1600x1200 frame goes out as 800x600, since
     * scaleBitmapDown gives 1200 * 800 / 1600 = 600.
     */
    private static final int MAX_DIMENSION = 800;

    private GoogleVisionFace() {
    }

    /**
     * The request runs on a worker thread; the callback runs on the main thread: onSuccess when a
     * face was found, onFailure otherwise (no face, no bitmap, or a failed request).
     */
    public static void detectFace(final Context context, final Bitmap bitmap, final Utils.ActionCallback<Void> callback) {
        // Each call starts its own thread and builds its own client, so calls made at the same
        // time do not share state.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null only when hasFace returned true; any other outcome fills it and is
                // reported through onFailure.
                String error = null;
                try {
                    if (context == null || bitmap == null) {
                        error = "no context or bitmap";
                    } else if (!hasFace(context, bitmap)) {
                        error = "no face found";
                    }
                } catch (Exception e) {
                    // Catches network errors from execute and the IOException that hasFace throws
                    // for a per-image error, so both become a failed request rather than "no face
                    // found".
                    Log.d(TAG, "Vision request failed : " + e);
                    error = "Vision request failed : " + e.getMessage();
                }

                // Copied into a final local because the posted Runnable can only capture
                // effectively final variables, and error is reassigned above.
                final String message = error;
                // The callback runs on the main looper so that it can touch views. The worker
                // thread ends right after posting.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (message == null) {
                            callback.onSuccess(null);
                        } else {
                            callback.onFailure(new Error(message));
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The Vision client both checks use. The API key comes from the app's string resources. The
     * two headers identify the calling package and its signing certificate for a key restricted
     * to Android apps. No HttpRequestInitializer is given: all per-request setup comes from the
     * VisionRequestInitializer.
     */
    public static Vision buildVision(final Context context) {
        final String packageName = context.getPackageName();
        // The initializer runs for every request before it is sent. The super call adds the key.
        VisionRequestInitializer requestInitializer = new VisionRequestInitializer(context.getString(R.string.google_translate_key)) {
            @Override
            protected void initializeVisionRequest(VisionRequest<?> visionRequest) throws IOException {
                super.initializeVisionRequest(visionRequest);
                visionRequest.getRequestHeaders().set(ANDROID_PACKAGE_HEADER, packageName);
                visionRequest.getRequestHeaders().set(ANDROID_CERT_HEADER,
                        PackageManagerUtils.getSignature(context.getPackageManager(), packageName));
            }
        };

        Vision.Builder builder = new Vision.Builder(AndroidHttp.newCompatibleTransport(), GsonFactory.getDefaultInstance(), null);
        // Requests go to ArgoConstants.VISION_ROOT_URL instead of the library's default root.
        builder.setRootUrl(ArgoConstants.VISION_ROOT_URL);
        builder.setVisionRequestInitializer(requestInitializer);
        return builder.build();
    }

    private static boolean hasFace(final Context context, Bitmap bitmap) throws IOException {
        // A new client for every check; nothing is cached between calls.
        Vision vision = buildVision(context);

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG at quality 90; encodeContent stores the bytes base64-encoded in the JSON body.
        Utils.scaleBitmapDown(bitmap, MAX_DIMENSION).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Image image = new Image();
        image.encodeContent(jpeg.toByteArray());

        Feature faceDetection = new Feature();
        faceDetection.setType("FACE_DETECTION");
        // Only whether a face is present matters, so one annotation is enough.
        faceDetection.setMaxResults(1);

        AnnotateImageRequest annotateImageRequest = new AnnotateImageRequest();
        annotateImageRequest.setImage(image);
        annotateImageRequest.setFeatures(Collections.singletonList(faceDetection));

        BatchAnnotateImagesRequest batchRequest = new BatchAnnotateImagesRequest();
        batchRequest.setRequests(Collections.singletonList(annotateImageRequest));

        Vision.Images.Annotate annotate = vision.images().annotate(batchRequest);
        // The request body is sent uncompressed.
        annotate.setDisableGZipContent(true);
        BatchAnnotateImagesResponse response = annotate.execute();

        List<AnnotateImageResponse> responses = response.getResponses();
        // A reply with no per-image response counts as no face, not as an error.
        if (responses == null || responses.isEmpty()) {
            return false;
        }
        AnnotateImageResponse imageResponse = responses.get(0);
        // Thrown, not returned as false, so detectFace reports a failed request with the server's
        // message.
        if (imageResponse.getError() != null) {
            throw new IOException(imageResponse.getError().getMessage());
        }
        // Null or empty annotations both mean no face.
        return imageResponse.getFaceAnnotations() != null && !imageResponse.getFaceAnnotations().isEmpty();
    }
}
