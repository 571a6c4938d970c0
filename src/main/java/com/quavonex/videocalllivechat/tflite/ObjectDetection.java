package com.quavonex.videocalllivechat.tflite;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Fragment.CallFragment;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.tensorflow.lite.Interpreter;

/**
 * Looks for bad objects in a camera frame with the YOLOv4-tiny TensorFlow Lite model from the
 * assets. Every class of the label file is a bad object.
 */
public class ObjectDetection {
    private static final String TAG = "ObjectDetection";

    /**
     * YOLOv4-tiny predicts 3 boxes per cell on two grids, of stride 16 and 32.
     */
    private static final int NUM_BOXES = 3 * ((ArgoConstants.INPUT_SIZE / 16) * (ArgoConstants.INPUT_SIZE / 16)
            + (ArgoConstants.INPUT_SIZE / 32) * (ArgoConstants.INPUT_SIZE / 32));

    private final Interpreter tfLite;
    private final List<String> labels;
    private final boolean isQuantized;
    private final ByteBuffer imgData;
    private final int[] intValues = new int[ArgoConstants.INPUT_SIZE * ArgoConstants.INPUT_SIZE];

    private ObjectDetection(Interpreter tfLite, List<String> labels, boolean isQuantized) {
        this.tfLite = tfLite;
        this.labels = labels;
        this.isQuantized = isQuantized;
        // A quantized model takes one byte per colour channel, a float model four.
        imgData = ByteBuffer.allocateDirect(intValues.length * 3 * (isQuantized ? 1 : 4));
        imgData.order(ByteOrder.nativeOrder());
    }

    /**
     * Throws IOException when the model or the label file is missing from the assets.
     */
    public static ObjectDetection create(AssetManager assetManager, String modelFile, String labelFile, boolean isQuantized)
            throws IOException {
        ByteBuffer model = loadModelFile(assetManager, modelFile);
        List<String> labels = loadLabels(assetManager, labelFile);
        return new ObjectDetection(new Interpreter(model), labels, isQuantized);
    }

    private static ByteBuffer loadModelFile(AssetManager assetManager, String modelFile) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = assetManager.open(modelFile)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
        }
        ByteBuffer model = ByteBuffer.allocateDirect(bytes.size());
        model.order(ByteOrder.nativeOrder());
        model.put(bytes.toByteArray());
        model.rewind();
        return model;
    }

    private static List<String> loadLabels(AssetManager assetManager, String labelFile) throws IOException {
        List<String> labels = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open(labelFile), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                labels.add(line.trim());
            }
        }
        return labels;
    }

    /**
     * True when any box scores at least its class's confidence for one of the label classes. A
     * class with an entry in CallFragment.BAD_OBJECT_DETECT_CONFIDENCE needs that score; any other
     * class needs ArgoConstants.MINIMUM_CONFIDENCE_TF_OD_API, which is also the least for all.
     */
    public synchronized boolean isBadObject(Bitmap bitmap) {
        if (bitmap == null || labels.isEmpty()) {
            return false;
        }
        fillInput(bitmap);

        float[][][] boxes = new float[1][NUM_BOXES][4];
        float[][][] scores = new float[1][NUM_BOXES][labels.size()];
        Map<Integer, Object> outputs = new HashMap<>();
        outputs.put(0, boxes);
        outputs.put(1, scores);
        tfLite.runForMultipleInputsOutputs(new Object[]{imgData}, outputs);

        for (int i = 0; i < NUM_BOXES; i++) {
            float[] classScores = scores[0][i];
            int best = 0;
            for (int c = 1; c < classScores.length; c++) {
                if (classScores[c] > classScores[best]) {
                    best = c;
                }
            }
            float confidence = ArgoConstants.MINIMUM_CONFIDENCE_TF_OD_API;
            if (best < CallFragment.BAD_OBJECT_DETECT_CONFIDENCE.length) {
                confidence = Math.max(confidence, CallFragment.BAD_OBJECT_DETECT_CONFIDENCE[best]);
            }
            if (classScores[best] >= confidence) {
                Log.d(TAG, "bad object : " + labels.get(best) + " , score=" + classScores[best]);
                return true;
            }
        }
        return false;
    }

    /**
     * The frame is scaled to INPUT_SIZE square and written as RGB: raw bytes for a quantized
     * model, values from 0 to 1 for a float model.
     */
    private void fillInput(Bitmap bitmap) {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, ArgoConstants.INPUT_SIZE, ArgoConstants.INPUT_SIZE, true);
        scaled.getPixels(intValues, 0, ArgoConstants.INPUT_SIZE, 0, 0, ArgoConstants.INPUT_SIZE, ArgoConstants.INPUT_SIZE);
        if (scaled != bitmap) {
            scaled.recycle();
        }
        imgData.rewind();
        for (int pixel : intValues) {
            int r = (pixel >> 16) & 0xFF;
            int g = (pixel >> 8) & 0xFF;
            int b = pixel & 0xFF;
            if (isQuantized) {
                imgData.put((byte) r);
                imgData.put((byte) g);
                imgData.put((byte) b);
            } else {
                imgData.putFloat(r / 255.0f);
                imgData.putFloat(g / 255.0f);
                imgData.putFloat(b / 255.0f);
            }
        }
    }
}
