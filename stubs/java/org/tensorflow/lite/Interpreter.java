// Stand-in for TensorFlow Lite's Interpreter (org.tensorflow.lite): its native runtime can't load
// on the JVM. It checks the model buffer and the arguments it is given and runs no model: the
// output arrays are left as they are (no detections).
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class Interpreter {
    private static final String FILE_IDENTIFIER = "TFL3";

    /**
     * The model is a TensorFlow Lite flatbuffer, whose file identifier sits at bytes 4 to 7.
     */
    public Interpreter(ByteBuffer model) {
        if (model == null || model.capacity() < 8) {
            throw new IllegalArgumentException("Model ByteBuffer is empty");
        }
        byte[] identifier = new byte[4];
        for (int i = 0; i < identifier.length; i++) {
            identifier[i] = model.get(4 + i);
        }
        if (!FILE_IDENTIFIER.equals(new String(identifier, StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("Model ByteBuffer is not a TensorFlow Lite model");
        }
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        if (inputs == null || inputs.length == 0) {
            throw new IllegalArgumentException("Inputs should not be null or empty");
        }
        if (outputs == null || outputs.isEmpty()) {
            throw new IllegalArgumentException("Outputs should not be null or empty");
        }
    }
}
