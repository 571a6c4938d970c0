// Stand-in for android-transcoder's MediaFormatStrategy (net.ypresto.androidtranscoder, not served).
package net.ypresto.androidtranscoder.format;

import android.media.MediaFormat;

/**
 * Chooses the output format of each track; null keeps the track as it is.
 */
public interface MediaFormatStrategy {
    MediaFormat createVideoOutputFormat(MediaFormat inputFormat);

    MediaFormat createAudioOutputFormat(MediaFormat inputFormat);
}
