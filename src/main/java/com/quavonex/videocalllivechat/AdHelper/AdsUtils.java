/*
 * Requests ads through the AdMost SDK and places them on screen: a banner or native view goes into
 * a RelativeLayout supplied by the caller, and an interstitial ends by starting the next screen or
 * finishing the current one. Each public method builds its own AdMostConfiguration from the app ID
 * read off SplashActivity.appPreferance and then calls AdMost.getInstance().init. That static
 * preference object must therefore exist and already hold the IDs before any method here runs. The
 * ad object is created and loaded only inside onInitCompleted. Failure codes are turned into
 * readable names by logError and written under one log tag.
 */
package com.quavonex.videocalllivechat.AdHelper;

import admost.sdk.AdMostInterstitial;
import admost.sdk.AdMostManager;
import admost.sdk.AdMostView;
import admost.sdk.AdMostViewBinder;
import admost.sdk.base.AdMost;
import admost.sdk.base.AdMostConfiguration;
import admost.sdk.listener.AdMostAdListener;
import admost.sdk.listener.AdMostInitListener;
import admost.sdk.listener.AdMostViewListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.quavonex.videocalllivechat.Activity.SplashActivity;
import com.quavonex.videocalllivechat.R;

public class AdsUtils {

    /**
     * Every Log.e call in this class uses this tag, so filtering the log on it shows the whole ad
     * flow: init, ready, fail and dismiss.
     */
    public static final String TAG = "CALL_DETAIL_ADS";

    /**
     * Loads the banner placement from getAdmob_Banner() into relativeLayout_banner once init
     * completes. When init or the load fails, the failure is only logged and the container keeps
     * whatever it already held.
     */
    public static void AdMost_Banner(final Activity activity, final RelativeLayout relativeLayout_banner) {
        AdMostConfiguration.Builder adMostConfigurationBuilder =
                new AdMostConfiguration.Builder(
                        activity, SplashActivity.appPreferance.getAdmob_app_id());

        // Turns off the SDK's on-screen warnings that it would otherwise show in debuggable
        // builds.
        adMostConfigurationBuilder.showUIWarningsForDebuggableBuild(false);

        AdMostConfiguration adMostConfiguration = adMostConfigurationBuilder.build();

        AdMost.getInstance()
                .init(
                        adMostConfiguration,
                        new AdMostInitListener() {

                            public void onInitCompleted() {
                                Log.e(TAG, "AdMost Banner onInitCompleted");

                                AdMostManager.getInstance();
                                AdMostView adMostView = new AdMostView(activity, SplashActivity.appPreferance.getAdmob_Banner(), 50, new AdMostViewListener() {

                                    @Override
                                    public void onReady(String network, int position, final View adView) {
                                        Log.e(TAG, "onBannerReady : " + network);
                                        // Clearing the container first means a repeat onReady
                                        // replaces the banner instead of stacking a second one.
                                        // Detaching adView from any old parent is also needed,
                                        // because Android's addView throws IllegalStateException
                                        // for a child that already has a parent.
                                        relativeLayout_banner.removeAllViews();
                                        if (adView.getParent() != null && adView.getParent() instanceof ViewGroup) {
                                            ((ViewGroup) adView.getParent()).removeAllViews();
                                        }
                                        relativeLayout_banner.addView(adView);
                                    }

                                    @Override
                                    public void onFail(int errorCode) {
                                        // A failure only logs the code and its name from logError;
                                        // there is no retry and the layout is left unchanged.
                                        Log.e(TAG, "Banner onFail errorCode : " + errorCode + " message : " + logError(errorCode));
                                    }

                                    @Override
                                    public void onClick(String network) {
                                    }
                                }, null);

                                // The load starts here, inside onInitCompleted, so no request is
                                // sent before the SDK has finished initialising.
                                adMostView.load();
                            }

                            // When init fails the banner is simply not shown; only the status code
                            // is logged.
                            public void onInitFailed(int statusCode) {
                                Log.e(TAG, "AdMost onInitFailed: status code " + statusCode);
                            }
                        });
    }

    /**
     * Loads the native placement from getAdmob_native() and renders it with
     * custom_layout_native_250 through the binder below. The container is made visible only after
     * an ad arrives.
     */
    public static void AdMost_Native(final Activity activity, final RelativeLayout relativeLayout) {

        // Maps each native ad element (icon, headline, call to action, body, attribution, main
        // image, back image, privacy icon) to a view id in custom_layout_native_250 so the SDK can
        // fill those views.
        AdMostViewBinder customBinder =
                new AdMostViewBinder.Builder(R.layout.custom_layout_native_250)
                        .iconImageId(R.id.ad_app_icon)
                        .titleId(R.id.ad_headline)
                        .callToActionId(R.id.ad_call_to_action)
                        .textId(R.id.ad_body)
                        .attributionId(R.id.ad_attribution)
                        .mainImageId(R.id.ad_image)
                        .backImageId(R.id.ad_back)
                        .privacyIconId(R.id.ad_privacy_icon)
                        .isRoundedMode(true)
                        .build();

        AdMostConfiguration.Builder adMostConfigurationBuilder =
                new AdMostConfiguration.Builder(activity, SplashActivity.appPreferance.getAdmob_app_id());

        adMostConfigurationBuilder.showUIWarningsForDebuggableBuild(false);

        AdMostConfiguration adMostConfiguration = adMostConfigurationBuilder.build();

        AdMost.getInstance()
                .init(
                        adMostConfiguration,
                        new AdMostInitListener() {

                            public void onInitCompleted() {
                                Log.e(TAG, "AdMost Native onInitCompleted");

                                AdMostViewListener adMostViewListener = new AdMostViewListener() {

                                    @Override
                                    public void onReady(String network, int position, final View adView) {
                                        Log.e(TAG, "onNativeReady : " + network);
                                        // Unlike the banner path, this one accepts a null
                                        // container: the ad is then dropped without an exception.
                                        if (relativeLayout != null) {
                                            relativeLayout.removeAllViews();
                                            if (adView.getParent() != null && adView.getParent() instanceof ViewGroup) {
                                                ((ViewGroup) adView.getParent()).removeAllViews();
                                            }
                                            relativeLayout.addView(adView);
                                            // Visibility is set only on success, so a container
                                            // that starts hidden stays hidden when the ad fails or
                                            // init fails.
                                            relativeLayout.setVisibility(View.VISIBLE);
                                        }
                                    }

                                    @Override
                                    public void onFail(int errorCode) {
                                        Log.e(TAG, "Native onFail errorCode : " + errorCode + " message : " + logError(errorCode));
                                    }

                                    @Override
                                    public void onClick(String network) {

                                    }
                                };

                                // This constructor takes the custom binder instead of the size
                                // argument used by the banner, so the ad's look comes from the
                                // bound layout.
                                AdMostView adMostView = new AdMostView(activity, SplashActivity.appPreferance.getAdmob_native(), adMostViewListener, customBinder);
                                adMostView.load();
                            }

                            public void onInitFailed(int statusCode) {
                                Log.e(TAG, "AdMost onInitFailed: status code " + statusCode);
                            }
                        }
                );

    }

    /**
     * Requests the interstitial placement from getAdmob_intertial(), then moves on when the ad is
     * dismissed, fails to load, or the SDK fails to initialise. Moving on means starting intent,
     * or finishing activity when intent is null; that lets a caller use null to mean "close this
     * screen".
     */
    public static void AdMost_Interstitial(final Activity activity, final Intent intent) {

        AdMostConfiguration.Builder adMostConfigurationBuilder =
                new AdMostConfiguration.Builder(activity, SplashActivity.appPreferance.getAdmob_app_id());

        adMostConfigurationBuilder.showUIWarningsForDebuggableBuild(false);

        AdMostConfiguration adMostConfiguration = adMostConfigurationBuilder.build();

        AdMost.getInstance()
                .init(
                        adMostConfiguration,
                        new AdMostInitListener() {

                            public void onInitCompleted() {
                                Log.e(TAG, "AdMost Interstitial onInitCompleted");

                                AdMostInterstitial adMostInterstitial = new AdMostInterstitial(
                                        activity, SplashActivity.appPreferance.getAdmob_intertial(), new AdMostAdListener() {

                                    @Override
                                    public void onReady(String network, int position) {
                                        Log.e(TAG, "onInterstitialReady : " + network);
                                    }

                                    @Override
                                    public void onShown(String network) {

                                    }

                                    @Override
                                    public void onClicked(String network) {

                                    }

                                    @Override
                                    public void onFail(int errorCode) {
                                        Log.e(TAG, "Interstitial onFail errorCode : " + errorCode + " message : " + logError(errorCode));
                                        // The same intent-or-finish branch appears in onDismiss
                                        // and onInitFailed; those three callbacks must stay in
                                        // step, or one way the ad flow can end would leave the
                                        // user on a different screen.
                                        if (intent != null) {
                                            activity.startActivity(intent);
                                        } else {
                                            activity.finish();
                                        }
                                    }

                                    @Override
                                    public void onDismiss(String network) {
                                        Log.e(TAG, "Interstitial onDismiss network: " + network);
                                        if (intent != null) {
                                            activity.startActivity(intent);
                                        } else {
                                            activity.finish();
                                        }
                                    }

                                    @Override
                                    public void onComplete(String network) {
                                        Log.e(TAG, "Interstitial onComplete network: " + network);
                                    }

                                    @Override
                                    public void onStatusChanged(int placementStatus) {

                                    }
                                });

                                // The request is made only after the listener has been attached,
                                // so onReady, onFail and onDismiss all reach the navigation logic
                                // above.
                                adMostInterstitial.refreshAd(true);
                            }

                            public void onInitFailed(int statusCode) {
                                Log.e(TAG, "AdMost onInitFailed: status code " + statusCode);
                                // If init fails, no ad is created at all, so navigation has to
                                // happen here; otherwise none of the ad listener callbacks could
                                // ever fire.
                                if (intent != null) {
                                    activity.startActivity(intent);
                                } else {
                                    activity.finish();
                                }
                            }
                        });
    }

    /**
     * Returns true only when there is an active network that is connected or connecting. If
     * ConnectivityManager is null, or there is no active network, the result is false.
     */
    private static boolean isConnected(Activity activity) {
        NetworkInfo activeNetwork;
        final ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        } else {
            activeNetwork = null;
        }
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }


    /**
     * Maps AdMost error codes to the constant names used in the failure logs. For example, 400
     * gives "AD_ERROR_NO_FILL" and 302 gives "AD_ERROR_TAG_PASSIVE". Any code not listed, such as
     * 0, gives an empty string, so the log line then ends right after "message : ". A new code can
     * go in either the if chain or the switch, since the two parts cover disjoint values.
     */
    public static String logError(int errorCode) {
        if (errorCode == 400) {
            return "AD_ERROR_NO_FILL";
        } else if (errorCode == 401) {
            return "AD_ERROR_WATERFALL_EMPTY";
        } else if (errorCode == 500) {
            return "AD_ERROR_CONNECTION";
        } else if (errorCode == 501) {
            return "AD_ERROR_TOO_MANY_REQUEST";
        } else {
            switch (errorCode) {
                case 300:
                    return "AD_ERROR_FREQ_CAP";
                case 301:
                    return "AD_ERROR_FREQ_CAP_ON_SHOWN";
                case 302:
                    return "AD_ERROR_TAG_PASSIVE";
                case 303:
                    return "AD_ERROR_ZONE_PASSIVE";
                default:
                    return "";
            }
        }
    }

}
