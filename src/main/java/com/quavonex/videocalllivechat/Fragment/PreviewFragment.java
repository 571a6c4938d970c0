/*
 * Runs the camera preview page of a paged call screen. It opens a device camera into a
 * GPUImage-backed GLSurfaceView, applies a stored GPU filter, and lets the user pick gender, age
 * and region match filters; each choice is saved to shared preferences and pushed to the parent
 * CallPagerFragment through setFilter. Work from callbacks and background threads goes through
 * mHandler on the main looper, which drops every message once the fragment is no longer added.
 * Camera lifetime follows the pager: onPauseFragment releases the camera, while onResumeFragment,
 * RESUME_PREVIEW and closing profile search rebuild it through createCamera, which also starts
 * face detection when the stored gender code is "U". A wizard panel offers filter and emoticon
 * grids, and rewarded Unity ads guard camera switching and locked regions.
 */
package com.quavonex.videocalllivechat.Fragment;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.loopj.android.http.RequestParams;
import com.microsoft.projectoxford.face.contract.Face;
import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.Activity.main.MyProfileDialogActivity;
import com.quavonex.videocalllivechat.Activity.main.RecommendVideoActivity;
import com.quavonex.videocalllivechat.AdHelper.AdsUtils;
import com.quavonex.videocalllivechat.Adapter.ProfileSearchAdapter;
import com.quavonex.videocalllivechat.Adapter.WizardTabAdapter;
import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseFragment;
import com.quavonex.videocalllivechat.Dialog.CustomRadioDialog;
import com.quavonex.videocalllivechat.Dialog.RegionFilterDialog;
import com.quavonex.videocalllivechat.GpuImage.GPUImageFilterTools;
import com.quavonex.videocalllivechat.GpuImage.Utils.CameraHelper;
import com.quavonex.videocalllivechat.Interface.FragmentLifeCycle;
import com.quavonex.videocalllivechat.Model.CustomRadioItem;
import com.quavonex.videocalllivechat.Model.FilterItemElement;
import com.quavonex.videocalllivechat.Model.ProfileSearchItem;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.Others.DataCashKeys;
import com.quavonex.videocalllivechat.Others.FlagData;
import com.quavonex.videocalllivechat.Others.FragmentMessage;
import com.quavonex.videocalllivechat.Others.ItemContentManager;
import com.quavonex.videocalllivechat.Others.RadiusImageView;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.DataCash;
import com.quavonex.videocalllivechat.Utils.FrescoUtil;
import com.quavonex.videocalllivechat.Utils.GoogleVision.GoogleVisionFace;
import com.quavonex.videocalllivechat.Utils.Kakao.GlobalApplication;
import com.quavonex.videocalllivechat.Utils.MSAzure.MSAzureFace;
import com.quavonex.videocalllivechat.Utils.Utils;
import com.quavonex.videocalllivechat.view.rossdeckview.FlingChief;
import com.quavonex.videocalllivechat.view.rossdeckview.FlingChiefListener;
import com.quavonex.videocalllivechat.view.rossdeckview.RossDeckView;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;

/**
 * The pager parent drives this fragment through the FragmentLifeCycle calls as well as the
 * framework callbacks. The fragment also serves as both the actions listener and the proximity
 * listener for the profile search card deck.
 */
public class PreviewFragment extends BaseFragment implements FragmentLifeCycle , FlingChiefListener.Actions, FlingChiefListener.Proximity {
    private static final String TAG = "PreviewFragment";
    /**
     * Inflated once and reused whenever onCreateView runs again, so every findViewById in this
     * class searches the same view tree, and listeners set earlier stay attached.
     */
    public View mView;
    public CustomRadioDialog genderFilterDialog;
    private ArrayList<CustomRadioItem> genderFilterList;

    /**
     * Current GPU filter on mGPUImage. switchFilterTo replaces it, and the adjuster is rebuilt for
     * each new filter.
     */
    private GPUImageFilter mFilter;
    private GPUImageFilterTools.FilterAdjuster mFilterAdjuster;
    /**
     * Both the helper and the loader are replaced on every createCamera. mCameraLoader is null
     * while the preview is paused, and the PROCESS_DETECT_FACE handler checks for that.
     */
    public CameraHelper mCameraHelper;
    public CameraLoader mCameraLoader;
    private GLSurfaceView mCameraView;
    /**
     * Created in createPreview. It must exist before switchFilterTo or CameraLoader.setUpCamera
     * run, because both call into it without a null check.
     */
    public GPUImage mGPUImage;

    /**
     * Message codes handled by mHandler. They only need to differ from one another.
     * DELAY_DETECT_FACE is the retry delay in milliseconds for face detection.
     */
    private final int ANIMATION_STOP = 104;
    private final int DELAY_DETECT_FACE = 1000;
    private final int PAUSE_PREVIEW = 201;
    private final int PROCESS_DETECT_FACE = 301;
    private final int UPDATE_LIKEIT = 101;
    private final int UPDATE_USER_INFO_TO_SERVER = 302;
    private final int WIZARD_ANIMATION_START = 103;
    private static final int DELAY = 1000;

    /**
     * Assigned only in initWizardView, which runs only when the data channel preference is on, so
     * these can stay null. ANIMATION_STOP guards against a null wizardDraweeView.
     */
    public SimpleDraweeView wizardDraweeView;
    public RecyclerView wizardRecyclerView;
    /**
     * Mirrors the "lastFilterType" preference. The filter tab compares against it so that tapping
     * the current filter again does nothing.
     */
    public ItemContentManager.FilterType lastFilterType;
    private ObjectAnimator mProgressAnimation;
    /**
     * Placement name used by both rewarded-ad dialogs. An ad is shown only when UnityAds.isReady
     * reports true for it.
     */
    private String surfacingId = "Rewarded_Android";

    /**
     * Filter codes sent together by setFilter: gender "A", "M" or "F"; age "00" to "40"; region
     * ids taken from stored JSON, with "AA" as the fallback.
     */
    public String mFilterRegion;
    public String mFilterGender;
    public String mFilterAge;
    private boolean dataChannelEnabled;

    /**
     * Stays at its previous value (null the first time) unless makeRegionItem builds a non-empty
     * region list.
     */
    public RegionFilterDialog regionFilterDialog;
    private ArrayList<CustomRadioItem> regionFilterList;
    public CustomRadioDialog ageFilterDialog;
    private ArrayList<CustomRadioItem> ageFilterList;

    /**
     * Both hold one wizard grid cell edge, set to a quarter of the screen width in initWizardView.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Overlay for profile search. onResumeFragment checks its visibility to decide whether the
     * camera may stay open.
     */
    private ViewGroup mProfileSearchLayout;
    private ProfileSearchViewGroup mProfileSearchGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fresco is initialized on every call, before any SimpleDraweeView in the layout is
        // inflated.
        CustomLog.d(TAG + hashCode(), "ARPAGER onCreateView : 0");

        Fresco.initialize(GlobalApplication.getAppContext());

        // A cached view is returned as is, so state and listeners from the first setup carry over.
        if(mView == null){
            mView = inflater.inflate(R.layout.fragment_preview, container, false);
        }
        return mView;
    }


    /**
     * Builds the option lists and dialogs, restores stored filters, fills the profile header, and
     * sets up profile search and the camera preview. makeRegionItem must run before initFilter,
     * because initFilter reads regionFilterList and regionFilterDialog. setFilter then pushes the
     * restored values to the parent.
     */
    private void initComponent() {
        CustomLog.e(TAG, hashCode() + " PREVIEW initComponent");
        // Index 0 of each list is the "all" choice. Cancel paths, insufficient-token paths and ad
        // completion reset the dialogs to index 0 relying on that.
        genderFilterList = new ArrayList<>();
        genderFilterList.add(new CustomRadioItem(getString(R.string.LN_CALL_ALL), "A"));
        genderFilterList.add(new CustomRadioItem(getString(R.string.LN_CALL_MALE), "M"));
        genderFilterList.add(new CustomRadioItem(getString(R.string.LN_CALL_FRMALE), "F"));

        ageFilterList = new ArrayList<>();
        ageFilterList.add(new CustomRadioItem(getString(R.string.LN_CALL_ALL), "00"));
        ageFilterList.add(new CustomRadioItem(getString(R.string.LN_CALL_AGE_10), "10"));
        ageFilterList.add(new CustomRadioItem(getString(R.string.LN_CALL_AGE_20), "20"));
        ageFilterList.add(new CustomRadioItem(getString(R.string.LN_CALL_AGE_30), "30"));
        ageFilterList.add(new CustomRadioItem(getString(R.string.LN_CALL_AGE_40OVER), "40"));

        genderFilterDialog = new CustomRadioDialog(getActivity(), genderFilterList, genderFilterListener);
        genderFilterDialog.setCancelable(false);
        genderFilterDialog.setTitleText(getString(R.string.LN_CALL_GENDER_FILTER));
        genderFilterDialog.setConfirmText(getString(R.string.LN_CONFIRM));

        makeRegionItem();

        ageFilterDialog = new CustomRadioDialog(getActivity(), ageFilterList, ageFilterListener);
        ageFilterDialog.setCancelable(false);
        ageFilterDialog.setTitleText(getString(R.string.LN_CALL_AGE_FILTER));
        ageFilterDialog.setConfirmText(getString(R.string.LN_CONFIRM));

        initFilter();
        setFilter();

        byte[] thumb = null;
        // Stored thumbnail bytes for the own call number. When none exist, a default resource
        // picked by gender code is shown instead, using "M" if no user info is loaded.
        thumb = DBHelper.getInstance().getUserThumbImg(ArgoConstants.MY_CALL_NUMBER);
        RadiusImageView iv = (RadiusImageView) mView.findViewById(R.id.preview_profile_img);
        if(thumb != null) {
            Glide.with(getContext())
                    .load(thumb).into(iv);
        } else {
            String gender = "M";
            if(ArgoConstants.MY_USER_INFO != null) {
                gender = ArgoConstants.MY_USER_INFO.getGenderCode();
            }
            Glide.with(getContext())
                    .load(GlobalApplication.getDefaultProfileResId(gender, false, true)).fitCenter().into(iv);
        }

        mView.findViewById(R.id.appbar_menu).setOnClickListener(PreviewMenuClickListener.INSTANCE);
        final UserInfo mUserInfo = ArgoConstants.MY_USER_INFO;
        if(mUserInfo != null) {
            ((TextView)mView.findViewById(R.id.preview_profile_name)).setText(mUserInfo.getUserNameWithAppType());
            ((TextView)mView.findViewById(R.id.preview_profile_region_name)).setText(UserInfo.getDisplayCountryCode(mUserInfo.getCountryCode()));
        }
        // When ArgoConstants.isGuroja is set the profile container is hidden, although its click
        // listener is still attached below.
        if(ArgoConstants.isGuroja) {
            mView.findViewById(R.id.my_profile_container).setVisibility(View.GONE);
        }
        mView.findViewById(R.id.my_profile_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), MyProfileDialogActivity.class);
                // The intent is handed to AdsUtils.AdMost_Interstitial instead of being started
                // here.
                i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                AdsUtils.AdMost_Interstitial(getActivity(), i);
            }
        });

        TextView countTV = (TextView) mView.findViewById(R.id.like_count_tv);
        // A null like count shows "0". The UPDATE_LIKEIT handler case repeats the same rule.
        if(mUserInfo != null && mUserInfo.getLikeItCount() != null){
            countTV.setText(mUserInfo.getLikeItCount());
        }else{
            countTV.setText("0");
        }

        if(mUserInfo != null) {
            // The user's country code is used as a FlagData constant name to pick the flag
            // drawable.
            Glide.with(getContext()).load(FlagData.valueOf(mUserInfo.getCountryCode()).getDrawableId()).fitCenter().into((ImageView) mView.findViewById(R.id.preview_profile_region_flag));
        }

        // Profile search must be wired before createPreview, which opens the camera and may start
        // face detection.
        initProfileSearch();
        createPreview();
        final View btnCameraSwitch = mView.findViewById(R.id.btn_camera_direction);
        btnCameraSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cameraalertAlertDialog();
            }
        });

        // Hidden at start. Only an UPDATE_RECOMMEND_VIDEO_MENU message can show it again.
        mView.findViewById(R.id.btn_recommend_video).setVisibility(View.GONE);
        mView.findViewById(R.id.btn_recommend_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), RecommendVideoActivity.class);
                startActivityForResult(i, 0);
            }
        });

    }
    /**
     * Static helper. The View argument is ignored. It does nothing when no MainActivity instance
     * exists or the start drawer is already open.
     */
    public static void openNavigationDrawer(View iv) {
        if(MainActivity.getThis() == null || MainActivity.getThis().mRootDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            return;
        }
        MainActivity.getThis().mRootDrawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Restores the three filter codes from preferences, syncs the dialog check marks and button
     * selected states, and attaches click listeners. It runs from initComponent, again from
     * onViewCreated, and after PREVIEW_UPDATE_REGION; listeners are simply replaced each time.
     */
    private void initFilter(){
        mFilterGender = Utils.getSharedPrefString(getString(R.string.pref_filter_gender));
        mFilterRegion = Utils.getSharedPrefString(getString(R.string.pref_filter_region));
        mFilterAge = Utils.getSharedPrefString(getString(R.string.pref_filter_age));

        // Example: a stored "F" checks index 2 and selects the button, while "A" checks index 0
        // and deselects it. A stored value matching no item keeps mFilterGender as stored and
        // leaves the dialog untouched.
        if (StringUtils.isNotEmpty(mFilterGender)) {
            for(int i=0; i< genderFilterList.size(); i++){
                String value = genderFilterList.get(i).getValue();
                if(value.equals(mFilterGender)){
                    genderFilterDialog.setCheckedIndex(i);
                    if(!value.equals("A")){
                        mView.findViewById(R.id.btn_gender_filter).setSelected(true);
                    }else{mView.findViewById(R.id.btn_gender_filter).setSelected(false);}break;
                }
            }
        }else{
            // An empty stored value falls back to the first item, "A". It is not written back to
            // preferences here.
            mFilterGender = genderFilterList.get(0).getValue();
        }
        mView.findViewById(R.id.btn_gender_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderFilterDialog.show();
            }
        });

        if (StringUtils.isNotEmpty(mFilterRegion)) {
            for(int i=0; i< regionFilterList.size(); i++){
                String value = regionFilterList.get(i).getValue();
                if(value.equals(mFilterRegion)){
                    regionFilterDialog.setCheckedIndex(i);
                    if(!value.equals("AA")){
                        mView.findViewById(R.id.btn_region_filter).setSelected(true);
                    }else{mView.findViewById(R.id.btn_region_filter).setSelected(false);}break;
                }
            }
        } else if (regionFilterList.size() > 0) {
            mFilterRegion = regionFilterList.get(0).getValue();
        } else {
            mFilterRegion = "AA";
        }
        mView.findViewById(R.id.btn_region_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null dialog means no region list was built, so the user is asked to retry
                // instead.
                if (regionFilterDialog != null) {
                    regionFilterDialog.show();
                } else {
                    Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY));
                }
            }
        });

        // Same restore rule as gender, with "00" as the unselected "all" value.
        if (StringUtils.isNotEmpty(mFilterAge)) {
            for(int i=0; i< ageFilterList.size(); i++){
                String value = ageFilterList.get(i).getValue();
                if(value.equals(mFilterAge)){
                    ageFilterDialog.setCheckedIndex(i);
                    if(!value.equals("00")){
                        mView.findViewById(R.id.btn_age_filter).setSelected(true);
                    }else{mView.findViewById(R.id.btn_age_filter).setSelected(false);}break;
                }
            }
        }else{
            mFilterAge = ageFilterList.get(0).getValue();
        }
        mView.findViewById(R.id.btn_age_filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ageFilterDialog.show();
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        CustomLog.i(TAG, hashCode() + " onViewCreated");
        // Once the view exists, initComponent builds everything. The wizard panel is added only if
        // the data channel preference is on (default true). The second initFilter call then
        // re-reads the stored filters.
        super.onViewCreated(view, savedInstanceState);

        initComponent();
        dataChannelEnabled = Utils.getSharedPrefBoolean(getString(R.string.pref_enable_datachannel_key), true);
        if(dataChannelEnabled) {
            initWizardView();
        }
        initFilter();
        ((MainActivity) getActivity()).setStatusBarColor(getResources().getColor(R.color.statusbar_color_2));
    }

    @Override
    public void onPauseFragment() {
        CustomLog.w(TAG, hashCode() + "onPause Preview Fragment");
        // Only the camera is released. The GL view and the filter stay in place for the next
        // resume.
        if(isAdded()) {
            pausePreview();
        }
    }

    @Override
    public void onResumeFragment() {
        CustomLog.w(TAG, hashCode() + " onResume Preview Fragment : " + isAdded());

        // Reopens the camera, then releases it again if the profile search overlay or the
        // navigation drawer covers the preview. This keeps no camera open behind them.
        if(isAdded()) {
            if(MainActivity.getThis() == null) {
                return;
            }
            resumePreview();

            boolean navigationDrawerOpen = MainActivity.getThis().mRootDrawerLayout.isDrawerOpen(GravityCompat.START);
            if(mProfileSearchLayout.getVisibility() == View.VISIBLE || navigationDrawerOpen) {
                pausePreview();
            }

            // Posted to the main thread. It refreshes the shown name only when it differs from the
            // current user info, for example after a rename elsewhere.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mView != null  && ArgoConstants.MY_USER_INFO != null) {
                        TextView tv = (TextView)mView.findViewById(R.id.preview_profile_name);
                        if(tv != null) {
                            String l_name = tv.getText().toString();
                            String r_name = ArgoConstants.MY_USER_INFO.getUserNameWithAppType();
                            if(l_name != null && r_name != null && !l_name.equals(r_name)) {
                                tv.setText(r_name);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        CustomLog.d(TAG + hashCode(), "ARPAGER onDestroy : 0");
        super.onDestroy();
        // Removes every pending message and runnable, so delayed face-detection retries, animation
        // stops and preview pauses cannot fire after destruction.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onMessage(FragmentMessage message, HashMap<String, Object> param) {
        CustomLog.e(TAG, hashCode() + " PreviewFragment, isAdded : " + isAdded() + " , " + message.name());
        // Messages that arrive while the fragment is not added are logged and ignored.
        if(isAdded()) {
            if(message == FragmentMessage.CHANGE_MY_PROFILE) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        byte[] thumb = DBHelper.getInstance().getUserThumbImg(ArgoConstants.MY_CALL_NUMBER);
                        RadiusImageView iv = (RadiusImageView) mView.findViewById(R.id.preview_profile_img);
                        if(thumb != null) {
                            Glide.with(getContext())
                                    .load(thumb).fitCenter().into(iv);
                        } else {
                            String gender = "M";
                            if(ArgoConstants.MY_USER_INFO != null) {
                                gender = ArgoConstants.MY_USER_INFO.getGenderCode();
                            }
                            Glide.with(getContext())
                                    .load(GlobalApplication.getDefaultProfileResId(gender, false, true)).fitCenter().into(iv);
                        }
                    }
                });
            } else if(message == FragmentMessage.PAUSE_PREVIEW) {
                // The pause waits 500 ms. resumePreview removes the pending PAUSE_PREVIEW, so a
                // resume inside that window keeps the camera open.
                mHandler.sendEmptyMessageDelayed(PAUSE_PREVIEW, 500);
            } else if(message == FragmentMessage.RESUME_PREVIEW) {
                resumePreview();
            } else if(message == FragmentMessage.SET_FILTER) {
                // SET_FILTER expects all three keys. A missing key gives null, and toString then
                // throws NullPointerException.
                mFilterRegion = param.get("filterRegion").toString();
                mFilterGender = param.get("filterGender").toString();
                mFilterAge = param.get("filterAge").toString();
            } else if(message == FragmentMessage.UPDATE_LIKEIT) {
                mHandler.sendEmptyMessage(UPDATE_LIKEIT);
            } else if(message == FragmentMessage.PREVIEW_UPDATE_REGION) {
                // Rebuilds the region list and dialog from stored JSON, re-syncs the dialog
                // selections, then pushes the filters to the parent.
                makeRegionItem();
                initFilter();
                setFilter();
            } else if(message == FragmentMessage.REPORT_MSG) {
                String suspendType = param.get("report_suspend_type").toString();
                String suspendMessage = param.get("report_suspend_message").toString();

                // An empty suspend message ends handling without any dialog.
                if(!StringUtils.isNotEmpty(suspendMessage)) return;

                if("STOP".equals(suspendType)) {
                    // 이용정지
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.LN_CONFIRM), PreviewSuspendNoticeClickListener.INSTANCE);
                    builder.setMessage(suspendMessage);
                    builder.create().show();
                } else if ("WARN".equals(suspendType)) {
                    // 이용정지 예고
                    CallPagerFragment frag = (CallPagerFragment)getParentFragment();
                    if(frag != null) {
                        frag.showWarningDialog(60, true);
                    }
                }
            } else if(message == FragmentMessage.UPDATE_RECOMMEND_VIDEO_MENU) {
                // The "visible" value must be an Integer holding a View visibility constant,
                // because the cast unboxes it.
                mView.findViewById(R.id.btn_recommend_video).setVisibility((int) param.get("visible"));
            }
        }
    }

    /**
     * Has the DialogInterface.OnClickListener signature. It calls finishAffinity on the current
     * MainActivity instance, if there is one.
     */
    static void onSuspendNoticeConfirm(DialogInterface dialog, int which) {
        if(MainActivity.getThis() != null) {
            MainActivity.getThis().finishAffinity();
        }
    }

    private void createCamera() {
        CustomLog.w(TAG, hashCode() + "PREVIEW createCamera, mCameraLoader is " + (mCameraLoader == null?"null":"not null"));
        // Any open camera is released first, so the fragment never holds two Camera instances at
        // once.
        releaseCamera();

        mCameraHelper = new CameraHelper(getContext());
        mCameraLoader = new CameraLoader();
        mCameraLoader.setUpCamera();

        // Check user gender
        checkGenderInMyUserInfo();
    }

    private void releaseCamera() {
        // Setting the loader to null marks the preview as paused for PROCESS_DETECT_FACE and makes
        // repeated calls harmless.
        if (mCameraLoader != null) {
            mCameraLoader.releaseCamera();
            mCameraLoader = null;
        }
    }

    /**
     * Replaces the GL surface with a fresh one on each call, wires it to mGPUImage, and opens the
     * camera.
     */
    private void createPreview() {
        RelativeLayout parent = (RelativeLayout) mView.findViewById(R.id.preview_parent);
        int index = 0;
        if(mCameraView != null) {
            try {
                mCameraView.setVisibility(View.GONE);
                parent.removeView(mCameraView);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        // Tapping the preview closes the wizard panel, shows the filter row and tabs, and
        // re-enables pager swiping.
        mCameraView = new GLSurfaceView(getContext());
        mCameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MainActivity.getThis() != null) {
                    MainActivity.getThis().setTabVisibility(true);
                    mView.findViewById(R.id.include_wizard_view).setVisibility(View.GONE);
                    mView.findViewById(R.id.filter_container).setVisibility(View.VISIBLE);
                    CallPagerFragment frag = (CallPagerFragment) getParentFragment();
                    frag.setSwipeable(true);
                }
            }
        });
        // Index 0 puts the surface first among the RelativeLayout's children, so overlays added
        // later in the layout draw above it.
        parent.addView(mCameraView, index);

        mGPUImage = new GPUImage(getContext(), new GPUImage.OnErrorListener() {
            @Override
            public void onError(Throwable e) {
                // Any GPUImage error shows a memory retry toast and then finishes the app's
                // activities through finishAffinity.
                Utils.showSimpleToast(getContext(), getString(R.string.LN_RETRY_MEMORY));

                if(MainActivity.getThis() != null) {
                    MainActivity.getThis().finishAffinity();
                }
            }
        });
        // The surface must be attached before createCamera, because CameraLoader hands the opened
        // camera to mGPUImage.
        mGPUImage.setGLSurfaceView(mCameraView);
        createCamera();
    }

    public void pausePreview() {
        releaseCamera();
    }

    public void resumePreview() {
        // Cancels a delayed PAUSE_PREVIEW first so it cannot close the camera that is opened next.
        // The stored filter is then reapplied.
        mHandler.removeMessages(PAUSE_PREVIEW);
        createCamera();
        setLastFilter();
    }


    private void checkGenderInMyUserInfo() {
        if (ArgoConstants.MY_USER_INFO != null) {
            // Detection runs only while the stored gender code is "U", compared
            // case-insensitively.
            if("U".equalsIgnoreCase(ArgoConstants.MY_USER_INFO.getGenderCode())) {
                detectFaceUpdate();
            }
        }
    }

    /**
     * Registers a frame listener on mGPUImage. A received bitmap goes to
     * GoogleVisionFace.detectFace on a new thread; on success it goes on to MSAzureFace.azureFace.
     * A face sends UPDATE_USER_INFO_TO_SERVER. Every other outcome schedules PROCESS_DETECT_FACE,
     * which calls this method again while a camera loader exists.
     */
    public void detectFaceUpdate() {
        // Removing any queued retry keeps at most one delayed retry pending when this is called
        // directly.
        mHandler.removeMessages(PROCESS_DETECT_FACE);
        try {
            if(mGPUImage != null) {
                mGPUImage.addFrameListener(new GPUImageRenderer.FrameListener() {

                    @Override
                    public void onFrame(final Bitmap bitmap) {
                        if(bitmap != null) {
                            // Detection runs off the main thread. Results come back only as
                            // mHandler messages, so view and state changes happen on the main
                            // looper.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    GoogleVisionFace.detectFace(getContext(), bitmap,  new Utils.ActionCallback<Void>() {
                                        @Override
                                        public void onSuccess(Void result) {
                                            CustomLog.d(TAG, "PreviewFragment detectFace: onSuccess");
                                            MSAzureFace.azureFace(bitmap,  new MSAzureFace.FaceCallback() {
                                                @Override
                                                public void faceDetected(Face[] faces) {
                                                    CustomLog.d(TAG, "PreviewFragment MSAzureFace: faceDetected : " + (faces.length < 1?faces.length:faces[0].toString()));

                                                    try {
                                                        if(faces != null && faces.length > 0) {
                                                            String gender = faces[0].faceAttributes.gender;
                                                            double age = faces[0].faceAttributes.age;

                                                            CustomLog.d(TAG, "PreviewFragment MSAzureFace: faceDetected : gender=" + gender + " , age=" + age);
                                                            // Age is rounded into arg1 and the gender string
                                                            // goes in obj; for example, 27.6 becomes 28.
                                                            mHandler.sendMessage(
                                                                    Message.obtain(mHandler, UPDATE_USER_INFO_TO_SERVER, (int) Math.round(age), 0, gender)
                                                            );
                                                        } else {
                                                            // No face found retries at once. The failure paths
                                                            // below wait DELAY_DETECT_FACE, 1000 ms, before
                                                            // retrying.
                                                            mHandler.sendEmptyMessage(PROCESS_DETECT_FACE);
                                                        }
                                                    } catch (Exception e){
                                                        e.printStackTrace();
                                                        mHandler.sendEmptyMessage(PROCESS_DETECT_FACE);
                                                    }
                                                }

                                                @Override
                                                public void faceError(String error) {
                                                    CustomLog.d(TAG, "PreviewFragment MSAzureFace: faceError : " + error);
                                                    mHandler.sendEmptyMessage(PROCESS_DETECT_FACE);
                                                }
                                            });
                                        }

                                        @Override
                                        public void onFailure(Error error) {
                                            CustomLog.d(TAG, "PreviewFragment detectFace: onFailure : " + ((error==null)?error:error.toString()));
                                            mHandler.sendEmptyMessageDelayed(PROCESS_DETECT_FACE, DELAY_DETECT_FACE);
                                        }
                                    });
                                }
                            }).start();
                        } else {
                            CustomLog.d(TAG, "bitmap is null, detect restart");
                            mHandler.sendEmptyMessageDelayed(PROCESS_DETECT_FACE, DELAY_DETECT_FACE);
                        }
                    }
                });
            } else {
                CustomLog.d(TAG, "mGPUImage is null, detect restart");
                mHandler.sendEmptyMessageDelayed(PROCESS_DETECT_FACE, DELAY_DETECT_FACE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            mHandler.sendEmptyMessageDelayed(PROCESS_DETECT_FACE, DELAY_DETECT_FACE);
        }
    }

    private void setProfileImageBitmap(Bitmap bitmap) {
        ((RadiusImageView) mView.findViewById(R.id.preview_profile_img)).setImageBitmap(bitmap);
    }

    /**
     * Main-looper handler shared by every asynchronous path in this fragment. Every message is
     * dropped while the fragment is not added.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            if(isAdded()) {
                switch (msg.what) {
                    case UPDATE_LIKEIT:{
                        UserInfo userInfo = ArgoConstants.MY_USER_INFO;
                        if(userInfo != null){
                            TextView countTV = (TextView) mView.findViewById(R.id.like_count_tv);
                            if(userInfo.getLikeItCount() != null){
                                countTV.setText(userInfo.getLikeItCount());
                            }else{
                                countTV.setText("0");
                            }
                        }

                    }break;
                    case UPDATE_USER_INFO_TO_SERVER:{
                        // arg1 carries the rounded age and obj the gender string sent by face
                        // detection.
                        updateUserInfo((String) msg.obj, msg.arg1);
                    }break;
                    case WIZARD_ANIMATION_START: {
                        CustomLog.v(TAG, "WIZARD_ANIMATION_START");
                        // If the wizard panel is closed, the bottom tabs are shown again before
                        // the emoticon at the path in obj plays.
                        if(mView.findViewById(R.id.include_wizard_view).getVisibility() == View.GONE) {
                            ((MainActivity) getActivity()).setTabVisibility(true);
                        }

                        showWizard(msg.obj.toString());
                    } break;

                    case ANIMATION_STOP: {
                        // Acts only while the overlay is visible. It stops a running animation and
                        // hides the overlay.
                        if (wizardDraweeView != null && wizardDraweeView.getVisibility() == View.VISIBLE) {
                            CustomLog.v(TAG, "ANIMATION_STOP");

                            if(wizardDraweeView.getController().getAnimatable() != null){
                                wizardDraweeView.getController().getAnimatable().stop();
                            }

                            wizardDraweeView.setVisibility(View.GONE);
                        }
                    } break;

                    case PROCESS_DETECT_FACE: {
                        // Retries only while a camera loader exists, so pausing the preview ends
                        // the detection loop.
                        if(mCameraLoader != null) {
                            detectFaceUpdate();
                        }
                    } break;
                    case PAUSE_PREVIEW: {
                        pausePreview();
                    } break;
                }
            }
        }
    };

    /**
     * Sends genderCode and birthYear, both derived by Utils from the detected values. On success,
     * only the gender code is written to the in-memory user info and the local database. Failures
     * fall through to CallbackHandler's default handling.
     */
    public void updateUserInfo(String gender, int age) {
        final String updateGenderCode = Utils.generateGenderCode(gender);
        final int updateBirthYear = Utils.generateBirthYear(age);

        CustomLog.d(TAG, "updateGenderCode : " + gender + ":" + updateGenderCode + ", " + age + ":" + updateBirthYear);
        RequestParams params = new RequestParams();
        params.put("genderCode", updateGenderCode);
        params.put("birthYear", updateBirthYear);

        ApiHelper.getInstance().updateUserInfo(params, new CallbackHandler(getContext()) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d(TAG, "updateGenderCode success.");
                ArgoConstants.MY_USER_INFO.setGenderCode(updateGenderCode);
                DBHelper.getInstance().updateUser(ArgoConstants.MY_CALL_NUMBER, ArgoConstants.MY_USER_INFO);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                CustomLog.d(TAG, "updateGenderCode failure.");
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * Parses the "FilterInfo" preference as a JSON array of objects with regionName and regionId.
     * The first three regions are never locked; later ones are locked while doLock holds. Example:
     * five regions with doLock true leaves indexes 0 to 2 open and 3 to 4 locked.
     */
    private void makeRegionItem() {
        regionFilterList = new ArrayList<>();
        boolean doLock = true;
        try {
            String getString = Utils.getSharedPrefString("FilterInfo");
            if(getString != null) {

                // The cached CASH_KEY_COUNTRY_LOCK flag wins when present. Otherwise regions stay
                // locked.
                if(DataCash.getInstance().isDataInserted(DataCashKeys.CASH_KEY_COUNTRY_LOCK)){
                    doLock = (boolean) DataCash.getInstance().get(DataCashKeys.CASH_KEY_COUNTRY_LOCK);
                }else{doLock = true;}

                Utils.getSharedPrefBoolean("countryFilterCharge", false);
                JSONArray array = new JSONArray(getString);
                for(int i = 0; i < array.length(); i++){
                    JSONObject json = (JSONObject)array.getJSONObject(i);
                    String name = json.getString("regionName");
                    String code = json.getString("regionId");

                    CustomRadioItem item;
                    if(i > 2) {
                        if(doLock == true){
                            item = new CustomRadioItem(name, code, true);
                        }else{item = new CustomRadioItem(name, code, false);}
                    }else {
                        item = new CustomRadioItem(name, code, false);
                    }
                    regionFilterList.add(item);
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // The dialog is rebuilt only for a non-empty list, so an empty parse leaves the previous
        // dialog, or null, in place.
        if(regionFilterList.size() > 0) {
            regionFilterDialog = new RegionFilterDialog(getActivity(), regionFilterList, regionFilterListener);
            regionFilterDialog.setCancelable(false);
            regionFilterDialog.setTitleText(getString(R.string.LN_CALL_REGION_FILTER));
            regionFilterDialog.setConfirmText(getString(R.string.LN_CONFIRM));
        }
    }

    /**
     * Packs the three current codes under the keys that SET_FILTER reads and sends them to the
     * parent. It requires the parent fragment to be a CallPagerFragment.
     */
    public void setFilter() {
        HashMap<String, Object> msg = new HashMap<>();
        msg.put("filterGender", mFilterGender);
        msg.put("filterRegion", mFilterRegion);
        msg.put("filterAge", mFilterAge);

        CallPagerFragment frag = (CallPagerFragment)getParentFragment();
        frag.onMessage(FragmentMessage.SET_FILTER, msg);
    }

    /**
     * Restores the saved filter type. On first use it stores the default type, so later resumes
     * take the first branch. Enum.valueOf throws if the stored name matches no constant.
     */
    private void setLastFilter() {
        lastFilterType = ItemContentManager.FilterType.NONE;
        if (Utils.containSharedPrefKey("lastFilterType")) {
            lastFilterType =
                    ItemContentManager.FilterType.valueOf(Utils.getSharedPrefString("lastFilterType", ItemContentManager.DefaultFilterType.name()));
        }else{
            CustomLog.d(TAG+hashCode(), "setLastFilter Default : "+ItemContentManager.DefaultFilterType.name());
            lastFilterType = ItemContentManager.DefaultFilterType;
            Utils.putSharedPrefString("lastFilterType", ItemContentManager.DefaultFilterType.name());
        }
        GPUImageFilter filter = GPUImageFilterTools.createFilterForType(getContext(), lastFilterType);
        switchFilterTo(filter);
    }

    /**
     * A null filter is ignored and the current filter stays in place.
     */
    public void switchFilterTo(final GPUImageFilter filter) {
        if (filter != null) {
            mFilter = filter;
            mGPUImage.setFilter(mFilter);
            mFilterAdjuster = new GPUImageFilterTools.FilterAdjuster(mFilter);
        }
    }

    /**
     * Sets up the wizard grid and its tabs. Example: a 1080 px wide screen gives 270 px cells, and
     * the grid height of 540 px shows two rows of the four-column layout.
     */
    private void initWizardView() {
        wizardDraweeView = (SimpleDraweeView) mView.findViewById(R.id.call_content_view);
        screenWidth = screenHeight = getContext().getResources().getDisplayMetrics().widthPixels/4;
        wizardRecyclerView = (RecyclerView) mView.findViewById(R.id.test_wizard_view);
        wizardRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
        ((RelativeLayout.LayoutParams) wizardRecyclerView.getLayoutParams()).height = screenHeight*2;

        // The button is hidden, but its listener is still attached in case the button is shown
        // later.
        mView.findViewById(R.id.btn_wizard).setVisibility(View.GONE);
        mView.findViewById(R.id.btn_wizard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the panel hides the tabs, highlights the saved filter (NONE if unset),
                // shows the panel over the filter row, and stops pager swiping. Exceptions are
                // only logged.
                try {
                    MainActivity.getThis().setTabVisibility(false);
                    lastFilterType = ItemContentManager.FilterType.NONE;
                    if (Utils.containSharedPrefKey("lastFilterType")) {
                        lastFilterType = ItemContentManager.FilterType.valueOf(Utils.getSharedPrefString("lastFilterType", ItemContentManager.FilterType.NONE.name()));
                    }
                    ((WizardTabAdapter) wizardRecyclerView.getAdapter()).setSelectedPositionByFilterType(lastFilterType);
                    wizardRecyclerView.getAdapter().notifyDataSetChanged();
                    mView.findViewById(R.id.include_wizard_view).setVisibility(View.VISIBLE);
                    mView.findViewById(R.id.filter_container).setVisibility(View.INVISIBLE);
                    CallPagerFragment frag = (CallPagerFragment) getParentFragment();
                    frag.setSwipeable(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mView.findViewById(R.id.filter_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickFilterTab();
            }
        });

        mView.findViewById(R.id.emotion_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickEmotionTab();
            }
        });

        setLastFilter();
        setTabDefault();
    }

    /**
     * With ArgoConstants.isGuroja set the wizard tab bar is hidden. The filter tab is always the
     * starting tab.
     */
    private void setTabDefault() {
        // Wizard 사용 안함
        if(ArgoConstants.isGuroja) {
            mView.findViewById(R.id.wizard_tab_view).setVisibility(View.GONE);
        }

        setTabSelected(R.id.filter_tab);
        onClickFilterTab();
    }

    /**
     * Clears all five tab states before selecting one, so only the given tab shows as selected.
     */
    private void setTabSelected(int tabId) {
        mView.findViewById(R.id.filter_tab).setSelected(false);
        mView.findViewById(R.id.emotion_tab).setSelected(false);
        mView.findViewById(R.id.overlay_tab).setSelected(false);
        mView.findViewById(R.id.loop_sticker_tab).setSelected(false);
        mView.findViewById(R.id.once_sticker_tab).setSelected(false);

        mView.findViewById(tabId).setSelected(true);
    }

    private void onClickFilterTab() {
        setTabSelected(R.id.filter_tab);
        // Clearing the adapter first means an empty tab shows an empty grid instead of the
        // previous tab's items.
        wizardRecyclerView.setAdapter(null);
        final WizardTabAdapter adapter = createFilterTab();
        if(adapter != null) {
            wizardRecyclerView.swapAdapter(adapter, false);
            // A fresh layout manager is attached with each adapter swap.
            wizardRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
            adapter.notifyDataSetChanged();
        }
    }

    private void onClickEmotionTab() {
        setTabSelected(R.id.emotion_tab);
        wizardRecyclerView.setAdapter(null);
        final WizardTabAdapter adapter = createEmoticonTab();
        if(adapter != null) {
            wizardRecyclerView.swapAdapter(adapter, false);
            wizardRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Lists only emoticons whose thumbnail already exists. It returns null when there are none,
     * and the caller then leaves the grid empty.
     */
    private WizardTabAdapter createEmoticonTab() {
        ArrayList<FilterItemElement> contentList = DBHelper.getInstance().getFilterItemElementList("EMOTICON");
        ArrayList<FilterItemElement> availableList = new ArrayList<>();
        ArrayList<FilterItemElement> downloadList = new ArrayList<>();
        for(FilterItemElement mFElement : contentList) {
            if(ItemContentManager.getInstance().findThumbnail("EMOTICON", mFElement.getItemId())) {
                availableList.add(mFElement);
            } else {
                downloadList.add(mFElement);
            }
        }

        if(availableList.isEmpty()) return null;
        String baseDir = ItemContentManager.EMOTICON_DIR;
        WizardTabAdapter.Builder builder = new WizardTabAdapter.Builder(getContext());
        WizardTabAdapter adapter = builder.setContentList(availableList).setBaseDir(baseDir).setContentType("EMOTICON").setWidth(screenWidth).setHeight(screenHeight).setOnItemClickListener(new WizardTabAdapter.OnItemClickListener() {
            @Override
            public void onItemSelected(View view, int position, String content) {
                // content is a path without extension, so ".webp" is appended. If the file is
                // missing, the last path segment is downloaded as the item id; for a content
                // ending in /abc the id is abc. The panel closes either way.
                String path = content + ".webp";
                CustomLog.v(TAG, "content : " + path);

                File file = new File(path);
                if (file.exists()) {
                    Message msg = new Message();
                    msg.what = WIZARD_ANIMATION_START;
                    msg.obj = path;
                    msg.arg1 = 0;
                    mHandler.sendMessage(msg);
                    // Swiping is re-enabled once the animation is queued, matching the download
                    // path.
                    CallPagerFragment frag = (CallPagerFragment) getParentFragment();
                    frag.setSwipeable(true);
                } else {
                    downloadEmoticonItem(content.substring(content.lastIndexOf(File.separator) + 1));
                }

                mView.findViewById(R.id.include_wizard_view).setVisibility(View.GONE);
                mView.findViewById(R.id.filter_container).setVisibility(View.VISIBLE);
            }

            @Override
            public void onDownloadeRequest(View view, int position, String content) {
                CustomLog.v("WIZARD_TEST", position + " , " + content);
            }
        }).create();
        return adapter;
    }

    private WizardTabAdapter createFilterTab() {
        ArrayList<FilterItemElement> contentList = ItemContentManager.getInstance().getFilterList();
        // An empty filter list yields no adapter.
        if(contentList.size() == 0) return null;

        String baseDir = ItemContentManager.FILTER_DIR;
        WizardTabAdapter.Builder builder = new WizardTabAdapter.Builder(getContext());
        WizardTabAdapter adapter =
                builder.setContentList(contentList).setBaseDir(baseDir).setContentType("FILTER").setWidth(screenWidth).setHeight(screenHeight).setOnItemClickListener(new WizardTabAdapter.OnItemClickListener() {
                    @Override
                    public synchronized void onItemSelected(View view, int position, String content) {
                        // The filter type is looked up by the last path segment. Choosing the type
                        // already in use returns early, so nothing is rebuilt. A lookup that finds
                        // nothing throws.
                        ItemContentManager.FilterType filter = ItemContentManager.getInstance().getFilterTitle(content.substring(content.lastIndexOf(File.separator) + 1));
                        if(lastFilterType == filter) return;
                        if(filter == null) {
                            throw new NullPointerException();
                        }

                        CustomLog.v(TAG, "filter : " + filter.name());
                        wizardRecyclerView.getAdapter().notifyDataSetChanged();
                        lastFilterType = filter;
                        // Saved so that setLastFilter restores this choice on the next resume.
                        Utils.putSharedPrefString("lastFilterType", filter.name());
                        switchFilterTo(GPUImageFilterTools.createFilterForType(getContext(), filter));
                    }

                    @Override
                    public void onDownloadeRequest(View view, int position, String content) {
                    }
                }).create();
        return adapter;
    }

    /**
     * Plays the animated image at imgPath in the overlay. Any pending stop is cancelled first so
     * an earlier timer cannot hide this playback. After the final image is set, the listener
     * forces two loops and schedules ANIMATION_STOP at twice the frame duration: a 1500 ms webp
     * stops after 3000 ms.
     */
    public void showWizard(String imgPath) {
        mHandler.removeMessages(ANIMATION_STOP);

        Uri uri = FrescoUtil.getFrescoUriFromFile(imgPath);
        BaseControllerListener listener = new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable anim){
                super.onFinalImageSet(id, imageInfo, anim);
                CustomLog.d(TAG+PreviewFragment.this.hashCode(), "showWizard onFinalImageSet");
                if(anim != null){
                    int maxTIME = 0;
                    try{
                        // Both fields are declared by the animated drawable's parent class, not by the
                        // Animatable interface.
                        Field loopCountField = anim.getClass().getSuperclass().getDeclaredField("mLoopCount");
                        loopCountField.setAccessible(true);
                        // The loop count is set to 2 before start so the scheduled stop matches
                        // the end of the second loop.
                        loopCountField.set(anim, 2);

                        Field field = anim.getClass().getSuperclass().getDeclaredField("mDurationMs");
                        field.setAccessible(true);
                        maxTIME = field.getInt(anim);
                        CustomLog.d(TAG+PreviewFragment.this.hashCode(), "webp duration : " + field.getName() +" , " + maxTIME);
                        wizardDraweeView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.anim_slide_down_to_up));
                        anim.start();
                        // stop after two loops
                        mHandler.sendEmptyMessageDelayed(ANIMATION_STOP, maxTIME*2);
                    }catch(Exception e){
                        // If either field lookup fails, no ANIMATION_STOP is scheduled here, and
                        // only auto-play from the controller remains.
                        e.printStackTrace();
                        CustomLog.d(TAG+PreviewFragment.this.hashCode(), "ani e : "+e.toString());
                    }
                }
            }

            @Override
            public void onRelease(String id){
                super.onRelease(id);
                CustomLog.d(TAG+PreviewFragment.this.hashCode(), "showWizard onRelease");
            }
        };

        // Places the overlay's container Utils.getDp(100, density) pixels below the top of its
        // parent.
        int dp = Utils.getDp(100, getResources().getDisplayMetrics().density);
        RelativeLayout parent = (RelativeLayout)wizardDraweeView.getParent();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)parent.getLayoutParams();
        params.setMargins(0, dp, 0 ,0);
        parent.setLayoutParams(params);

        // Passing the old controller lets Fresco reuse it for the new image. Auto-play starts the
        // animation without waiting for the listener.
        PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
        DraweeController controller =
                builder
                        .setUri(uri)
                        .setAutoPlayAnimations(true)
                        .setOldController(wizardDraweeView.getController())
                        .setControllerListener(listener)
                        .build();

        wizardDraweeView.setController(controller);
        wizardDraweeView.setVisibility(View.VISIBLE);
    }

    /**
     * Downloads the original emoticon file, saves it under EMOTICON_DIR/CONTENT, and plays it
     * through WIZARD_ANIMATION_START.
     */
    public void downloadEmoticonItem(final String emoticonId) {
        ApiHelper.getInstance().downloadOriginalItemFile("EMOTICON", emoticonId, new CallbackHandler(getContext()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String fileName = null;
                for(Header h : headers) {
                    if(h.getName().equals("Content-Disposition")) {
                        String val = h.getValue();
                        // Takes the text after "filename=" (9 characters) and strips quotes and
                        // semicolons. Example: attachment; filename="abc.webp" becomes abc.webp.
                        // When the header appears more than once, the last one wins.
                        fileName = val.substring(val.lastIndexOf("filename=")+9);
                        fileName = fileName.replace("\"", "").replace(";", "");
                        CustomLog.v(TAG, "val : " + val +" file Name : " + fileName);
                    }
                }

                String dir = ItemContentManager.EMOTICON_DIR + File.separator + "CONTENT";
                // A name whose resolved path leaves the CONTENT directory is logged and nothing is
                // saved or played.
                if (fileName != null && !isInsideDirectory(new File(dir), new File(dir, fileName))) {
                    CustomLog.w(TAG, "ignored emoticon file name : " + fileName);
                    return;
                }
                Utils.createDirectoryAndSaveFile(response, dir, fileName);

                Message msg = new Message();
                msg.what = WIZARD_ANIMATION_START;
                msg.obj = dir+ File.separator+fileName;
                msg.arg1 = 0;
                mHandler.sendMessage(msg);
                CallPagerFragment frag = (CallPagerFragment) getParentFragment();
                frag.setSwipeable(true);
            }
        });
    }

    /**
     * Compares canonical paths and needs the base plus a separator as a prefix, so the base itself
     * does not count. Example: base /x/CONTENT with name ../a resolves to /x/a and returns false.
     * An IOException also returns false.
     */
    private static boolean isInsideDirectory(File baseDir, File target) {
        try {
            String base = baseDir.getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private void initProfileSearch() {
        // Each tap opens the overlay and rebuilds the card list.
        mView.findViewById(R.id.btn_profile_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProfileSearch();
                getProfileSearchList();
            }
        });

        mProfileSearchLayout = mView.findViewById(R.id.preview_profile_search);
        mProfileSearchGroup = new ProfileSearchViewGroup(mView);
        mProfileSearchGroup.mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideProfileSearch();
            }
        });

        // The token count shown is the stored remaining-token preference, formatted by Utils.
        mProfileSearchGroup.mTokenCountTv.setText(Utils.numberToDecimalFormat(Utils.getSharedPrefInt(getString(R.string.pref_remain_token))));

        mProfileSearchAdapter = new ProfileSearchAdapter(getContext(), new ArrayList<ProfileSearchItem>());
        mProfileSearchGroup.mDeckView.setAdapter(mProfileSearchAdapter);
        // Only left flings dismiss a card. This fragment answers the deck's action and proximity
        // callbacks below.
        mProfileSearchGroup.mDeckView.setDirections(new FlingChief.Direction[] {FlingChief.Direction.LEFT});
        mProfileSearchGroup.mDeckView.setProximityListener(this);
        mProfileSearchGroup.mDeckView.setActionsListener(this);
    }

    private void showProfileSearch() {
        mProfileSearchLayout.setVisibility(View.VISIBLE);

        CallPagerFragment frag = (CallPagerFragment) getParentFragment();
        if(frag != null) {
            // Swiping and the bottom tabs are disabled while the overlay is open, and the status
            // bar colour changes to match.
            frag.setSwipeable(false);
        }

        MainActivity act = (MainActivity) getActivity();
        if(act != null) {
            act.setTabVisibility(false);
            act.setStatusBarColor(getResources().getColor(R.color.statusbar_color_1));
        }
    }

    private void hideProfileSearch() {
        // The preview is reopened because onResumeFragment releases the camera while this overlay
        // is visible.
        resumePreview();
        mProfileSearchLayout.setVisibility(View.GONE);

        CallPagerFragment frag = (CallPagerFragment) getParentFragment();
        if(frag != null) {
            frag.setSwipeable(true);
        }

        MainActivity act = (MainActivity) getActivity();
        if(act != null) {
            act.setTabVisibility(true);
            act.setStatusBarColor(getResources().getColor(R.color.statusbar_color_2));
        }
    }

    private ProfileSearchAdapter mProfileSearchAdapter;
    private ArrayList<ProfileSearchItem> mProfileList = new ArrayList<>();

    /**
     * Clears the adapter, then builds five cards from the own user name with suffixes " 1" to "
     * 55555", all sharing the own thumbnail. The cards are appended to mProfileList and handed to
     * the adapter. It requires ArgoConstants.MY_USER_INFO to be non-null.
     */
    private void getProfileSearchList() {
        mProfileSearchAdapter.clear();

        byte[] thumb = DBHelper.getInstance().getUserThumbImg(ArgoConstants.MY_CALL_NUMBER);
        UserInfo userInfo = new UserInfo();
        userInfo.setUserName(ArgoConstants.MY_USER_INFO.getUserName() + " 1");
        ProfileSearchItem profile1 = new ProfileSearchItem(thumb, userInfo);
        mProfileList.add(profile1);

        userInfo = new UserInfo();
        userInfo.setUserName(ArgoConstants.MY_USER_INFO.getUserName() + " 22");
        ProfileSearchItem profile2 = new ProfileSearchItem(thumb, userInfo);
        mProfileList.add(profile2);

        userInfo = new UserInfo();
        userInfo.setUserName(ArgoConstants.MY_USER_INFO.getUserName() + " 333");
        ProfileSearchItem profile3 = new ProfileSearchItem(thumb, userInfo);
        mProfileList.add(profile3);

        userInfo = new UserInfo();
        userInfo.setUserName(ArgoConstants.MY_USER_INFO.getUserName() + " 4444");
        ProfileSearchItem profile4 = new ProfileSearchItem(thumb, userInfo);
        mProfileList.add(profile4);

        userInfo = new UserInfo();
        userInfo.setUserName(ArgoConstants.MY_USER_INFO.getUserName() + " 55555");
        ProfileSearchItem profile5 = new ProfileSearchItem(thumb, userInfo);
        mProfileList.add(profile5);

        mProfileSearchAdapter.setProfileList(mProfileList);
        mProfileSearchAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onDismiss(FlingChief.Direction direction, View view) {
        CustomLog.d("PreviewFragment", "Dismiss to " + direction);
        // Returning true lets the deck complete the dismissal.
        return true;
    }

    @Override
    public boolean onDismissed(View view) {
        CustomLog.d("PreviewFragment", "onDismissed 0");
        // Drops the first list entry, treating the dismissed card as index 0 of mProfileList.
        mProfileList.remove(0);
        mProfileSearchAdapter.notifyDataSetChanged();
        return true;
    }

    @Override
    public void onProximityUpdate(float[] progress, View decoration) {
    }

    @Override
    public boolean onReturn(View view) {
        return true;
    }

    @Override
    public boolean onReturned(View view) {
        return true;
    }

    @Override
    public boolean onTapped() {
        CustomLog.v("PreviewFragment", "Tapped");
        return true;
    }

    @Override
    public boolean onDoubleTapped() {
        CustomLog.v("PreviewFragment", "Double tapped");
        return true;
    }

    ////// profile search list view holder class
    private class ProfileSearchViewGroup {
        public ViewGroup mBackBtn;
        public TextView mTokenCountTv;
        private ViewGroup mGenderFilterBtn;
        private ViewGroup mRegionFilterBtn;
        private ViewGroup mProfileCardLayout;
        public RossDeckView mDeckView;
        private ImageButton mUnlimitedSearchBtn;
        private View mLeftView;
        private View mUpView;
        private View mRightView;
        private View mDownView;


        private ProfileSearchViewGroup(View v) {
            mBackBtn = v.findViewById(R.id.profile_search_title_back);
            mTokenCountTv = v.findViewById(R.id.profile_search_title_token_count);
            mGenderFilterBtn = v.findViewById(R.id.profile_search_btn_gender_filter);
            mRegionFilterBtn = v.findViewById(R.id.profile_search_btn_region_filter);
            mProfileCardLayout = v.findViewById(R.id.profile_search_profile_card_layout);
            mDeckView = v.findViewById(R.id.profile_search_profile_deck);
            mUnlimitedSearchBtn = v.findViewById(R.id.profile_search_unlimited_search_btn);
            mLeftView = v.findViewById(R.id.profile_search_profile_deck_left);
            mUpView = v.findViewById(R.id.profile_search_profile_deck_up);
            mRightView = v.findViewById(R.id.profile_search_profile_deck_right);
            mDownView = v.findViewById(R.id.profile_search_profile_deck_down);
        }
    }

    /**
     * Owns one Camera instance between setUpCamera and releaseCamera. A new loader is created on
     * every createCamera.
     */
    private class CameraLoader {
        private Camera mCameraInstance;

        public void setUpCamera() {
            // The device id comes from Utils.getCameraDeviceID using a Camera1Enumerator.
            setUpCamera(Utils.getCameraDeviceID(new Camera1Enumerator(false)));
        }

        private void setUpCamera(final int id) {
            mCameraInstance = getCameraInstance(id);
            // If opening fails, the camera is null and no parameters or GPUImage setup are
            // applied.
            if(mCameraInstance != null) {
                // Requests a 1280 by 720 preview through Utils.setCameraParams.
                Utils.setCameraParams(mCameraInstance, 1280, 720);
                final int degrees = mCameraHelper.getCameraDisplayOrientation(getActivity(), id);
                final CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
                mCameraHelper.getCameraInfo(id, cameraInfo);
                // Front-facing cameras are mirrored horizontally so the preview looks like a
                // mirror.
                final boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
                mGPUImage.setUpCamera(mCameraInstance, degrees, flipHorizontal, false);
            }
        }

        private Camera getCameraInstance(final int id) {
            Camera c = null;
            try {
                CustomLog.d(TAG, "ARLAUNCH getCameraInstance mCameraHelper.openCamera : " + id);
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return c;
        }

        public void releaseCamera() {
            if (mCameraInstance != null) {
                CustomLog.v(TAG, "releaseCamera");
                // The preview callback is cleared before release so no frames arrive for a
                // released camera.
                mCameraInstance.setPreviewCallback(null);
                mCameraInstance.release();
                mCameraInstance = null;
            }
        }

        public void switchCameraDirection() {
            // Releases the camera, flips ArgoConstants.CURRENT_CAMERA_FACING between front and
            // back, then reopens. Reopening builds a fresh loader through createCamera.
            pausePreview();
            if (ArgoConstants.CURRENT_CAMERA_FACING == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                CustomLog.v(TAG, "switchCameraDirection : CAMERA_FACING_FRONT >>> CAMERA_FACING_BACK");
                ArgoConstants.CURRENT_CAMERA_FACING = Camera.CameraInfo.CAMERA_FACING_BACK;
            } else {
                CustomLog.v(TAG, "switchCameraDirection : CAMERA_FACING_BACK >>> CAMERA_FACING_FRONT");
                ArgoConstants.CURRENT_CAMERA_FACING = Camera.CameraInfo.CAMERA_FACING_FRONT;
            }
            resumePreview();
        }
    }

    /**
     * Non-"00" ages cost tokens, read from the cached cost map under "P002". Moving away from "00"
     * asks for confirmation first; Cancel resets to "00". Changing between paid ages applies at
     * once. Each applied change calls setFilter, updates the button and saves the preference.
     */
    private final CustomRadioDialog.CustomRadioDialogListener ageFilterListener = new CustomRadioDialog.CustomRadioDialogListener() {
        @Override
        public void onConfirm(final CustomRadioDialog.ValuePair pair, boolean selected) {
            if(pair != null) {
                final String value = pair.getValue();
                final String pref_filter_age = getString(R.string.pref_filter_age);
                if(!value.equals("00")){
                    // A missing cost entry unboxes null and throws.
                    HashMap<String, Integer> costMap = (HashMap<String, Integer>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_TOKEN_COST);
                    final int cost = costMap.get("P002");
                    final String confirm_msg = String.format(getString(R.string.LN_CASH_NEED_AGE), cost);
                    if(Utils.checkToken(getContext(), cost)) {
                        if(mFilterAge.equals("00")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.LN_CONTINUE), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mFilterAge = value;
                                    setFilter();
                                    mView.findViewById(R.id.btn_age_filter).setSelected(true);
                                    Utils.putSharedPrefString(pref_filter_age, mFilterAge);
                                }
                            });
                            builder.setNegativeButton(R.string.LN_CANCEL, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mFilterAge = "00";
                                    ageFilterDialog.setCheckedIndex(0);
                                    setFilter();
                                    mView.findViewById(R.id.btn_age_filter).setSelected(false);
                                    Utils.putSharedPrefString(pref_filter_age, mFilterAge);
                                }
                            });
                            builder.setMessage(confirm_msg);
                            builder.create().show();
                        }else{
                            mFilterAge = value;
                            setFilter();
                            if(!mFilterAge.equals("00")){
                                mView.findViewById(R.id.btn_age_filter).setSelected(true);
                            }else{
                                mView.findViewById(R.id.btn_age_filter).setSelected(false);
                            }
                            Utils.putSharedPrefString(pref_filter_age, mFilterAge);
                        }
                    } else {
                        // With too few tokens only the dialog check resets to index 0. mFilterAge
                        // keeps its previous value.
                        ageFilterDialog.setCheckedIndex(0);
                    }
                }else{
                    mFilterAge = value;
                    setFilter();
                    if(!mFilterAge.equals("00")){
                        mView.findViewById(R.id.btn_age_filter).setSelected(true);
                    }else{
                        mView.findViewById(R.id.btn_age_filter).setSelected(false);
                    }
                    Utils.putSharedPrefString(pref_filter_age, mFilterAge);
                }
            }
        }
    };

    /**
     * Same flow as the age listener, using "A" as the unselected value and the "P001" cost entry.
     */
    private final CustomRadioDialog.CustomRadioDialogListener genderFilterListener = new CustomRadioDialog.CustomRadioDialogListener() {
        @Override
        public void onConfirm(final CustomRadioDialog.ValuePair pair, boolean selected) {
            if(pair != null) {
                final String value = pair.getValue();
                final String pref_filter_gender = getString(R.string.pref_filter_gender);
                if(!value.equals("A")){
                    HashMap<String, Integer> costMap = (HashMap<String, Integer>) DataCash.getInstance().get(DataCashKeys.CASH_KEY_TOKEN_COST);
                    final int cost = costMap.get("P001");
                    final String confirm_msg = String.format(getString(R.string.LN_CASH_NEED_GENDER), cost);
                    if(Utils.checkToken(getContext(), cost)) {
                        if(mFilterGender.equals("A")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.LN_CONTINUE), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mFilterGender = value;
                                    setFilter();
                                    mView.findViewById(R.id.btn_gender_filter).setSelected(true);
                                    Utils.putSharedPrefString(pref_filter_gender, mFilterGender);
                                }
                            });
                            builder.setNegativeButton(R.string.LN_CANCEL, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mFilterGender = "A";
                                    genderFilterDialog.setCheckedIndex(0);
                                    setFilter();
                                    mView.findViewById(R.id.btn_gender_filter).setSelected(false);
                                    Utils.putSharedPrefString(pref_filter_gender, mFilterGender);
                                }
                            });
                            builder.setMessage(confirm_msg);
                            builder.create().show();
                        } else {
                            mFilterGender = value;
                            setFilter();
                            if(!mFilterGender.equals("A")){
                                mView.findViewById(R.id.btn_gender_filter).setSelected(true);
                            }else{
                                mView.findViewById(R.id.btn_gender_filter).setSelected(false);
                            }
                            Utils.putSharedPrefString(pref_filter_gender, mFilterGender);
                        }
                    } else {
                        // With too few tokens only the dialog resets. mFilterGender keeps its
                        // previous value.
                        genderFilterDialog.setCheckedIndex(0);
                    }
                }else{
                    mFilterGender = value;
                    setFilter();
                    if(!mFilterGender.equals("A")){
                        mView.findViewById(R.id.btn_gender_filter).setSelected(true);
                    }else{
                        mView.findViewById(R.id.btn_gender_filter).setSelected(false);
                    }
                    Utils.putSharedPrefString(pref_filter_gender, mFilterGender);
                }
            }
        }
    };

    /**
     * A region choice applies at once, with no token check. Any code other than "AA" marks the
     * button selected.
     */
    private final RegionFilterDialog.RegionFilterDialogListener regionFilterListener = new RegionFilterDialog.RegionFilterDialogListener() {
        @Override
        public void onConfirm(final CustomRadioDialog.ValuePair pair, boolean payment) {
            mFilterRegion = pair.getValue();
            setFilter();
            if(!pair.getValue().equals("AA")){
                mView.findViewById(R.id.btn_region_filter).setSelected(true);
            }else{
                mView.findViewById(R.id.btn_region_filter).setSelected(false);
            }
            Utils.putSharedPrefString(getString(R.string.pref_filter_region), mFilterRegion);
        }

        @Override
        public void onClickLockedItem(boolean doLock) {
            // Tapping a locked region opens the rewarded-ad dialog.
            exitAlertDialog();
        }
    };

    /**
     * Rewarded-ad prompt for locked regions. The dialog ends up cancelable, because the second
     * setCancelable call wins.
     */
    public void exitAlertDialog() {
        final Dialog dialog = new Dialog(getActivity(),R.style.creativeDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.rewardedvideo_dialog);
        dialog.setCancelable(true);
        TextView v1 =(TextView)dialog.findViewById(R.id.yes);
        v1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // When no ad is ready, Yes only closes the dialog.
                if (UnityAds.isReady(surfacingId)) {
                    UnityAds.addListener(new UnityAdsListener());
                    UnityAds.show(getActivity(), surfacingId);
                }
            }
        });

        TextView v2 =(TextView)dialog.findViewById(R.id.no);
        v2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Ad listener for the region prompt. It is registered only just before an ad is shown.
     */
    private class UnityAdsListener implements IUnityAdsListener {
        @Override
        public void onUnityAdsReady(String placement) {
        }

        @Override
        public void onUnityAdsStart(String placement) {

        }

        @Override
        public void onUnityAdsFinish(String placement, com.unity3d.ads.UnityAds.FinishState result) {
            // Removes itself so later prompts do not stack listeners. The region dialog check then
            // resets to index 0 whatever the finish state.
            UnityAds.removeListener(this);
            regionFilterDialog.setCheckedIndex(0);
        }

        @Override
        public void onUnityAdsError(com.unity3d.ads.UnityAds.UnityAdsError error, String message) {
            Toast.makeText(getActivity(), "Unity Ads Failed", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Same rewarded-ad prompt as exitAlertDialog, but finishing the ad switches the camera instead
     * of resetting the region.
     */
    public void cameraalertAlertDialog() {
        final Dialog dialog = new Dialog(getActivity(),R.style.creativeDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.rewardedvideo_dialog);
        dialog.setCancelable(true);
        TextView v1 =(TextView)dialog.findViewById(R.id.yes);
        v1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (UnityAds.isReady(surfacingId)) {
                    UnityAds.addListener(new UnityAdsListener1());
                    UnityAds.show(getActivity(), surfacingId);
                }
            }
        });

        TextView v2 =(TextView)dialog.findViewById(R.id.no);
        v2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
    /**
     * Ad listener for the camera switch prompt.
     */
    private class UnityAdsListener1 implements IUnityAdsListener {
        @Override
        public void onUnityAdsReady(String placement) {
        }

        @Override
        public void onUnityAdsStart(String placement) {

        }

        @Override
        public void onUnityAdsFinish(String placement, com.unity3d.ads.UnityAds.FinishState result) {
            UnityAds.removeListener(this);
            // Switches camera direction after the ad finishes, whatever the finish state. It uses
            // the current mCameraLoader.
            mCameraLoader.switchCameraDirection();
        }

        @Override
        public void onUnityAdsError(com.unity3d.ads.UnityAds.UnityAdsError error, String message) {
            Toast.makeText(getActivity(), "Unity Ads Failed", Toast.LENGTH_SHORT).show();
        }
    }
}
