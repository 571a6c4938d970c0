/*
 * Shows a pager of recommended videos in a VideoPagerFragment, driven by the shared mTimeLineData
 * list. With the isShowMyVideo extra set, the list is first built from the cached own-video host
 * info; otherwise the code makes sure a cached host list exists. In both modes, remote video infos
 * fetched for the cached host call numbers are appended. Each load runs in the same order: fetch,
 * drop entries from reported users, assign local file paths, then attach the fragment or notify
 * it. State is shared through DataCash entries: host lists, host info and reported users. Empty
 * results end the screen through finishOnError.
 */
package com.quavonex.videocalllivechat.Activity.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.Async.VFHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseActivity;
import com.quavonex.videocalllivechat.Dialog.ReportDialog;
import com.quavonex.videocalllivechat.Fragment.VideoPagerFragment;
import com.quavonex.videocalllivechat.Model.RecommendVideoHostInfo;
import com.quavonex.videocalllivechat.Model.RecommendVideoInfo;
import com.quavonex.videocalllivechat.Model.TimeLineData;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.Others.DataCashKeys;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DataCash;
import com.quavonex.videocalllivechat.Utils.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendVideoActivity extends BaseActivity{
    private final String TAG = "RecommendVideo";
    public static final String TAG_ARRCVIDEO = "ARRCVIDEO ";
    public ArrayList<TimeLineData> mTimeLineData = new ArrayList<>();
    private VideoPagerFragment mVideoPagerFragment;
    /**
     * Guards getMoreHostList so that only one page request runs at a time.
     */
    boolean bGettingMoreHostList = false;
    public boolean isShowMyVideo;
    public ReportDialog mReportDialog;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
        setStatusBarColor(getResources().getColor(R.color.BLACK));
        // FLAG_SECURE blocks screenshots and screen recording of this window while videos play.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.dialog_activity_recommended_video);
        isShowMyVideo = getIntent().getBooleanExtra("isShowMyVideo", false);

        if(isShowMyVideo){
            // In own-video mode the entries built from cached host info come first, then remote
            // entries are appended behind them. The fragment is attached only after both steps
            // finish.
            makeTimeLineData(new DoneListener() {
                @Override
                public void done() {
                    checkTimeLineData();
                    setTimeLineData();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getVideoInfos(new DoneListener() {
                                @Override
                                public void done() {
                                    checkTimeLineData();
                                    setTimeLineData();
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mVideoPagerFragment = VideoPagerFragment.newInstance(RecommendVideoActivity.this);
                                            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                                            trans.add(R.id.parent_of_fragment, mVideoPagerFragment);
                                            trans.commitAllowingStateLoss();
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }else{
            // In recommendation mode the cached host list must be present (or fetched) before
            // infos are requested. The fragment is attached only once at least one entry is
            // loaded.
            checkVideoList(new DoneListener() {
                @Override
                public void done() {
                    getVideoInfos(new DoneListener() {
                        @Override
                        public void done() {
                            checkTimeLineData();
                            setTimeLineData();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mVideoPagerFragment = VideoPagerFragment.newInstance(RecommendVideoActivity.this);
                                    FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                                    trans.add(R.id.parent_of_fragment, mVideoPagerFragment);
                                    trans.commitAllowingStateLoss();
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the local video and thumbnail files written under CONTENT_VIDEO_PATH when the
        // screen is destroyed.
        Utils.deleteRecursive(new File(ArgoConstants.CONTENT_VIDEO_PATH));
    }

    /**
     * Calls done immediately when the cached host list is non-empty. Otherwise it requests a new
     * list and checks the cache again on the UI thread, ending the screen if the list is still
     * empty.
     */
    private void checkVideoList(final DoneListener doneListener) {
        List<String> hostList = (List<String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST);
        if(hostList==null || hostList.size()==0){
            getRecommendUserList(new DoneListener() {
                @Override
                public void done() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            List<String> hostList = (List<String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST);
                            if(hostList==null || hostList.size()==0){
                                finishOnError(1000);
                            }else{
                                doneListener.done();
                            }
                        }
                    });
                }
            });
        }else{
            doneListener.done();
        }
    }

    private void getVideoInfos(final DoneListener doneListener) {

        // The raw cached string of host call numbers is sent as a single userCallNumber parameter.
        String hostCallNumbers = (String)DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST_RAW);
        CustomLog.d(TAG, TAG_ARRCVIDEO + "getVideoInfos : " + hostCallNumbers);

        RequestParams params = new RequestParams();
        params.put("userCallNumber", hostCallNumbers);


        CallbackHandler handler = new CallbackHandler(getApplicationContext()){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                CustomLog.d(TAG, TAG_ARRCVIDEO + "getVideoInfos onSuccess : " + response);

                // The host list caches are cleared and a refetch is started before parsing. A
                // later getMoreHostList therefore pages with the new list rather than the one just
                // used.
                refreshHostListCache();
                try{
                    // Entries are appended, never replaced. If parsing fails partway, the entries
                    // added before the failure are kept.
                    JSONArray array = new JSONArray(response);
                    for(int i=0;i<array.length();i++){
                        JSONObject obj = array.getJSONObject(i);
                        TimeLineData info = new TimeLineData(new Gson().fromJson(obj.toString(), RecommendVideoInfo.class));
                        mTimeLineData.add(info);
                    }
                }catch (Exception x){
                    x.printStackTrace();
                }
                // An empty list at this point, counting earlier pages, ends the screen. Otherwise
                // the chain continues.
                if(mTimeLineData.size()==0){
                    finishOnError(1000);
                }else {
                    doneListener.done();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d(TAG, TAG_ARRCVIDEO + "getVideoInfos onFailure : " + statusCode);
                // A failed request is tolerated when earlier entries exist; the chain continues
                // with those entries.
                if(mTimeLineData.size()==0){
                    finishOnError(1000);
                }else {
                    doneListener.done();
                }
            }
        };

        VFHelper.getInstance().getRecommendVideoInfos(params, handler);
    }

    /**
     * Requires host info in the cache, since its fileList is read without a null check. The list
     * is rebuilt from scratch with one entry per file, each tagged with the user's own call
     * number. done runs synchronously on the caller's thread.
     */
    private void makeTimeLineData(final DoneListener doneListener) {
        RecommendVideoHostInfo hostInfo = (RecommendVideoHostInfo)DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_INFO);
        mTimeLineData.clear();
        for(int i=0;i<hostInfo.fileList.size();i++){
            RecommendVideoInfo.Video video = hostInfo.fileList.get(i);
            RecommendVideoInfo info = new RecommendVideoInfo();
            info.video.videoNumber = video.videoNumber;
            info.video.regDate = video.regDate;
            info.user.userCallNumber = ArgoConstants.MY_CALL_NUMBER;
            TimeLineData timeLineData = new TimeLineData(info);
            mTimeLineData.add(timeLineData);
        }
        doneListener.done();
    }

    /**
     * Keeps only entries whose user call number is not a key in the cached reported-user map,
     * which must be present. The result is a new list assigned to the field.
     */
    private void checkTimeLineData(){
        ArrayList<TimeLineData> copy = new ArrayList<>();
        HashMap<String, String> reportedUserList =  (HashMap<String, String>)DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST);

        for(TimeLineData data : mTimeLineData){
            if(!reportedUserList.containsKey(data.info.user.userCallNumber)){
                copy.add(data);
            }
        }
        mTimeLineData = copy;
    }

    /**
     * Paths are recomputed from each entry's current position, so thumbnail names follow the list
     * order after filtering or appending. For example, index 0 with user "1234" and video 56 gives
     * thumbnail CONTENT_VIDEO_PATH+"0.jpg" and video CONTENT_VIDEO_PATH+"1234/56.mp4".
     */
    private void setTimeLineData() {
        for(int i=0;i<mTimeLineData.size();i++){
            TimeLineData info = mTimeLineData.get(i);
            info.videoThumbPath = ArgoConstants.CONTENT_VIDEO_PATH + i + ".jpg";
            info.videoDir = ArgoConstants.CONTENT_VIDEO_PATH + info.info.user.userCallNumber + File.separator;
            info.videoName = info.info.video.videoNumber + ".mp4";
            info.videoPath = info.videoDir + info.videoName;
        }
    }

    @Override
    public void onBackPressed() {
        long tempTime = System.currentTimeMillis();
        long intervalTime = tempTime - backPressedTime;
        final int BACK_PRESSED_INTERVAL = 2000;
        // Exits on a second press within 2000 ms. For example, a press at 10000 stores the time
        // and shows a toast; a press at 11500 (interval 1500) then finishes, while a press at
        // 12500 (interval 2500) would reset the timer instead. A negative interval counts as a
        // first press.
        if (0 <= intervalTime && BACK_PRESSED_INTERVAL >= intervalTime) {
            finishActivity();
        } else {
            backPressedTime = tempTime;
            Utils.showSimpleToast(this, R.string.LN_ETC_BACK, Toast.LENGTH_SHORT);
        }
    }

    public void refreshHostListCache() {
        DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST, null);
        DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST_RAW, null);
        // Fire-and-forget refetch, passing no completion listener.
        getRecommendUserList((DoneListener) null);
    }

    /**
     * Marks the result OK so the caller knows the own-video list may have changed. It reloads host
     * info, rebuilds and re-paths the list without report filtering, then refreshes the pager. It
     * expects the fragment to be attached already, and it closes the screen with a message once no
     * videos remain.
     */
    public void refreshMyVideoList() {
        setResult(RESULT_OK);
        lookupRecommendVideoHostInfo(new DoneListener() {
            @Override
            public void done() {
                makeTimeLineData(new DoneListener() {
                    @Override
                    public void done() {
                        setTimeLineData();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mVideoPagerFragment.refreshPagerAll();
                                if(mTimeLineData.size()==0){
                                    finishOnError(1000, getString(R.string.LN_VIDEO_NOT_UPLOADED));
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Loads the next page only when no load is in flight and the cached host list is non-empty.
     * After appending, the adapter is notified only if the fragment is still attached.
     */
    public void getMoreHostList() {
        if(bGettingMoreHostList==false){
            List<String> hostList = (List<String>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_LIST);
            if(hostList==null || hostList.size()==0){
            }else{
                bGettingMoreHostList = true;
                getVideoInfos(new DoneListener() {
                    @Override
                    public void done() {
                        checkTimeLineData();
                        setTimeLineData();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mVideoPagerFragment!=null && mVideoPagerFragment.isAdded()){
                                    mVideoPagerFragment.mVideoPagerAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                        /** To reduce requesting getRecommendVideoInfos several times consecutively*/
                        bGettingMoreHostList = false;
                    }
                });
            }
        }
    }

    public void showReportDialog(final String  currentCallNumber) {
        // Null or empty call numbers are ignored. The dialog is built on the UI thread, so this
        // may be called from any thread.
        if(!StringUtils.isNullOrEmpty(currentCallNumber)) {
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Choosing a reason opens a non-cancelable confirmation that has only a
                        // confirm button. The report is sent only from that button.
                        mReportDialog = new ReportDialog(RecommendVideoActivity.this, currentCallNumber, ReportDialog.ReportType.recommendVideo, new ReportDialog.ReportDialogListener() {
                            @Override
                            public void onReport(String currentCallNumber, String reason) {
                                mReportDialog.dismiss();
                                AlertDialog.Builder builder = new AlertDialog.Builder(RecommendVideoActivity.this);
                                builder.setCancelable(false);
                                builder.setPositiveButton(getString(R.string.LN_CONFIRM), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        reportUser(currentCallNumber, reason);
                                    }
                                });
                                builder.setMessage(getString(R.string.LN_VIDEO_REPORT_MESSAGE));
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        });
                        mReportDialog.show();
                        if (mReportDialog != null)
                            mReportDialog.ready();
                    }
                });
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }

    private void reportUser(final String currentCallNumber, final String reportCode) {
        CustomLog.d(TAG+hashCode(), "reportUser currentCallNumber:"+currentCallNumber +" , reason: " + reportCode);

        RequestParams params = new RequestParams();
        // Only the reason goes in the parameters; the reported call number is passed to the API
        // helper separately.
        params.add("reportCode", reportCode);

        CallbackHandler handler = new CallbackHandler(this) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.e(TAG + RecommendVideoActivity.this.hashCode(), "reportUser success");
                // A successful report records the user in the cached reported map with a
                // "yyyy-MM-dd HH:mm:ss" timestamp, then closes the screen. checkTimeLineData then
                // drops that user's videos on later loads.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String now = formatter.format(new Date());

                HashMap<String, String> reportedUserList =  (HashMap<String, String>)DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST);
                reportedUserList.put(currentCallNumber, now);
                DataCash.getInstance().put(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_REPORT_USER_LIST, reportedUserList);
                finishActivity();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                // On failure the screen stays open and a retry toast is shown.
                Utils.showSimpleToast(RecommendVideoActivity.this, R.string.LN_RETRY);
            }
        };

        ApiHelper.getInstance().reportUser(currentCallNumber, params, handler, (InputStream) null);
    }
}
