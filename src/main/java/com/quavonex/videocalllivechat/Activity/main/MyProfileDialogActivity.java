/*
 * Shows the signed-in user's own profile on a dialog-style screen. From it the user can change the
 * photo, rename, and copy their ID, and a host can also open an income page and manage a recommend
 * video. A new photo comes from the gallery or the camera and goes through Utils.rotateBitmap with
 * its EXIF data, then Utils.scaleBitmapDown. It is then checked with Cloud Vision SafeSearch, and
 * only a "SAFE" verdict opens a square UCrop editor, whose output is uploaded and then written to
 * the local database. These steps cross several activity results, so request codes,
 * mProfileImageUri and a SharedPreferences copy of the camera file path carry state between calls.
 * Permission grants resume the action that asked for them.
 */
package com.quavonex.videocalllivechat.Activity.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.facebook.share.model.ShareMessengerMediaTemplateContent.MediaType;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.vision.v1.Vision;
import com.google.api.services.vision.v1.model.AnnotateImageRequest;
import com.google.api.services.vision.v1.model.AnnotateImageResponse;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesRequest;
import com.google.api.services.vision.v1.model.BatchAnnotateImagesResponse;
import com.google.api.services.vision.v1.model.Feature;
import com.google.api.services.vision.v1.model.Image;
import com.google.api.services.vision.v1.model.SafeSearchAnnotation;
import com.loopj.android.http.RequestParams;
import com.quavonex.videocalllivechat.Activity.MainActivity;
import com.quavonex.videocalllivechat.Async.ApiHelper;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseActivity;
import com.quavonex.videocalllivechat.Dialog.CustomConfirmDialog;
import com.quavonex.videocalllivechat.Dialog.LoadingDialog;
import com.quavonex.videocalllivechat.Dialog.PhotoDialog;
import com.quavonex.videocalllivechat.Model.RecommendVideoHostInfo;
import com.quavonex.videocalllivechat.Model.RecommendVideoSetting;
import com.quavonex.videocalllivechat.Model.UserInfo;
import com.quavonex.videocalllivechat.Others.CallbackHandler;
import com.quavonex.videocalllivechat.Others.DataCashKeys;
import com.quavonex.videocalllivechat.Others.FlagData;
import com.quavonex.videocalllivechat.Others.FragmentMessage;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.DBHelper;
import com.quavonex.videocalllivechat.Utils.DataCash;
import com.quavonex.videocalllivechat.Utils.GoogleVision.GoogleVisionFace;
import com.quavonex.videocalllivechat.Utils.Kakao.GlobalApplication;
import com.quavonex.videocalllivechat.Utils.MediaStoreCopyUtil;
import com.quavonex.videocalllivechat.Utils.RecommendVideoUploadUtil;
import com.quavonex.videocalllivechat.Utils.Utils;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.util.FileUtils;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileDialogActivity extends BaseActivity  {

    private final static String TAG = "MyProfile";
    /**
     * SharedPreferences key for the absolute path of the camera output file. getImageUri writes
     * it, and onActivityResult reads it back when mProfileImageUri is null on a camera result.
     */
    private final String KEY_TAKE_PICTURE_URI = "KEY_TAKE_PICTURE_URI";

    /**
     * Output URI handed to the camera app. getImageUri sets it and every onActivityResult call
     * clears it at the end, so only the result right after a camera launch can see it.
     */
    private Uri mProfileImageUri;
    public ImageView mProfileImageView;
    public ImageView mProfileDefaultImageView;
    public LoadingDialog mLoadingDialog;
    private AlertDialog mAlertDialog;
    /**
     * Bitmap decoded from stored profile bytes by setUserImage; each call replaces it and
     * onDestroy recycles the last one.
     */
    private Bitmap mBitmap;

    /**
     * Created while the activity is constructed on the main thread, so Runnables posted from
     * network callbacks run on the UI thread.
     */
    Handler mHandler = new Handler();

    private ViewGroup mMyGraphLayer;
    public WebView mMyGraphWebView;

    /**
     * Aspect-ratio choices understood by setRatio; startCropActivity passes RATIO_CUSTOM, which
     * falls into the default branch.
     */
    private static final int RATIO_ORIGIN = 0;
    private static final int RATIO_SQUARE = 1;
    private static final int RATIO_DYNAMIC = 2;
    private static final int RATIO_CUSTOM = 3;
    private static final int FORMAT_PNG = 0;
    private static final int FORMAT_WEBP = 1;
    private static final int FORMAT_JPEG = 2;
    /**
     * Permission request codes, answered in onRequestPermissionsResult. They share numbers with
     * the activity request codes below, but those arrive through onActivityResult, so the two sets
     * do not clash.
     */
    protected static final int REQUEST_CAMERA_PERMISSION = 103;
    protected static final int REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101;
    protected static final int REQUEST_STORAGE_WRITE_ACCESS_PERMISSION = 102;
    /**
     * Remembers which gallery picker asked for read permission, so a grant reopens the right one.
     */
    private MediaType mReqPermissionMediaType = MediaType.IMAGE;

    /**
     * Activity request codes dispatched in onActivityResult.
     */
    private static final int REQUEST_SELECT_PICTURE = 100;
    private static final int REQUEST_SHOT_PICTURE = 101;
    private static final int REQUEST_CHANGE_NAME = 102;
    private static final int REQUEST_SELECT_VIDEO = 103;

    /**
     * Size limit passed to Utils.scaleBitmapDown before the image is sent for the SafeSearch
     * check; the crop output has its own 960 by 960 limit.
     */
    private static final int MAX_DIMENSION = 800;

    private static final int REQUEST_RECOMMEND_VIDEO = 200;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        isMainSubActivity = true;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_activity_my_profile);

        setStatusBarColor(getResources().getColor(R.color.statusbar_color_1));

        initComponent();
    }

    /**
     * Takes the user from the in-memory copy or, failing that, from the database, and closes the
     * screen when neither has one; all later view setup assumes a non-null user. The DBHelper
     * singleton is created first because both the lookup and the stored photo read depend on it.
     */
    private void initComponent() {
        if (DBHelper.getInstance() == null) {
            DBHelper.setInstance(getApplicationContext());
        }

        UserInfo myUserInfo = null;
        if (ArgoConstants.MY_USER_INFO == null) {
            myUserInfo = DBHelper.getInstance().getUser(ArgoConstants.MY_CALL_NUMBER);
        } else {
            myUserInfo = ArgoConstants.MY_USER_INFO;
        }

        if (myUserInfo == null) {
            finish();
            return;
        }

        mLoadingDialog = new LoadingDialog(this);
        mProfileDefaultImageView = findViewById(R.id.default_profile_img);
        mProfileImageView = findViewById(R.id.my_profile_img);
        mProfileImageView.setScaleX(1);
        mProfileImageView.setScaleY(1);

        // Shows the stored photo or a default; passing true lets setUserImage fetch a fresh copy
        // when the user record asks for one.
        byte[] profileImgByte = DBHelper.getInstance().getUserProfileImg(ArgoConstants.MY_CALL_NUMBER);
        setUserImage(profileImgByte, true);

        findViewById(R.id.my_profile_change_img).setOnClickListener(v -> {
            // PhotoDialog reports the tapped row: 1 launches the camera, 0 opens the gallery, and
            // any other index does nothing.
            new PhotoDialog(this, index -> {
                if (index == 1) {
                    startCameraApp();
                } else if (index == 0) {
                    pickFromGallery();
                }
            }).show();
        });

        TextView textView = findViewById(R.id.my_id_view);
        textView.setText(ArgoConstants.MY_CALL_NUMBER);
        findViewById(R.id.user_profile_dismiss).setOnClickListener(v -> finish());
        // Returning false leaves the long press unconsumed, so other handling of the event can
        // still run after the copy.
        findViewById(R.id.my_id_container).setOnLongClickListener(v -> {
            setClipBoardText(textView.getText().toString());
            return false;
        });

        findViewById(R.id.profile_name_container).setOnClickListener(v -> {
            Intent intent = new Intent(MyProfileDialogActivity.this, ChangeNameDialogActivity.class);
            // On RESULT_OK, onActivityResult refreshes the name label from
            // ArgoConstants.MY_USER_INFO.
            startActivityForResult(intent, REQUEST_CHANGE_NAME);
        });

        TextView userName = findViewById(R.id.profile_user_name);
        userName.setText(myUserInfo.getUserNameWithAppType());

        TextView userState = findViewById(R.id.profile_region_name);
        userState.setText(UserInfo.getDisplayCountryCode(myUserInfo.getCountryCode()));

        ImageView userFlag = findViewById(R.id.profile_region_flag);
        Glide.with(this).load(FlagData.valueOf(myUserInfo.getCountryCode()).getDrawableId()).fitCenter().into(userFlag);

        TextView likeItCountTextView = findViewById(R.id.like_count_tv);
        if (myUserInfo.getLikeItCount() != null) {
            String likeItCount = myUserInfo.getLikeItCount();

            likeItCountTextView.setText(likeItCount);
        } else {
            likeItCountTextView.setText("0");
        }

        ImageView profileGender = findViewById(R.id.profile_gender);
        if ("F".equals(myUserInfo.getGenderCode())) {
            profileGender.setImageResource(R.drawable.icon_female);
        } else {
            profileGender.setImageResource(R.drawable.icon_male);
        }
        // Gender icon visibility comes from a global switch, independent of which icon was chosen
        // above.
        profileGender.setVisibility(ArgoConstants.SHOW_MYPROFILE_GENDER ? View.VISIBLE : View.GONE);

        initHostGraph();
        initUploadVideo();
    }

    /**
     * Sets up the hidden income-page overlay. Only hosts see the button. Each tap shows the layer
     * and fetches the page again, loading the returned HTML straight into the WebView with an
     * empty base URL.
     */
    private void initHostGraph() {
        mMyGraphLayer = findViewById(R.id.my_graph_layer);
        mMyGraphLayer.setVisibility(View.GONE);
        mMyGraphWebView = findViewById(R.id.my_graph_webView);

        String ua = mMyGraphWebView.getSettings().getUserAgentString();
        // The default agent string is kept and the token appended to it, so the page still
        // receives the usual browser identity.
        mMyGraphWebView.getSettings().setUserAgentString(ua + " ARGO_ANDROID");

        ImageView graphButton = findViewById(R.id.btn_my_graph);
        if (ArgoConstants.amIHost()) {
            graphButton.setVisibility(View.VISIBLE);
        } else {
            graphButton.setVisibility(View.GONE);
        }

        graphButton.setOnClickListener(v -> {
            mMyGraphLayer.setVisibility(View.VISIBLE);

            RequestParams params = new RequestParams();
            params.add("userCallNumber", ArgoConstants.MY_CALL_NUMBER);
            ApiHelper.getInstance().getHostIncomePage(params, new CallbackHandler(MyProfileDialogActivity.this) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    CustomLog.e("Loopj", "onSuccess");
                    // The response bytes are decoded with the platform default charset, then
                    // handed to the WebView declared as UTF-8 HTML.
                    mMyGraphWebView.loadDataWithBaseURL("", new String(response), "text/html", "utf-8", "");
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                }
            });
        });
        findViewById(R.id.my_graph_done_btn).setOnClickListener(v -> hideGraphLayer());

    }

    /**
     * Returns true only when it actually hid a visible layer; it returns false when the layer was
     * already hidden or not yet looked up.
     */
    private boolean hideGraphLayer() {
        if (mMyGraphLayer != null && mMyGraphLayer.getVisibility() == View.VISIBLE) {
            mMyGraphLayer.setVisibility(View.GONE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Wires the host's recommend-video controls. The upload button first shows the file-size and
     * play-time limits from the cached RecommendVideoSetting, and on confirm opens the video
     * picker. The button's selected state mirrors whether the cached host info says a file exists.
     */
    private void initUploadVideo() {
        ImageButton btnUploadVideo = findViewById(R.id.btn_upload_video);
        btnUploadVideo.setOnClickListener(v -> {
            // Versions below API 18 are refused here, before any dialog appears.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Utils.showSimpleToast(this, "Android version is too low.");
                return;
            }

            RecommendVideoSetting setting = (RecommendVideoSetting) DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_SETTING);
            CustomConfirmDialog dialog = new CustomConfirmDialog(this);
            if (setting != null) {
                // Both limits are inserted into the format as strings; with no cached setting the
                // dialog shows 0 for each.
                dialog.setTitleText(getString(R.string.LN_VIDEO_UPLOAD_SIX, "" + setting.basicSetting.maxFileSize, "" + setting.basicSetting.maxPlayTime));
            } else {
                dialog.setTitleText(getString(R.string.LN_VIDEO_UPLOAD_SIX, "0", "0"));
            }

            dialog.setContentText("");
            dialog.setConfirmText(getString(R.string.LN_VIDEO_GO_TO_GALLERY));

            dialog.addConfirmDialogListener(new CustomConfirmDialog.ConfirmDialogListener() {
                @Override public void onConfirm() {
                    pickVideoFromGallery();
                }

                @Override public void onCancel() { }
            });

            dialog.show();
        });

        View groupUploadVideo = findViewById(R.id.group_upload_video);
        groupUploadVideo.setVisibility(ArgoConstants.amIHost() ? View.VISIBLE : View.GONE);

        // Initial selected state comes from the cache as it stands when the screen opens;
        // checkRecommendVideo updates it later.
        RecommendVideoHostInfo hostInfo = (RecommendVideoHostInfo) DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_INFO);
        if (hostInfo != null) {
            btnUploadVideo.setSelected(hostInfo.existFile);
        }

        ImageButton btnPreviewVideo = findViewById(R.id.btn_show_video);
        btnPreviewVideo.setOnClickListener(v -> {
            RecommendVideoHostInfo hostInfo16 = (RecommendVideoHostInfo) DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_INFO);
            // A missing cache entry, a null list and an empty list all count as no uploaded video.
            if (hostInfo16 == null || hostInfo16.fileList == null || hostInfo16.fileList.size() == 0) {
                Utils.showSimpleAlert(this, getString(R.string.LN_VIDEO_NOT_UPLOADED));
            } else {
                Intent intent = new Intent(this, RecommendVideoActivity.class);
                intent.putExtra("isShowMyVideo", true);
                // Returning from the viewer with RESULT_OK runs checkRecommendVideo, so the upload
                // state is refreshed.
                startActivityForResult(intent, REQUEST_RECOMMEND_VIDEO);
            }
        });
    }

    /**
     * Builds a timestamped JPEG path in the shared content folder, creating the folder when
     * absent, and turns it into the camera's output URI. Below API 24 a plain file URI is used;
     * from 24 on a FileProvider content URI is needed, because passing a file URI to another app
     * is rejected there. Two calls within the same second get the same file name.
     */
    private Uri getImageUri() {
        String folder = ArgoConstants.CONTENT_SHARE_PATH;
        File folDir = new File(folder);
        if (!folDir.exists()) {
            folDir.mkdirs();
        }

        File file = null;
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            file = new File(folder + File.separator + timeStamp + ".jpg");
            if (Build.VERSION.SDK_INT < 24) {
                mProfileImageUri = Uri.fromFile(file);
            } else {
                mProfileImageUri = FileProvider.getUriForFile(this, "com.quavonex.videocalllivechat.fileprovider", file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Kept in SharedPreferences so the file path survives if the OS kills
        // this activity while the camera app is taking the photo.
        Utils.putSharedPrefString(KEY_TAKE_PICTURE_URI, file.getAbsolutePath());
        return mProfileImageUri;
    }

    /**
     * Destination for the UCrop output: a timestamped .jpg in the app cache directory, as a file
     * URI. It returns null only if building it throws.
     */
    private Uri createProfileFileUri() {
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            File cache = getCacheDir();
            File file = new File(cache, timeStamp + ".jpg");

            return Uri.fromFile(file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Puts the text on the system clipboard as plain text and confirms with a toast.
     */
    public void setClipBoardText(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);

        Utils.showSimpleToast(this, R.string.LN_FRIEND_COPY_CLIPBOARD);
    }

    /**
     * Handles only RESULT_OK and UCrop.RESULT_ERROR; a cancelled pick just clears
     * mProfileImageUri. Gallery and camera results both end in verifyAdultImage. Its success
     * starts the crop, and the crop's own result comes back here under UCrop.REQUEST_CROP.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_SELECT_PICTURE) {
                Uri selectedImageUri = data.getData();

                if (selectedImageUri != null) {
                    try {
                        // Copies the picked content into app storage first, so it can be read as a
                        // file path for decoding and EXIF.
                        Uri copyImageUri = MediaStoreCopyUtil.copyMediaImage(this, selectedImageUri);

                        final String images = FileUtils.getPath(getApplicationContext(), copyImageUri);
                        // The bitmap is decoded from the copied file's path, not from the original
                        // content URI.
                        Bitmap bmp = BitmapFactory.decodeFile(images);
                        // The bitmap sent to Cloud Vision is the one returned by rotateBitmap; the
                        // file later given to the crop step is the unrotated copy.
                        Bitmap rotateBmp = Utils.rotateBitmap(bmp, new ExifInterface(images));
                        String lastSegment = copyImageUri.getLastPathSegment();

                        // When the copy's last path segment contains ".png", the unrotated bitmap
                        // is re-encoded as JPEG at quality 100 over the same file, which keeps its
                        // name. Failures here are only printed and the flow continues.
                        if (StringUtils.isNotEmpty(lastSegment) && lastSegment.contains(".png")) {
                            try {
                                FileOutputStream output = new FileOutputStream(images);
                                bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
                                output.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The URI of the copy, not of the original pick, is what the crop step
                        // later opens.
                        verifyAdultImage(copyImageUri, rotateBmp);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Utils.showSimpleToast(this, "Cannot retrieve selected image");
                    }
                } else {
                    Utils.showSimpleToast(this, "Cannot retrieve selected image");
                }
            } else if (requestCode == REQUEST_SHOT_PICTURE) {
                // If the activity was recreated while the camera was open, the field is null, so
                // the path saved in SharedPreferences is rebuilt into a file-scheme URI.
                Uri selectedImageUri = mProfileImageUri != null ? mProfileImageUri :
                        new Uri.Builder().scheme(ContentResolver.SCHEME_FILE).path(
                                Utils.getSharedPrefString(KEY_TAKE_PICTURE_URI, null)
                        ).build();

                if (selectedImageUri != null) {
                    try {
                        // Reads the full photo through the content resolver, which accepts both
                        // file and FileProvider URIs.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
                        String path = FileUtils.getPath(getApplicationContext(), selectedImageUri);
                        ExifInterface ei = null;
                        try {
                            // From API 24, EXIF is read from a content stream, which works with
                            // the FileProvider URI; older versions read it from the file path.
                            if (Build.VERSION.SDK_INT >= 24) {
                                try (InputStream in = getContentResolver().openInputStream(selectedImageUri)) {
                                    ei = new ExifInterface(in);
                                }
                            } else {
                                ei = new ExifInterface(path);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // If EXIF could not be read, ei stays null and is passed to
                        // Utils.rotateBitmap as it is.
                        bitmap = Utils.rotateBitmap(bitmap, ei);
                        verifyAdultImage(selectedImageUri, bitmap);
                    } catch (IOException e) {
                        Log.d(TAG, "Image picking failed because " + e.getMessage());
                    }
                } else {
                    Utils.showSimpleToast(this, "Cannot retrieve selected image");
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                // The loading dialog stays up through the upload. handleCropResult dismisses it
                // when there is no output, and otherwise the upload callbacks do.
                mLoadingDialog.show();
                handleCropResult(data);
            } else if (requestCode == REQUEST_CHANGE_NAME) {
                // Reads the name the rename screen left in the shared user info; a null name
                // leaves the label unchanged.
                runOnUiThread(() -> {
                    String myName = ArgoConstants.MY_USER_INFO.getUserNameWithAppType();
                    if (myName != null) {
                        TextView userName = findViewById(R.id.profile_user_name);
                        userName.setText(myName);
                    }
                });
            } else if (requestCode == REQUEST_SELECT_VIDEO) {
                activityResultWithVideo(data);
            } else if (requestCode == REQUEST_RECOMMEND_VIDEO) {
                checkRecommendVideo();
            }

        } else if (resultCode == UCrop.RESULT_ERROR) {
            handleCropError(data);
        }

        // Because this runs after every result, a later camera result can recover its file only
        // through the SharedPreferences path.
        mProfileImageUri = null;
    }

    /**
     * Runs the SafeSearch check on the scaled bitmap and starts the crop on the given URI only on
     * success; failure shows the improper-photo toast. If scaling returns null, nothing happens at
     * all: no toast and no crop.
     */
    private void verifyAdultImage(Uri resultUri, Bitmap bitmap) {
        Bitmap verifyBmp = Utils.scaleBitmapDown(bitmap, MAX_DIMENSION);
        if (verifyBmp != null) {
            verifyAdultImageWithGoogle(verifyBmp, new Utils.ActionCallback<Void>() {
                @Override
                public void onSuccess(Void object) {
                    Log.d(TAG, "verifyAdultImageWithGoogle: onSuccess");
                    startCropActivity(resultUri);
                }

                @Override
                public void onFailure(Error error) {
                    Log.d(TAG, "verifyAdultImageWithGoogle: onFailure");
                    Utils.showSimpleToast(MyProfileDialogActivity.this, R.string.LN_FRIEND_PROFILE_PHOTE_IMPROPER);
                }
            });
        }
    }

    /**
     * An IOException while building the request is only logged. The callback is then never called,
     * so the user sees no outcome.
     */
    private void verifyAdultImageWithGoogle(Bitmap bmp, Utils.ActionCallback<Void> callback) {
        try {
            DetectionTask detectionTask = new DetectionTask(this, prepareAnnotationRequest(bmp), callback);
            detectionTask.execute();
        } catch (IOException e) {
            Log.d(TAG, "failed to make API request because of other IOException " + e.getMessage());
        }
    }

    /**
     * Runs the prepared Vision request off the main thread and reports back on it. doInBackground
     * yields "SAFE" or "UNSAFE", null when no SafeSearch annotation came back, or a failure
     * message on any request error. onPostExecute treats every value other than "SAFE" as failure.
     * The activity is held only weakly, so a pending request does not keep a finished screen
     * alive.
     */
    private static class DetectionTask extends AsyncTask<Object, Void, String> {
        private final WeakReference<MyProfileDialogActivity> mActivityWeakReference;
        private Vision.Images.Annotate mRequest;
        private Utils.ActionCallback<Void> mCallback;

        DetectionTask(MyProfileDialogActivity activity, Vision.Images.Annotate annotate, Utils.ActionCallback<Void> callback) {
            mActivityWeakReference = new WeakReference<>(activity);
            mRequest = annotate;
            mCallback = callback;
        }

        @Override
        public String doInBackground(Object... params) {
            try {
                Log.d(TAG, "created Cloud Vision request object, sending request");
                // Blocking network call; this is why the request runs in doInBackground and not on
                // the UI thread.
                BatchAnnotateImagesResponse response = mRequest.execute();
                return convertResponseToString(response);
            } catch (GoogleJsonResponseException e) {
                Log.d(TAG, "failed to make API request because " + e.getContent());
            } catch (IOException e) {
                Log.d(TAG, "failed to make API request because of other IOException " + e.getMessage());
            }
            return "Cloud Vision API request failed. Check logs for details.";
        }

        @Override
        public void onPostExecute(String result) {
            MyProfileDialogActivity activity = mActivityWeakReference.get();
            // The failure message and null both fail this test, so request errors are reported to
            // the user the same way as an unsafe verdict.
            if (result != null && result.equals("SAFE")) {
                mCallback.onSuccess(null);
            } else {
                mCallback.onFailure(null);
            }
        }
    }

    /**
     * Builds a one-image batch request that asks only for SAFE_SEARCH_DETECTION. The bitmap is
     * compressed to JPEG at quality 90 and stored base64-encoded in the Image. The double-brace
     * lists are anonymous ArrayList subclasses filled in their initializers. Nothing is sent here;
     * DetectionTask calls execute.
     */
    private Vision.Images.Annotate prepareAnnotationRequest(final Bitmap bmp) throws IOException {
        Vision vision = GoogleVisionFace.buildVision(this);

        BatchAnnotateImagesRequest batchAnnotateImagesRequest =
                new BatchAnnotateImagesRequest();
        batchAnnotateImagesRequest.setRequests(new ArrayList<AnnotateImageRequest>() {{
            AnnotateImageRequest annotateImageRequest = new AnnotateImageRequest();

            // Add the image
            Image base64EncodedImage = new Image();
            // Convert the bitmap to a JPEG
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Quality 90 keeps the request body smaller than a lossless encoding of the scaled
            // bitmap would be.
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
            byte[] imageBytes = byteArrayOutputStream.toByteArray();

            // Base64 encode the JPEG
            base64EncodedImage.encodeContent(imageBytes);
            annotateImageRequest.setImage(base64EncodedImage);

            // add the features we want
            annotateImageRequest.setFeatures(new ArrayList<Feature>() {{
                Feature safeSearch = new Feature();
                safeSearch.setType("SAFE_SEARCH_DETECTION");
                add(safeSearch);
            }});

            // Add the list of one thing to the request
            add(annotateImageRequest);
        }});

        Vision.Images.Annotate annotateRequest =
                vision.images().annotate(batchAnnotateImagesRequest);
        // Send the request body without GZip compression
        annotateRequest.setDisableGZipContent(true);
        Log.d(TAG, "created Cloud Vision request object, sending request");

        return annotateRequest;
    }

    /**
     * Reads the first response's SafeSearch verdicts and returns "UNSAFE" if any of adult,
     * medical, racy, spoof or violence is POSSIBLE, LIKELY, VERY_LIKELY or UNKNOWN. Any other
     * value on all five, such as UNLIKELY or VERY_UNLIKELY, keeps "SAFE". For example, adult
     * VERY_UNLIKELY with racy POSSIBLE gives "UNSAFE". A missing annotation returns null.
     */
    public static String convertResponseToString(BatchAnnotateImagesResponse response) {
        // Only the first response is read, which matches the single image put into the batch.
        AnnotateImageResponse imageResponses = response.getResponses().get(0);

        SafeSearchAnnotation annotation = imageResponses.getSafeSearchAnnotation();

        if (annotation == null) return null;

        Log.d(TAG, "safeSearchAnnotation" + annotation.toString());

        String message = "SAFE";

        String adult = annotation.getAdult();
        String medical = annotation.getMedical();
        String racy = annotation.getRacy();
        String spoof = annotation.getSpoof();
        String violence = annotation.getViolence();

        if (adult.equals("POSSIBLE") || adult.equals("LIKELY") || adult.equals("VERY_LIKELY") || adult.equals("UNKNOWN")
                || medical.equals("POSSIBLE") || medical.equals("LIKELY") || medical.equals("VERY_LIKELY") || medical.equals("UNKNOWN")
                || racy.equals("POSSIBLE") || racy.equals("LIKELY") || racy.equals("VERY_LIKELY") || racy.equals("UNKNOWN")
                || spoof.equals("POSSIBLE") || spoof.equals("LIKELY") || spoof.equals("VERY_LIKELY") || spoof.equals("UNKNOWN")
                || violence.equals("POSSIBLE") || violence.equals("LIKELY") || violence.equals("VERY_LIKELY") || violence.equals("UNKNOWN")) {
            message = "UNSAFE";
        }

        return message;
    }

    /**
     * A granted read permission reopens the image or video picker named by mReqPermissionMediaType
     * and returns without calling super. A granted camera permission relaunches the camera and
     * then falls through to super, as every other code does. A denial triggers nothing here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_READ_ACCESS_PERMISSION:
                // An empty result array, which can come from an interrupted request, is treated
                // the same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    switch (mReqPermissionMediaType) {
                        case IMAGE:
                            pickFromGallery();
                            break;
                        case VIDEO:
                            pickVideoFromGallery();
                            break;
                    }
                }
                return;
            case REQUEST_CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraApp();
                }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Without camera permission it asks for it and stops; a grant calls this method again.
     * Otherwise getImageUri both chooses the output file and records it for onActivityResult.
     */
    private void startCameraApp() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            requestPermission(Manifest.permission.CAMERA, getString(R.string.LN_CALL_AUTH_CAM), REQUEST_CAMERA_PERMISSION);
            return;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, getImageUri());
        startActivityForResult(intent, REQUEST_SHOT_PICTURE);
    }

    /**
     * Records IMAGE before requesting permission so that a grant resumes this picker. The chooser
     * is limited to openable images.
     */
    private void pickFromGallery() {

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            mReqPermissionMediaType = MediaType.IMAGE;
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                    "Storage read permission is needed to pick files.", REQUEST_STORAGE_READ_ACCESS_PERMISSION);
            return;
        }

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_SELECT_PICTURE);
    }

    /**
     * Opens UCrop on the verified image with a fixed 1:1 ratio, output at most 960 by 960, JPEG at
     * quality 90 and hidden bottom controls, writing to a new cache file. Its result returns to
     * onActivityResult under UCrop.REQUEST_CROP.
     */
    public void startCropActivity(@NonNull Uri uri) {

        UCrop uCrop = UCrop.of(uri, createProfileFileUri());
        uCrop = setRatio(uCrop, RATIO_CUSTOM, 1, 1);
        uCrop = setSize(uCrop, 960, 960);
        uCrop = advancedConfig(uCrop);
        uCrop.start(MyProfileDialogActivity.this);
    }

    /**
     * Returns the builder with the chosen aspect setting. RATIO_DYNAMIC and a non-positive custom
     * ratio leave it unchanged. Any flag other than the first three is treated as custom; for
     * example, RATIO_CUSTOM with 1 and 1 gives a square.
     */
    private UCrop setRatio(UCrop uCrop, int ratio_flag, float ratioX, float ratioY) {
        switch (ratio_flag) {
            case RATIO_ORIGIN:
                uCrop = uCrop.useSourceImageAspectRatio();
                break;

            case RATIO_SQUARE:
                uCrop = uCrop.withAspectRatio(1, 1);
                break;

            case RATIO_DYNAMIC:
                break;

            default:
                if (ratioX <= 0 || ratioY <= 0) {
                    break;
                }
                try {
                    uCrop = uCrop.withAspectRatio(ratioX, ratioY);
                } catch (NumberFormatException e) {
                    CustomLog.e(TAG, "Number please", e);
                }
                break;
        }

        return uCrop;
    }

    /**
     * A zero or negative dimension skips the limit, leaving the output size to UCrop's defaults.
     */
    private UCrop setSize(UCrop uCrop, int width, int height) {

        if (width > 0 && height > 0) {
            uCrop = uCrop.withMaxResultSize(width, height);
        }

        return uCrop;
    }

    /**
     * Sets JPEG output at quality 90, an empty toolbar title and hidden bottom controls, so the
     * user can only move and zoom inside the fixed square.
     */
    private UCrop advancedConfig(UCrop uCrop) {
        UCrop.Options options = new UCrop.Options();

        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setCompressionQuality(90);

        options.setStatusBarColor(getResources().getColor(R.color.preview_appbar_bg));
        options.setToolbarTitle("");
        options.setHideBottomControls(true);

        return uCrop.withOptions(options);
    }

    /**
     * A present output URI goes to the upload, which takes over the loading dialog. A null output
     * dismisses the dialog shown before this call.
     */
    private void handleCropResult(@NonNull Intent result) {
        final Uri resultUri = UCrop.getOutput(result);
        if (resultUri != null) {
            uploadProfileImg(resultUri);
        } else {
            mLoadingDialog.dismiss();
            Toast.makeText(MyProfileDialogActivity.this, "Cannot retrieve cropped image", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the crop library's error message, or generic text when it supplies no error.
     */
    private void handleCropError(@NonNull Intent result) {
        final Throwable cropError = UCrop.getError(result);
        if (cropError != null) {
            CustomLog.e(TAG, "handleCropError: ", cropError);
            Toast.makeText(MyProfileDialogActivity.this, cropError.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(MyProfileDialogActivity.this, "Unexpected error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * ACTION_PICK over the external video collection; the picked video's URI returns in the result
     * data.
     */
    public static Intent getVideoIntent() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK);
        pickPhoto.setData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        return pickPhoto;
    }

    /**
     * Records VIDEO before requesting permission so that a grant reopens the video picker rather
     * than the image one.
     */
    public void pickVideoFromGallery() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            mReqPermissionMediaType = MediaType.VIDEO;
            requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE,
                    "Storage read permission is needed to pick files.", REQUEST_STORAGE_READ_ACCESS_PERMISSION);
            return;
        }

        startActivityForResult(getVideoIntent(), REQUEST_SELECT_VIDEO);
    }

    /**
     * Hands the picked video to RecommendVideoUploadUtil, which reports through the listener. A
     * size-limit error shows the selected and allowed sizes, result codes -2 and -1 show failure
     * alerts, and 0 shows success and refreshes the host info. Other codes are ignored, progress
     * is not shown, and a FileNotFoundException from the constructor is only printed.
     */
    private void activityResultWithVideo(Intent data) {

        try {
            new RecommendVideoUploadUtil(this, data.getData(), new RecommendVideoUploadUtil.Listener() {
                @Override
                public void onLimitError(int limitSize, int selectFileSize) {
                    String alertText = getString(R.string.LN_VIDEO_UPLOAD_FAIL);
                    alertText += getString(R.string.LN_VIDEO_UPLOAD_FAIL_DETAIL, selectFileSize + "", limitSize + "");
                    Utils.showSimpleAlert(MyProfileDialogActivity.this, alertText);
                }

                @Override
                public void onProgress(double progress) { }

                @Override
                public void onResult(int resultCode, String resultMessage) {
                    if (resultCode == -2) {
                        CustomLog.d(TAG, "uploadRecommendVideo EXCEPTION : " + resultMessage);
                        Utils.showSimpleAlert(MyProfileDialogActivity.this, getString(R.string.LN_VIDEO_UPLOAD_FAIL));
                        Utils.showSimpleToast(MyProfileDialogActivity.this, getString(R.string.LN_RETRY));

                    } else if (resultCode == -1) {
                        CustomLog.d(TAG, "uploadRecommendVideo FAIL : " + resultMessage);
                        String alertText = getString(R.string.LN_VIDEO_UPLOAD_FAIL);
                        // A -1 failure whose message is JSON with an "error" containing
                        // over_recommendVideo_maxCount gets the over-count text appended.
                        if (checkOverUploadMaxCount(resultMessage)) {
                            alertText += getString(R.string.LN_VIDEO_UPLOAD_OVERCOUNT);
                        }
                        Utils.showSimpleAlert(MyProfileDialogActivity.this, alertText);

                    } else if (resultCode == 0) {
                        CustomLog.d(TAG, "uploadRecommendVideo SUCCESS");
                        Utils.showSimpleAlert(MyProfileDialogActivity.this, getString(R.string.LN_VIDEO_UPLOAD_SUCCESS));
                        checkRecommendVideo();
                    }
                }
            }).start();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false for text that is not JSON and for JSON without an "error" key, since both
     * raise JSONException. For example, {"error":"over_recommendVideo_maxCount"} gives true and
     * {"result":"x"} gives false.
     */
    public boolean checkOverUploadMaxCount(String result) {

        try {
            JSONObject jObject = new JSONObject(result);
            String errTxt = jObject.getString("error");

            return (errTxt != null && errTxt.contains("over_recommendVideo_maxCount"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs the host-info lookup; in its callback it reads the cached RecommendVideoHostInfo and
     * sets the upload button's selected state. A missing entry leaves the button as it was.
     */
    public void checkRecommendVideo() {
        lookupRecommendVideoHostInfo(() -> {
            RecommendVideoHostInfo hostInfo = (RecommendVideoHostInfo) DataCash.getInstance().get(DataCashKeys.CASH_KEY_RECOMMEND_VIDEO_HOST_INFO);
            if (hostInfo != null) {
                ImageView btnUploadVideo = findViewById(R.id.btn_upload_video);
                btnUploadVideo.setSelected(hostInfo.existFile);
            }
        });
    }


    @Override
    public void onStop() {
        super.onStop();
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * When the system says a rationale should be shown, the request is made only after the user
     * taps OK; Cancel has no listener and just closes the dialog. Otherwise the request goes
     * straight to the system. Either way the answer arrives in onRequestPermissionsResult under
     * requestCode.
     */
    public void requestPermission(final String permission, String rationale, final int requestCode) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

            showAlertDialog("Permission needed", rationale,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(MyProfileDialogActivity.this,
                                    new String[]{permission}, requestCode);
                        }
                    }, "OK", null, "Cancel");
        } else {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
    }

    /**
     * Keeps the shown dialog in mAlertDialog so onStop can dismiss it; each new call replaces that
     * reference.
     */
    public void showAlertDialog(String title, String message,
                                DialogInterface.OnClickListener onPositiveButtonClickListener,
                                String positiveText, DialogInterface.OnClickListener onNegativeButtonClickListener,
                                String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, onPositiveButtonClickListener);
        builder.setNegativeButton(negativeText, onNegativeButtonClickListener);
        mAlertDialog = builder.show();
    }

    // 프로파일 이미지 업로드
    private void uploadProfileImg(final Uri uri) {
        RequestParams params = new RequestParams();
        final File file = new File(uri.getPath());
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
        String mimeType = null;
        if (extension != null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        long fileSize = file.length();
        CustomLog.e("ARGO", "uploadProfileImg file size : " + fileSize + " , " + (fileSize / 1_024) + " KB, " + uri.getPath() + " , mimeType : " + mimeType);

        if (mimeType == null) {
            mimeType = "image/*";
        }
        try {
            params.put("profileImage", file, mimeType);
            // Turns off JSON streaming so the file is sent as a multipart form part.
            params.setUseJsonStreamer(false);
            ApiHelper.getInstance().uploadProfileImg(params, new CallbackHandler(MyProfileDialogActivity.this) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    BufferedInputStream bis = null;
                    // The whole file is read into a buffer sized from its length, so the database
                    // copy holds the same bytes that were uploaded.
                    int thumbSize = (int) file.length();
                    byte[] thumbBuf = new byte[thumbSize];
                    try {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing the URI first makes ImageView load the image again,
                                // because it skips a call with an equal URI.
                                mProfileImageView.setImageURI(null);
                                mProfileImageView.setImageURI(uri);
                                mProfileImageView.setVisibility(View.VISIBLE);
                                mProfileDefaultImageView.setVisibility(View.GONE);
                            }
                        });
                        bis = new BufferedInputStream(new FileInputStream(file));
                        bis.read(thumbBuf, 0, thumbSize);

                        // Stored before the fragments are notified, so they read the new image
                        // when they react.
                        DBHelper.getInstance().updateUserProfileImg(ArgoConstants.MY_CALL_NUMBER, thumbBuf);

                        // When MainActivity is not running, no fragment is notified; the database
                        // already holds the new image.
                        MainActivity activity = MainActivity.getThis();
                        if (activity != null) {
                            activity.sendMessageToFragment(MainActivity.USER_LIST_FRAGMENT, FragmentMessage.CHANGE_MY_PROFILE, null);
                            activity.sendMessageToFragment(MainActivity.CALL_PAGER_FRAGMENT, FragmentMessage.CHANGE_MY_PROFILE, null);
                        }
                    } catch (Exception e) {
                        CustomLog.e("ARGO", "uploadProfileImg onSuccess Exception");
                        Utils.showSimpleToast(MyProfileDialogActivity.this, R.string.LN_RETRY);
                        e.printStackTrace();
                    } finally {
                        try {
                            if (bis != null) {
                                bis.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        mLoadingDialog.dismiss();
                    }


                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    mLoadingDialog.dismiss();

                    String errorMsg = "";
                    if (responseBody != null) {
                        errorMsg = new String(responseBody);
                    }

                    CustomLog.e("ARGO", "uploadProfileImg onFailure : " + errorMsg);
                    // A 500 status is reported as an unsupported image type; any other failure
                    // asks the user to retry.
                    if (statusCode == 500) {
                        Utils.showSimpleToast(MyProfileDialogActivity.this, "unsupported image type.");
                    } else {
                        Utils.showSimpleToast(MyProfileDialogActivity.this, R.string.LN_RETRY);
                    }
                }
            });
        } catch (FileNotFoundException e) {
            // Thrown by params.put when the cropped file is missing, in which case the request is
            // never sent.
            mLoadingDialog.dismiss();
            CustomLog.e("ARGO", "uploadProfileImg FileNotFoundException");
            Utils.showSimpleToast(MyProfileDialogActivity.this, R.string.LN_RETRY);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the decoded profile bitmap's pixels as the activity and its ImageView go away.
        if (mBitmap != null) {
            mBitmap.recycle();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Shows the given bytes as the profile photo, or the round gender-based default when they are
     * null or empty, and switches which of the two image views is visible. With updateProfileImg
     * true and a user flagged as needing a profile image, it starts a download.
     */
    public void setUserImage(final byte[] profileImageByte, boolean updateProfileImg) {
        UserInfo userInfo = ArgoConstants.MY_USER_INFO != null ? ArgoConstants.MY_USER_INFO : DBHelper.getInstance().getUser(ArgoConstants.MY_CALL_NUMBER);

        if (userInfo != null) {
            if (profileImageByte != null && profileImageByte.length != 0) {
                mBitmap = BitmapFactory.decodeByteArray(profileImageByte, 0, profileImageByte.length);
                mProfileImageView.setImageBitmap(mBitmap);
                mProfileImageView.setVisibility(View.VISIBLE);
                mProfileDefaultImageView.setVisibility(View.GONE);
            } else {
                boolean isRound = true;
                int defaultImg = GlobalApplication.getDefaultProfileResId(userInfo.getGenderCode(), isRound, true);
                mProfileDefaultImageView.setImageResource(defaultImg);
                mProfileImageView.setVisibility(View.GONE);
                mProfileDefaultImageView.setVisibility(View.VISIBLE);
            }

            // The download calls back with false, so one call to this method leads to at most one
            // download.
            if (userInfo.getNeedProfileImg() && updateProfileImg) {
                profileImgDownload(userInfo.getUserCallNumber(), userInfo);
            }
        }
    }

    /**
     * On success the bytes are stored for callNumber, shown through setUserImage, and the shared
     * user info is reloaded from the database so other screens see the change. A null body or a
     * thrown exception leaves the screen unchanged, and failures are only logged.
     */
    private void profileImgDownload(final String callNumber, final UserInfo userInfo) {
        CustomLog.d("ARGO", "profileImgDownload CALL : " + callNumber + " " + userInfo.getUserName());
        ApiHelper.getInstance().userProfileImgDownload(callNumber, new CallbackHandler(getApplicationContext()) {
            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
                if (responseBody != null) {
                    try {
                        DBHelper.getInstance().updateUserProfileImg(callNumber, responseBody);
                        CustomLog.d("ARGO", "profileImgDownload onSuccess : " + callNumber + " === user : " + userInfo.getUserCallNumber());
                        setUserImage(responseBody, false);
                        // Reloads the shared user record after the image update, so the copy other
                        // screens read matches the database.
                        ArgoConstants.setMyUserInfo(DBHelper.getInstance().getUser(ArgoConstants.MY_CALL_NUMBER));

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
                CustomLog.d("ARGO", "userThumbImgDownload onFailure : " + callNumber + " === user : " + userInfo.getUserCallNumber());
            }
        });
    }
}
