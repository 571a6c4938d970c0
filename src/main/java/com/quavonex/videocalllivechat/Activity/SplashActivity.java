/*
 * Shows a splash screen with a fixed background and logo, asks for the runtime permissions the app
 * needs, and after they are granted hands over to LoginActivity after a short delay. When a
 * network is connected, it also sends two Volley POST requests in parallel. One request fills
 * Glob.modelclsList with app entries and shuffles the list. The other copies ad keys into the
 * static appPreferance, startappid and KeyPlace.add_status, then starts AdMost again with the id
 * it received. AdMost is also started once in onCreate with whatever id appPreferance holds at
 * that point, because the responses only arrive later on the main thread.
 */
package com.quavonex.videocalllivechat.Activity;

import admost.sdk.base.AdMost;
import admost.sdk.base.AdMostConfiguration;
import admost.sdk.listener.AdMostInitListener;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.google.firebase.FirebaseApp;
import com.quavonex.videocalllivechat.AdHelper.AddIdModel;
import com.quavonex.videocalllivechat.AdHelper.AppPreferance;
import com.quavonex.videocalllivechat.AdHelper.Glob;
import com.quavonex.videocalllivechat.AdHelper.KeyPlace;
import com.quavonex.videocalllivechat.AdHelper.Modelcls;
import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Base.BaseActivity;
import com.quavonex.videocalllivechat.R;
import com.quavonex.videocalllivechat.Utils.CustomLog;
import com.quavonex.videocalllivechat.Utils.Utils;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

    /**
     * Tag for the CustomLog lines written in onCreate, onDestroy and the permission callback.
     */
    private static final String TAG = "ARGO_SPLASH";
    /**
     * Endpoint for the app list, parsed into Modelcls entries; it is wrapped by
     * ArgoConstants.outsideUrl before use.
     */
    private static final String JSON_URL = "http://backend.example/Alpha_Admin/Alpha_Admin/Web-services/Our_Application.php";
    /**
     * Endpoint for the key data, with the package name passed as a query parameter; its rows
     * become AddIdModel entries and preference values.
     */
    private static final String JSON_URL_ID = "http://backend.example/Alpha_Admin/Alpha_Admin/Web-services/key_Application.php?PackageName=com.quavonex.videocalllivechat";
    /**
     * Set by setRandomBackground and forwarded to LoginActivity as the "backgroundImageIndex"
     * extra.
     */
    private int mBackgroundImageIndex;
    private RelativeLayout mBackgroundLayout;
    /**
     * Delay in milliseconds between scheduling the handoff and starting LoginActivity.
     */
    private static final int SPLASH_DEFAULT_TIME = 500;

    /**
     * Requested together on API 23 and above; if any one is denied, the user is sent to the
     * settings screen and the splash closes.
     */
    private static final String[] MANDATORY_PERMISSIONS =
            {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA
                    , Manifest.permission.READ_EXTERNAL_STORAGE
                    , Manifest.permission.READ_PHONE_STATE};
    /**
     * Request code checked in onRequestPermissionsResult; results with any other code are ignored
     * there.
     */
    private static final int PERMISSIONS_REQUEST_RESULT = 101;
    private static final int REQUEST_CODE_SETTING_ACTIVITY = 10;

    /**
     * Written from the "Startapp_id" of each key row, so the last row wins; it stays null until
     * that response is handled.
     */
    public static String startappid;
    /**
     * Created again on every onCreate before the requests are sent, so the response handler and
     * the AdMost builder always have an instance.
     */
    public static AppPreferance appPreferance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        isMainSubActivity = false;
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);

        appPreferance = new AppPreferance(this);

        // The requests are sent only if some network reports CONNECTED; when offline, a toast is
        // shown but the splash still goes on to permissions and login.
        boolean isOnline = isConnectingToInternet(SplashActivity.this);
        if (isOnline) {
            getSdkdata();
            getKeydata();
        } else {
            Toast.makeText(SplashActivity.this, "Network Not Available", Toast.LENGTH_SHORT).show();
        }

        CustomLog.d(TAG, "ARLAUNCH SplashActivity onCreate ======================================");
        // Lets the layout extend under the status bar, which the next line makes transparent, so
        // the background fills the whole screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setStatusBarColor(Color.TRANSPARENT);

        // Resets the stored launcher badge counter and the icon badge to 0.
        Utils.putSharedPrefInt(getString(R.string.pref_launcher_bagde_counter), 0);
        Utils.updateIconBadge(getApplicationContext(), 0);

        setContentView(R.layout.activity_splash);

        mBackgroundLayout = (RelativeLayout) findViewById(R.id.splash_background);

        // Must run after setContentView and findViewById, because it loads images into
        // mBackgroundLayout and the logo view.
        setRandomBackground();

        // On API 23 and above, the handoff waits for onRequestPermissionsResult; on older versions
        // it is scheduled right away.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(MANDATORY_PERMISSIONS, PERMISSIONS_REQUEST_RESULT);
        } else {
            startLoginActivity();
        }

        // Uses the id appPreferance holds now, not the one from the pending key request;
        // getKeydata starts AdMost again once that response arrives.
        AdMostConfiguration.Builder builder = new AdMostConfiguration.Builder(this, appPreferance.getAdmob_app_id());
        builder.showUIWarningsForDebuggableBuild(false);
        AdMost.getInstance().init(builder.build(), new AdMostInitListener() {
            @Override
            public void onInitFailed(int i) {

            }

            @Override
            public void onInitCompleted() {

            }
        });
        // The AdMost test suite is started only when the build is debuggable.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            AdMost.getInstance().startTestSuite();
        }
    }

    @Override
    public void onDestroy() {
        CustomLog.d(TAG, "ARLAUNCH SplashActivity onDestroy ======================================");
        super.onDestroy();
    }

    /**
     * Posts to a Handler on the main thread; after SPLASH_DEFAULT_TIME (500 ms), it starts
     * LoginActivity with no transition animation and finishes the splash, so Back cannot return to
     * it. The notiType extra is passed through unchanged and is null if the launching intent lacks
     * it.
     */
    private void startLoginActivity() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                intent.putExtra("backgroundImageIndex", mBackgroundImageIndex);
                intent.putExtra("notiType", getIntent().getStringExtra("notiType"));
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();
            }
        }, SPLASH_DEFAULT_TIME);
    }

    /**
     * Back is swallowed, so the splash cannot be closed before the handoff runs.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Nothing is random here: the index is fixed at 3 and the background drawable is fixed too.
     */
    private void setRandomBackground() {
        mBackgroundImageIndex = 3;
        // A ViewTarget is needed because the target is a RelativeLayout, not an ImageView;
        // onResourceReady sets the drawable as the layout background. SOURCE caches the source
        // data, and dontAnimate skips the crossfade.
        Glide.with(this).load(R.drawable.intro_bl_04).diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into(new ViewTarget<RelativeLayout, GlideDrawable>(mBackgroundLayout) {
            @Override
            public void onResourceReady(GlideDrawable glideDrawable, GlideAnimation<? super GlideDrawable> glideAnimation) {
                this.view.setBackground(glideDrawable);
            }
        });

        Glide.with(this).load(R.drawable.logo_splash).diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate().into((ImageView) findViewById(R.id.splash_logo));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_RESULT) {
            CustomLog.d(TAG, "Permission , " + Arrays.toString(grantResults) + ", " + Arrays.toString(permissions));
            boolean result = true;
            // Stops at the first denial; for example, grants {0, -1, 0, 0} break at index 1 with
            // result false. An empty grantResults array leaves result true, so login starts.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    result = false;
                    break;
                }
            }

            if (result) {
                startLoginActivity();
            } else {
                Toast.makeText(this, getString(R.string.LN_LOGIN_DENY_AUTHORITY), Toast.LENGTH_LONG).show();
                // Opens the app's settings screen with request code 10, then finishes the splash.
                moveApplicationSetting(REQUEST_CODE_SETTING_ACTIVITY);
                finish();
            }
        }
    }

    /**
     * Returns true as soon as any entry from getAllNetworkInfo is CONNECTED; it returns false if
     * the service is null, the array is null, or no entry is connected.
     */
    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }

        }
        return false;
    }

    /**
     * Expects a JSON object whose "response" array holds one app per element, with seven string
     * fields each. A missing field makes getString throw, which abandons the remaining rows and
     * skips the shuffle, while rows already added stay in the list. A failed request shows the
     * error text in a toast. Each call creates its own RequestQueue.
     */
    private void getSdkdata() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ArgoConstants.outsideUrl(JSON_URL),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("respone_get", "response:" + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            JSONArray array = object.getJSONArray("response");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);

                                Modelcls modellist = new Modelcls(
                                        jsonObject.getString("AId"),
                                        jsonObject.getString("App_Name"),
                                        jsonObject.getString("Package_Name"),
                                        jsonObject.getString("App_Logo"),
                                        jsonObject.getString("App_Banner"),
                                        jsonObject.getString("Playstore_link"),
                                        jsonObject.getString("App_Description")
                                );

                                // Rows are appended; nothing in this method clears
                                // Glob.modelclsList beforehand.
                                Glob.modelclsList.add(modellist);
                            }
                            Collections.shuffle(Glob.modelclsList);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Handles a "response" array of key rows. For each row, it builds an AddIdModel, updates
     * KeyPlace.add_status, startappid and the preference fields, appends the model to
     * Glob.addIdModelList, and starts AdMost again. With several rows, the values from the last
     * row are the ones left in the shared fields.
     */
    private void getKeydata() {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, ArgoConstants.outsideUrl(JSON_URL_ID),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("respone_get", "response:" + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            JSONArray array = object.getJSONArray("response");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);
                                // The constructor arguments read all eighteen keys first, so a row
                                // missing any of them throws before any of the writes below.
                                // Writes made for earlier rows stay.
                                AddIdModel model = new AddIdModel(
                                        jsonObject.getString("App_Name"),
                                        jsonObject.getString("FB_app_id"),
                                        jsonObject.getString("FB_interstial"),
                                        jsonObject.getString("FB_native"),
                                        jsonObject.getString("FB_native_banner"),
                                        jsonObject.getString("FB_banner"),
                                        jsonObject.getString("FB_custome_native"),
                                        jsonObject.getString("Admob_app_id"),
                                        jsonObject.getString("Admob_native"),
                                        jsonObject.getString("Admob_intertial"),
                                        jsonObject.getString("Admob_Banner"),
                                        jsonObject.getString("add_status"),
                                        jsonObject.getString("Startapp_id"),
                                        jsonObject.getString("Admob_Rewarded"),
                                        jsonObject.getString("Admob_App_Id"),
                                        jsonObject.getString("Predchamp_Id"),
                                        jsonObject.getString("Qureca_Id"),
                                        jsonObject.getString("Admob_App_Open")
                                );

                                KeyPlace.add_status = jsonObject.getString("add_status");
                                startappid = jsonObject.getString("Startapp_id");

                                appPreferance.setApp_name(jsonObject.getString("App_Name"));
                                appPreferance.setFB_app_id(jsonObject.getString("FB_app_id"));
                                appPreferance.setFB_interstial(jsonObject.getString("FB_interstial"));
                                appPreferance.setFB_native(jsonObject.getString("FB_native"));
                                appPreferance.setFB_native_banner(jsonObject.getString("FB_native_banner"));
                                appPreferance.setFB_banner(jsonObject.getString("FB_banner"));
                                appPreferance.setFB_custome_native(jsonObject.getString("FB_custome_native"));
                                appPreferance.setAdmob_app_id(jsonObject.getString("Admob_app_id"));
                                appPreferance.setAdmob_native(jsonObject.getString("Admob_native"));
                                appPreferance.setAdmob_intertial(jsonObject.getString("Admob_intertial"));
                                appPreferance.setAdmob_Banner(jsonObject.getString("Admob_Banner"));
                                appPreferance.setAdd_status(jsonObject.getString("add_status"));
                                appPreferance.setStartapp_id(jsonObject.getString("Startapp_id"));
                                appPreferance.setAdmob_rewarded_add(jsonObject.getString("Admob_Rewarded"));
                                // setAdmob_app_id is called twice per row; this later call stores
                                // the Admob_App_Id value after the Admob_app_id one.
                                appPreferance.setAdmob_app_id(jsonObject.getString("Admob_App_Id"));
                                appPreferance.setPredchamp_add(jsonObject.getString("Predchamp_Id"));
                                appPreferance.setQureca_add(jsonObject.getString("Qureca_Id"));
                                appPreferance.setAdmob_open_add(jsonObject.getString("Admob_App_Open"));
                                Glob.addIdModelList.add(model);

                                // AdMost is started once for every row handled, each time with the
                                // id just stored in appPreferance.
                                AdMostConfiguration.Builder builder = new AdMostConfiguration.Builder(SplashActivity.this, appPreferance.getAdmob_app_id());
                                builder.showUIWarningsForDebuggableBuild(false);
                                AdMost.getInstance().init(builder.build(), new AdMostInitListener() {
                                    @Override
                                    public void onInitFailed(int i) {
                                    }

                                    @Override
                                    public void onInitCompleted() {
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(getApplicationContext(), error.toString(), Toast.LENGTH_SHORT).show();
                    }
                });
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }
}
