/*
 * Shows one recommended video page: it fills the profile, flag, call-cost and button views from
 * its TimeLineData, makes sure the video file is on disk (downloading it through VFHelper if not),
 * then plays it on a loop in the VideoView. The pager drives playback by calling startVideo and
 * pauseVideo as pages are selected. Those two methods coordinate through three shared flags:
 * isDownloading, isLoaded and isPaused. onCreateView must run before initFragment, clearFragment
 * or startVideo, because they all use the view fields it looks up. Call, report, next and delete
 * actions are handed to the parent pager or its activity.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.quavonex.videocalllivechat.Async.VFHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseActivity;
import com.quavonex.videocalllivechat.Base.BaseFragment;
import com.quavonex.videocalllivechat.Model.RecommendVideoInfo;
import com.quavonex.videocalllivechat.Model.TimeLineData;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.Others.DataCashKeys;
import com.quavonex.videocalllivechat.Others.FlagData;
import com.quavonex.videocalllivechat.Others.RadiusImageView;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.DataCash;
import com.quavonex.videocalllivechat.Utils.Kakao.GlobalApplication;
import com.quavonex.videocalllivechat.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.HashMap;

public class VideoFragment extends BaseFragment {
    private final String TAG = VideoPagerFragment.class.getSimpleName();
    private int mPositionNumber;

    /**
     * Replaced by newInstance with the pager's entry; info.user, info.host, info.video, videoPath,
     * videoDir and videoName are all read from it.
     */
    public TimeLineData mTimeLineData = new TimeLineData();
    public VideoPagerFragment mParent;
    private ImageView video_thumbnail;
    private VideoView video_view;
    private View video_progress_wheel;
    private ViewGroup video_profile_top;
    private RadiusImageView video_profile_img;
    private TextView video_user_name;
    private ImageView video_flag_img;
    private TextView video_user_flag_text;
    private ImageView video_report_btn;
    private View video_call_btn;
    private TextView video_call_cost_tv;
    private View video_next_btn;
    private TextView video_index_tv;
    private View video_delete_btn;
    /**
     * isDownloading holds from the start of a download until done runs or saving fails; isLoaded
     * is set once the path has been handed to the VideoView; isPaused records that pauseVideo ran,
     * so a later startVideo resumes and a pending prepare stays stopped at the start.
     */
    private boolean isLoaded;
    private boolean isPaused;
    private boolean isDownloading;

    private RecommendVideoCallback mListener;
    public interface RecommendVideoCallback{
        void onError(int index);
    }



    /**
     * The parent, position, data and listener are assigned straight onto the new instance rather
     * than passed through an arguments Bundle.
     */
    public static VideoFragment newInstance(
            VideoPagerFragment parent,
            int positionNumber,
            TimeLineData timeline,
            RecommendVideoCallback listener) {

        VideoFragment mFragment = new VideoFragment();
        mFragment.mParent = parent;
        mFragment.mPositionNumber = positionNumber;
        mFragment.mTimeLineData = timeline;
        mFragment.mListener = listener;

        return mFragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses in place; pauseVideo, used by the pager, also rewinds to 0 and sets isPaused.
        video_view.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the VideoView directly, without consulting the flags that startVideo uses.
        video_view.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        setStatusBarColor(getResources().getColor(R.color.statusbar_color_2));
        View mView = inflater.inflate(R.layout.fragment_video, container, false);

        video_thumbnail = mView.findViewById(R.id.video_thumbnail);
        video_view = mView.findViewById(R.id.video_view);
        video_progress_wheel = mView.findViewById(R.id.video_progress_wheel);

        video_profile_top = mView.findViewById(R.id.video_profile_top);
        video_profile_img = mView.findViewById(R.id.video_profile_img);
        video_user_name = mView.findViewById(R.id.video_user_name);
        video_flag_img = mView.findViewById(R.id.video_flag_img);
        video_user_flag_text = mView.findViewById(R.id.video_user_flag_text);
        video_report_btn = mView.findViewById(R.id.video_report_btn);

        video_call_btn = mView.findViewById(R.id.video_call_btn);
        video_call_cost_tv = mView.findViewById(R.id.video_call_cost_tv);
        video_next_btn = mView.findViewById(R.id.video_next_btn);
        video_index_tv = mView.findViewById(R.id.video_index_tv);
        video_delete_btn = mView.findViewById(R.id.video_delete_btn);

        // initFragment reads and clears the views, so it must come after every findViewById above.
        initFragment();

        // The done callback clears isDownloading before calling startVideo, so that startVideo
        // takes its loading branch instead of only clearing isPaused.
        checkDownloadVideo(new BaseActivity.DoneListener() {
            @Override
            public void done() {
                isDownloading = false;
                video_progress_wheel.setVisibility(View.GONE);
                CustomLog.d(TAG, "startVideo() : position = " + mPositionNumber + " create");
                startVideo();
            }
        });

        return mView;
    }

    /**
     * Empties every view and resets all three flags, so the next startVideo sets the video path
     * again; the progress wheel is shown until a download finishes.
     */
    public void clearFragment() {
        CustomLog.d(TAG, "clearFragment: "+ mPositionNumber );
        video_thumbnail.setImageBitmap(null);
        video_view.stopPlayback();
        video_progress_wheel.setVisibility(View.VISIBLE);
        video_profile_img.setImageDrawable(null);
        video_user_name.setText("");
        video_flag_img.setImageDrawable(null);
        video_user_flag_text.setText("");
        video_call_cost_tv.setText("");
        video_next_btn.setVisibility(View.VISIBLE);

        isDownloading = false;
        isLoaded = false;
        isPaused = false;
    }

    public void initFragment() {
        clearFragment();
        CustomLog.d(TAG, "initFragment: "+ mPositionNumber);

        // Captured by the report and call click listeners below, so those listeners keep using
        // this page's user.
        RecommendVideoInfo.User user = mTimeLineData.info.user;

        // 25535: the profile image is already stored locally, no download needed
        if (DBHelper.getInstance().isInserted("UserImgTable", user.userCallNumber) == 25535){
            loadProfileImage();
        }else {
            // Otherwise the activity downloads the image, and loadProfileImage runs from its done
            // callback.
            mParent.mActivity.userProfileImgDownload(user.userCallNumber, new BaseActivity.DoneListener(){
                @Override
                public void done() {
                    loadProfileImage();
                }
            });
        }

        video_user_name.setText(mTimeLineData.info.user.userName);

        // With no country code, the flag and country text stay blank as cleared above; enum
        // valueOf throws IllegalArgumentException for an upper-cased code with no matching
        // constant.
        if(user.countryCode != null){
            Glide.with(getActivity()).load(FlagData.valueOf(user.countryCode.toUpperCase()).getDrawableId()).fitCenter().into(video_flag_img);
            video_user_flag_text.setText(UserInfo.getDisplayCountryCode(user.countryCode));
        }

        // Stays hidden until startVideo hands an existing file to the VideoView.
        video_report_btn.setVisibility(View.GONE);
        video_report_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParent.mActivity.showReportDialog(user.userCallNumber);
            }
        });

        // The cost is looked up in the cached token-cost map by the host's payDirectCallTokenId; a
        // missing key yields null, which the string concatenation turns into the text "null".
        video_call_cost_tv.setText(getString(R.string.LN_DIRECTCALL_COST,
                "" + ((HashMap) DataCash.getInstance().get(DataCashKeys.CASH_KEY_TOKEN_COST)).get(mTimeLineData.info.host.payDirectCallTokenId),
                getString(R.string.LN_ARGO)));

        video_call_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParent.mActivity.procDirectCall(user.userCallNumber, user.languageCode, ArgoConstants.AppEventType.RECOMMEND_VIDEO_PAY_DIRECT_CALL, mTimeLineData.info.host.payDirectCallTokenId);
            }
        });

        video_next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mParent.showNext();
            }
        });
        // The next button is hidden on the last page, for example position 9 when the activity
        // holds 10 entries.
        if(mPositionNumber == mParent.mActivity.mTimeLineData.size() -1 ){
            video_next_btn.setVisibility(View.GONE);
        }

        video_delete_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
                dialogBuilder.setMessage(getString(R.string.LN_VIDEO_DELETE_REQ));
                dialogBuilder.setPositiveButton(getString(R.string.LN_DELETE), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteVideoFromServer();
                    }
                });
                dialogBuilder.setNegativeButton(getString(R.string.LN_CANCEL), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog dialog = dialogBuilder.create();
                dialog.show();
            }
        });

        // In own-video mode the profile header and call button give way to the delete button, but
        // delete is hidden too when only one video remains, so the last video cannot be removed
        // from here.
        if(mParent.mActivity.isShowMyVideo){
            video_profile_top.setVisibility(View.GONE);
            video_delete_btn.setVisibility(View.VISIBLE);
            video_call_btn.setVisibility(View.GONE);
            if(mParent.mActivity.mTimeLineData.size() == 1){
                video_delete_btn.setVisibility(View.GONE);
            }
        }else{
            video_delete_btn.setVisibility(View.GONE);
            video_call_btn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses the locally stored thumbnail when the blob has bytes, otherwise the default profile
     * resource for "F"; any exception is printed and the image is left unchanged.
     */
    public void loadProfileImage() {
        try {
            byte[] userImgBlob = DBHelper.getInstance().getUserThumbImg(mTimeLineData.info.user.userCallNumber);

            if(userImgBlob != null && userImgBlob.length != 0){
                Bitmap imgBitmap = Utils.createThumbnail(userImgBlob);
                video_profile_img.setImageBitmap(imgBitmap);
            }else{
                Glide.with(getContext()).load(GlobalApplication.getDefaultProfileResId("F")).fitCenter().into(video_profile_img);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * done is called at once if the file is on disk. Otherwise it is called only after the
     * downloaded body has been saved and the file is confirmed to exist. An empty body or a
     * failed request never calls done, so the progress wheel stays and isDownloading stays true.
     * An error while saving clears isDownloading and is reported through onError.
     */
    private void checkDownloadVideo(BaseActivity.DoneListener doneListener) {
        File file = new File(mTimeLineData.videoPath);
        CustomLog.d(TAG, "checkDownloadVideo: " + mTimeLineData.videoPath);

        if (file.exists()) {
            doneListener.done();
        } else {
            // Set before the request so that a startVideo from the pager during the download only
            // clears isPaused, instead of finding no file and reporting onError.
            isDownloading = true;
            final String userCallNumber = mTimeLineData.info.user.userCallNumber;
            final int videoNumber = mTimeLineData.info.video.videoNumber;

            VFHelper.getInstance().getRecommendVideoDownload(
                    userCallNumber,
                    videoNumber,
                    new CallbackHandler(getContext()) {
                @Override
                public void onSuccess(final int statusCode, Header[] headers, byte[] responseBody) {
                    if (responseBody == null || responseBody.length == 0) {
                        return;
                    }
                    try {
                        CustomLog.d(TAG, "getRecommendVideoDownload onSuccess : " + userCallNumber + " , " + videoNumber);
                        // The file is saved as videoName inside videoDir, and the existence check
                        // below looks at videoPath, so both must name the same location.
                        Utils.createDirectoryAndSaveFile(responseBody, mTimeLineData.videoDir, mTimeLineData.videoName);

                        File file = new File(mTimeLineData.videoPath);

                        if (file.exists()) {
                            doneListener.done();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        isDownloading = false;
                        video_progress_wheel.setVisibility(View.GONE);
                        mListener.onError(mPositionNumber);
                    }
                }

                @Override
                public void onFailure(final int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    super.onFailure(statusCode, headers, errorResponse, e);
                }
            });
        }
    }

    /**
     * While a download is running it only clears isPaused, because the download's done callback
     * will call this method again. Once the video is loaded, it resumes playback only if
     * pauseVideo had stopped it. Otherwise it hands the file to the VideoView when the file
     * exists, or reports this position through onError when it does not.
     */
    public void startVideo() {

        if (isDownloading) {
            isPaused = false;
        } else if (isLoaded) {
            if (isPaused) {
                CustomLog.d(TAG, "startVideo() : position = " + mPositionNumber + " done.");
                if(video_view != null) video_view.start();
            }
            isPaused = false;
        } else {
            if (new File(mTimeLineData.videoPath).exists()) {
                isLoaded = true;
                if(video_view != null) {
                    video_view.setVideoPath(mTimeLineData.videoPath);
                    // Preparing is asynchronous: if pauseVideo ran before it finished, the
                    // callback rewinds and pauses, so an off-screen neighbour does not keep
                    // playing.
                    video_view.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.setLooping(true);
                            if (isPaused) {
                                video_view.seekTo(0);
                                video_view.pause();
                            } else {
                                CustomLog.d(TAG, "startVideo() : position = " + mPositionNumber + " done.");
                            }
                        }
                    });
                    video_view.start();
                    // The report button becomes visible only once a video has actually been handed
                    // to the player.
                    video_report_btn.setVisibility(View.VISIBLE);
                }
            } else {
                mListener.onError(mPositionNumber);
            }
        }
    }

    /**
     * isPaused is set even when nothing is playing, so a page paused before its video is prepared
     * stays stopped, and a later startVideo knows it has to resume.
     */
    public void pauseVideo() {
        CustomLog.d(TAG, "  pauseVideo() : position = " + mPositionNumber);

        if (video_view != null && video_view.isPlaying()) {
            video_view.seekTo(0);
            video_view.pause();
        }
        isPaused = true;
    }

    @Override
    public void onDestroyView() {
        // Runs before super so the view fields that clearFragment touches are still attached.
        clearFragment();
        super.onDestroyView();
    }

    /**
     * On success the activity reloads its own-video list, which rebuilds the pages; on failure
     * only the base handler and a log entry run.
     */
    private void deleteVideoFromServer() {
        final String userCallNumber = mTimeLineData.info.user.userCallNumber;
        final int videoNumber = mTimeLineData.info.video.videoNumber;

        VFHelper.getInstance().deleteRecommendVideo(
                userCallNumber,
                videoNumber,
                new CallbackHandler(getContext()) {
                    @Override
                    public void onSuccess(final int statusCode, Header[] headers, byte[] responseBody) {
                        CustomLog.d(TAG, "deleteRecommendVideo onSuccess : " + TAG +" , "+ statusCode);
                        mParent.mActivity.refreshMyVideoList();
                    }

                    @Override
                    public void onFailure(final int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        super.onFailure(statusCode, headers, errorResponse, e);
                        CustomLog.d(TAG, "deleteRecommendVideo onFailure : " + statusCode);
                    }
                });
    }
}
