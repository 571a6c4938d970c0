/*
 * Transcoding format strategy that scales video larger than 360 px on the short side down to 640
 * px on the long side as H.264 at a fixed bitrate. Audio is re-encoded to AAC only when both an
 * audio bitrate and a channel count are given. A null return from either method lets that track
 * pass through unchanged.
 */
package com.quavonex.videocalllivechat.Utils;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import net.ypresto.androidtranscoder.format.MediaFormatStrategy;

public class AndroidCustomFormatStrategy implements MediaFormatStrategy {
    private static final String TAG = "CustomFormatStrategy";

    /**
     * 1,000,000 bits per second, used when no video bitrate is given.
     */
    private static final int DEFAULT_VIDEO_BITRATE = 1000 * 1000;
    /**
     * Sentinel meaning keep the input audio; either sentinel alone disables audio re-encoding.
     */
    public static final int AUDIO_BITRATE_AS_IS = -1;
    public static final int AUDIO_CHANNELS_AS_IS = -1;

    private final int mVideoBitrate;
    private final int mAudioBitrate;
    private final int mAudioChannels;

    public AndroidCustomFormatStrategy() {
        this(DEFAULT_VIDEO_BITRATE);
    }

    public AndroidCustomFormatStrategy(int videoBitrate) {
        this(videoBitrate, AUDIO_BITRATE_AS_IS, AUDIO_CHANNELS_AS_IS);
    }

    public AndroidCustomFormatStrategy(int videoBitrate, int audioBitrate, int audioChannels) {
        mVideoBitrate = videoBitrate;
        mAudioBitrate = audioBitrate;
        mAudioChannels = audioChannels;
    }

    private static final int LONGER_LENGTH = 640;
    private static final int SHORTER_LENGTH = 360;

    @Override
    public MediaFormat createVideoOutputFormat(MediaFormat inputFormat) {
        int longer, shorter, outWidth, outHeight;
        int width = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int height = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);

        // The long side becomes 640 and the short side is scaled in proportion: 1920x1080 gives
        // 640x360, and 1080x1920 gives 360x640. The int cast truncates, so 1000x750 gives 640x480.
        if (width >= height) {
            longer = width;
            shorter = height;
            outWidth = LONGER_LENGTH;
            outHeight = (int) ((float) shorter / longer * LONGER_LENGTH);
        } else {
            shorter = width;
            longer = height;
            outWidth = (int) ((float) shorter / longer * LONGER_LENGTH);
            outHeight = LONGER_LENGTH;
        }

        // The size is checked only after the output size is computed: a short side of 360 or less,
        // such as 640x360, returns null and the video is not transcoded.
        if (shorter <= SHORTER_LENGTH) {
            Log.d(TAG, "This video is less or equal to 480p, pass-through. (" + width + "x" + height + ")");
            return null;
        }

        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, outWidth, outHeight);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mVideoBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3);
        // Surface colour format so the encoder takes frames from an input surface rather than byte
        // buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        return format;
    }

    @Override
    public MediaFormat createAudioOutputFormat(MediaFormat inputFormat) {
        if (mAudioBitrate == AUDIO_BITRATE_AS_IS || mAudioChannels == AUDIO_CHANNELS_AS_IS) return null;

        // The sample rate is copied from the input, so only the channel count, profile and bitrate
        // change.
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, inputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE), mAudioChannels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mAudioBitrate);

        return format;
    }

}
