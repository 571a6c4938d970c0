// Stand-in for android-transcoder's MediaTranscoder (net.ypresto.androidtranscoder, not served):
// the codec engine is not rebuilt. The input is copied unchanged to the output path on a worker
// thread (every track passes through); progress, completion and failure reach the listener on
// the main looper.
package net.ypresto.androidtranscoder;

import android.os.Handler;
import android.os.Looper;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaTranscoder {
    private static final int BUFFER_SIZE = 64 * 1024;

    private static MediaTranscoder instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface Listener {
        void onTranscodeProgress(double progress);

        void onTranscodeCompleted();

        void onTranscodeCanceled();

        void onTranscodeFailed(Exception exception);
    }

    private MediaTranscoder() {
    }

    public static synchronized MediaTranscoder getInstance() {
        if (instance == null) {
            instance = new MediaTranscoder();
        }
        return instance;
    }

    /**
     * Reads the input from its start; the caller keeps ownership of the descriptor.
     */
    public void transcodeVideo(final FileDescriptor inFileDescriptor, final String outPath,
                               final MediaFormatStrategy outFormatStrategy, final Listener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    copy(inFileDescriptor, outPath, listener);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeCompleted();
                        }
                    });
                } catch (final IOException e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeFailed(e);
                        }
                    });
                }
            }
        });
    }

    private void copy(FileDescriptor in, String outPath, final Listener listener) throws IOException {
        // The input stream is not closed: that would close the caller's descriptor.
        FileChannel source = new FileInputStream(in).getChannel();
        long size = source.size();
        long position = 0;
        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        try (FileOutputStream out = new FileOutputStream(outPath)) {
            int read;
            while ((read = source.read(buffer, position)) > 0) {
                out.write(buffer.array(), 0, read);
                buffer.clear();
                position += read;
                if (size > 0) {
                    final double progress = Math.min(1.0, (double) position / size);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTranscodeProgress(progress);
                        }
                    });
                }
            }
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
