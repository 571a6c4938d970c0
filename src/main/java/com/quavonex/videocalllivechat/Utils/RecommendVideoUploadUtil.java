/*
 * Checks, transcodes and uploads a user-picked video, reporting progress, limit errors and results
 * through Listener. The constructor reads duration and size limits from the cached
 * RecommendVideoSetting, or zero if there is none, builds the transcode target under
 * CONTENT_VIDEO_PATH plus "upload", and opens a read descriptor on the source. start shows a
 * loading dialog, checks the source duration, prepares the target path and starts the asynchronous
 * transcode. A completed transcode uploads the target; a cancelled or failed one copies the
 * original with MediaStoreCopyUtil and uploads that copy instead. Before upload the chosen file's
 * duration and size are checked again, and limit errors and results both pass through helpers that
 * dismiss the dialog and close the descriptor before calling the listener.
 */
package com.quavonex.videocalllivechat.Utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.Async.VFHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Dialog.LoadingDialog;
import com.quavonex.videocalllivechat.Model.RecommendVideoSetting;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.Others.DataCashKeys;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.ypresto.androidtranscoder.MediaTranscoder;

public class RecommendVideoUploadUtil {

    private static final String TAG = RecommendVideoUploadUtil.class.getSimpleName();

    /**
     * Codes passed to onResult: 0 for a server success, -1 for a server or copy failure, -2 with
     * an exception message.
     */
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_FAIL = -1;
    public static final int RESULT_CODE_EXCEPTION = -2;

    /**
     * LIMIT_DURATION is compared in seconds and LIMIT_FILE_SIZE in units of 1000 KB by the checks
     * below; with no cached setting both are 0, giving a 1000 ms duration limit and a 0 KB size
     * limit.
     */
    private final int LIMIT_DURATION;
    private final int LIMIT_FILE_SIZE;

    private Context mContext;
    private Uri mMediaUri;
    private FileDescriptor mFileDescriptor;
    private ParcelFileDescriptor mParcelFileDescriptor;

    private LoadingDialog mLoadingDialog;

    private Listener mListener;

    /**
     * Starts as the transcode target and is replaced by the copy's path on the fallback, so the
     * later checks and upload read whichever file was produced.
     */
    private String mUploadFileUri;

    public interface Listener {
        void onLimitError(int duration, int size);
        void onProgress(double progress);
        void onResult(int code, String body);
    }

    public RecommendVideoUploadUtil(Context context, Uri uri, Listener listener) throws FileNotFoundException {

        mContext = context;
        mMediaUri = uri;
        mListener = listener;

        RecommendVideoSetting setting = (RecommendVideoSetting) DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_SETTING);
        if( setting != null ) {
            LIMIT_DURATION = setting.basicSetting.maxPlayTime;
            LIMIT_FILE_SIZE = setting.basicSetting.maxFileSize;
        }else{
            LIMIT_DURATION = 0;
            LIMIT_FILE_SIZE = 0;
        }

        mUploadFileUri = ArgoConstants.CONTENT_VIDEO_PATH + "upload" + File.separator + MediaStoreCopyUtil.getMediaFileName(mContext, uri);
        // Throws FileNotFoundException to the caller if the Uri cannot be opened; the descriptor
        // stays open for checkDuration and the transcoder until closeFileDescriptor.
        ParcelFileDescriptor fileDescriptor = mContext.getContentResolver().openFileDescriptor(mMediaUri, "r");
        mParcelFileDescriptor = fileDescriptor;
        mFileDescriptor = fileDescriptor.getFileDescriptor();

        mLoadingDialog = new LoadingDialog(mContext);
    }

    public void start() {
        if(mLoadingDialog != null ) {
            mLoadingDialog.show();
        }
        // On failure checkDuration has already dismissed the dialog and reported the limit error.
        if( !checkDuration() ) {
            return;
        }
        checkStorage();
        // The transcode runs asynchronously, so start returns at once and the outcome arrives
        // through makeMediaTranscoderListener.
        MediaTranscoder.getInstance().transcodeVideo(mFileDescriptor, mUploadFileUri, new AndroidCustomFormatStrategy(), makeMediaTranscoderListener());
    }

    private boolean checkDuration() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(mFileDescriptor);

        long duration = Utils.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), 0);
        try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }

        // Example: LIMIT_DURATION 30 gives a 31000 ms limit, so 30999 ms passes and 31000 ms
        // fails; missing duration metadata parses to 0 and passes.
        boolean result = duration < ( LIMIT_DURATION + 1) * 1000;    // one extra second is allowed over the limit
        if( !result ) {
            sendLimitError();
        }

        return result;
    }

    private void checkStorage() {
        // A leftover target is deleted so the transcoder writes a fresh file; otherwise the upload
        // directory is created if absent.
        File prevFile = new File(mUploadFileUri);
        if( prevFile.exists() ) {
            prevFile.delete();
        }else{
            if( !prevFile.getParentFile().exists() ) {
                prevFile.getParentFile().mkdirs();
            }
        }
    }

    private MediaTranscoder.Listener makeMediaTranscoderListener() {
        return new MediaTranscoder.Listener() {
            @Override
            public void onTranscodeProgress(double progress) {
                mListener.onProgress(progress);
            }

            @Override
            public void onTranscodeCompleted() {
                Log.d(TAG, "uploadRecommendVideo onTranscodeCompleted");
                uploadRecommendVideo();
            }

            @Override
            public void onTranscodeCanceled() {
                Log.d(TAG, "uploadRecommendVideo onTranscodeCanceled");
                // Falls back to uploading an untranscoded copy of the source, written to
                // CONTENT_VIDEO_PATH rather than the upload subdirectory.
                copyOriginalVideo();
            }

            @Override
            public void onTranscodeFailed(Exception exception) {
                Log.d(TAG, "uploadRecommendVideo onTranscodeFailed : " + exception);
                copyOriginalVideo();
            }
        };
    }

    private void copyOriginalVideo() {
        try {
            Uri uri = MediaStoreCopyUtil.copyMediaVideo(mContext, mMediaUri);
            if( uri != null ) {
                // The copy's path becomes the file checked and uploaded next.
                mUploadFileUri = uri.getPath();
                uploadRecommendVideo();
            }else{
                sendResult(RESULT_CODE_FAIL, "Failed copy to internal app cache storage.");
            }
        } catch (IOException e) {
            sendResult(RESULT_CODE_EXCEPTION, e.getLocalizedMessage());
        }
    }

    private void uploadRecommendVideo() {

        if(!checkUploadVideo()) {
            return;
        }

        RequestParams params = makeUploadRequestParams();
        if( params == null ) {
            return;
        }

        VFHelper.getInstance().postRecommendVideo(params, new CallbackHandler(mContext) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A null body is reported as "{}" so the listener always receives a string.
                if(responseBody != null ) {
                    sendResult(RESULT_CODE_SUCCESS, new String(responseBody));
                }else{
                    sendResult(RESULT_CODE_SUCCESS, "{}");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The base CallbackHandler failure handling runs before the listener is told.
                super.onFailure(statusCode, headers, responseBody, error);

                if(responseBody != null ) {
                    sendResult(RESULT_CODE_FAIL, new String(responseBody));
                }else{
                    sendResult(RESULT_CODE_FAIL, "{}");
                }
            }
        });

    }

    private boolean checkUploadVideo() {

        File file = new File(mUploadFileUri);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(mContext, Uri.fromFile(file));

        long duration = Utils.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), 0);
        try { retriever.release(); } catch (IOException e) { e.printStackTrace(); }

        // Size in KB rounded up; e.g. 1,536,001 bytes is 1500.0009 KB, giving 1501.
        int size = (int) Math.ceil((double)file.length() / 1024.0);

        CustomLog.d(TAG, "uploadRecommendVideo duration : " + (duration / 1000L) + "." + (duration % 1000L) + " secs , size : " + size + " KB");

        boolean timeExcess = duration >= ( LIMIT_DURATION + 1) * 1000;
        // Example: LIMIT_FILE_SIZE 5 gives 5000 KB, so 5000 passes and 5001 fails; the duration
        // rule matches checkDuration but is applied to the file that will be uploaded.
        boolean sizeExcess = size > LIMIT_FILE_SIZE * 1000;
        CustomLog.d(TAG, "uploadRecommendVideo timeLimit : " + ( LIMIT_DURATION  + 1) * 1000 + " milli-secs , sizeLimit : " + ( LIMIT_FILE_SIZE * 1000) + " KB");
        CustomLog.d(TAG, "uploadRecommendVideo overTime : " + timeExcess + " , overSize : " + sizeExcess);

        if( timeExcess || sizeExcess ) {
            sendLimitError();
            return false;
        }
        return true;
    }

    private RequestParams makeUploadRequestParams() {
        File file = new File(mUploadFileUri);

        CustomLog.d(TAG, "uploadRecommendVideo file size : " + (file.length() / 1024L) + " KB");

        String mimeType = getMimeType();

        try {
            RequestParams params = new RequestParams();
            // Sent as multipart field "videoFile"; put throws FileNotFoundException if the file is
            // gone, which ends the flow with RESULT_CODE_EXCEPTION.
            params.put("videoFile", file, mimeType);
            // With the JSON streamer off the parameters go out as a form body carrying the file.
            params.setUseJsonStreamer(false);
            return params;
        } catch (FileNotFoundException e) {
            CustomLog.e("ARGO", "uploadRecommendVideo FileNotFoundException");
            sendResult(RESULT_CODE_EXCEPTION, e.getLocalizedMessage());
            return null;
        }
    }

    private String getMimeType() {
        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(mUploadFileUri);
        String mimeType = null;
        if( fileExtension != null ) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        }
        CustomLog.d(TAG, String.format("uploadRecommendVideo file extension : %s, mimeType : %s", fileExtension, mimeType));

        if( mimeType == null ) {
            mimeType = "video/*";
        }
        return mimeType;
    }

    /**
     * Dialog and descriptor are released before the listener runs, so the listener sees the work
     * finished.
     */
    private void sendLimitError() {
        if(mLoadingDialog != null ) {
            mLoadingDialog.dismiss();
        }
        closeFileDescriptor();
        mListener.onLimitError(LIMIT_DURATION, LIMIT_FILE_SIZE);
    }

    private void sendResult(int code, String body) {
        if(mLoadingDialog != null ) {
            mLoadingDialog.dismiss();
        }
        closeFileDescriptor();
        mListener.onResult(code, body);
    }

    private void closeFileDescriptor() {
        // The field is nulled after closing, so a second close from another ending path does
        // nothing.
        if( mParcelFileDescriptor != null ) {
            try { mParcelFileDescriptor.close(); } catch (IOException e) { e.printStackTrace(); }
            mParcelFileDescriptor = null;
        }
    }
}
