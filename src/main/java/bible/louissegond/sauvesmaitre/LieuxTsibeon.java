/*
 * Shows one Bible verse over a picture background, lets the user draw a new background or verse,
 * and shares the screen as an image. onCreate picks the verse from intent extras, from saved
 * instance state or from a random database row. It then posts a runnable that, once the ad
 * container has a height, picks the native ad layouts and text size and fills the verse views. Ads
 * load as a waterfall: loadFacebookAd, loadAdmobNativeAd and loadAdmobBanner hand off to each
 * other on failure through the shared adAttempts counter, and loadWebBanner takes over once that
 * counter passes 6. Sharing goes through shareImage, and the storage-permission callbacks call it
 * again by request codes 12 to 15.
 */
package bible.louissegond.sauvesmaitre;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;



import base.BaseActivity;

import bible.louissegond.AntipatrisSurvecurent;
import bible.louissegond.ExcrementsJerusalem;
import bible.louissegond.R;
import bible.louissegond.demeureenfants.Analytics;
import bible.louissegond.demeureenfants.AppUtils;
import bible.louissegond.demeureenfants.BienfaitsFoule;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.database.BibleDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class LieuxTsibeon extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Analytics and AppUtils are reached through their shared INSTANCE objects; all logging,
     * preference, ad and share helpers in this class go through these two references.
     */
    private final Analytics analytics = Analytics.INSTANCE;
    private final AppUtils appUtils = AppUtils.INSTANCE;

    /**
     * The verse fields below are filled in onCreate from one of three sources and, for random
     * verses, filled again by qpecheursNombre; onSaveInstanceState writes them so onCreate can
     * read them back after a restart.
     */
    private int bookId;
    private int chapterCount;
    private String bookName;
    private int verseNumber;
    private int chapterNumber;
    /**
     * Holds the "from" extra; the value "call" makes onCreate show a random verse and makes back
     * close the whole task.
     */
    private String source;
    private String verseText;
    private String reference;
    /**
     * Built in onCreate from the package name and the verse numbers, then passed to saveShareImage
     * together with the citation and the verse text.
     */
    private String cacheKey;

    private int imageBackground;
    /**
     * The "Book chapter:verse" text shown in referenceTextView and passed to saveShareImage;
     * qpecheursNombre rebuilds it when it draws a new verse.
     */
    private String citation;
    /**
     * Row returned by getRandomBlessing, read by position: 0 is the verse number, 1 the book id, 2
     * the chapter number, 3 the book name and 4 the verse text.
     */
    private ArrayList<String> savedVerse;
    private Context appContext;
    private AppCompatActivity hostActivity;
    /**
     * Read from preferences in onCreate and turned into a font scale in onResume; the default 0
     * gives a scale of 1.0.
     */
    private int fontSize;

    private BibleDatabaseHelper database;
    private RelativeLayout rootLayout;
    private BienfaitsFoule verseTextView;
    private TextView referenceTextView;
    /**
     * Starts at 1 and goes up on each counted fallback; every ad loader checks it against 6 and
     * goes to loadWebBanner once it is higher, which ends the back-and-forth between networks.
     */
    private int adAttempts = 1;
    /**
     * Defaults are set in onCreate and replaced by the layout runnable according to the container
     * height. The ad callbacks read these IDs only when they inflate, so they use whatever value
     * is set when the ad arrives.
     */
    private int nativeAdLayoutId;
    private int nativeAdContentLayoutId;
    private LinearLayout adContainer;
    private NativeAdView admobNativeView;
    private AdView bannerAdView;
    private com.google.android.gms.ads.nativead.NativeAd admobNativeAd;
    private MediaView mediaView;
    private MediaView adMediaView;
    private LinearLayout nativeAdContent;
    private NativeAd facebookNativeAd;
    private NativeAdLayout facebookAdLayout;
    private NativeAdListener facebookAdListener;
    /**
     * Kept as a field so onPause and onDestroy can remove it from the container's message queue
     * before it runs.
     */
    private Runnable layoutRunnable;
    /**
     * Set when the pre-Lollipop layout is used; onCreate then picks the low-resolution image for
     * the quote detail view.
     */
    private boolean legacyLayout;
    /**
     * True only for random-verse launches; only then does the refresh action in qpecheursNombre
     * also draw a new verse.
     */
    private boolean fromCall;
    private WebView webView;
    /**
     * Starts at 15 and is replaced by the layout runnable with a value from 10 to 26 before the
     * verse text size is computed.
     */
    private int textSizeLevel;

    /**
     * Builds the rationale dialog shown before asking for a storage permission. requestCode is
     * passed back to onPermissionsDenied and onPermissionsGranted, which pick the share target from it.
     */
    private PermissionRequest createPermissionRationale(int requestCode, String permission) {
        return new PermissionRequest.Builder(this, requestCode, permission)
                .setRationale(appContext.getString(R.string.wmuschiAppartiendra))
                .setPositiveButtonText(appContext.getString(R.string.adavidCieux))
                .setNegativeButtonText(appContext.getString(R.string.qentendentEnsuite))
                .setTheme(R.style.popupRationaleStyle)
                .build();
    }

    private void loadFacebookAd() {
        // Waterfall guard. If every network is disabled, the calls go FB(1), AdMob native(2),
        // FB(3), AdMob native(4), FB(5), AdMob native(6), FB(7), and at 7 the web banner is
        // loaded.
        if (adAttempts <= 6) {
            // Needs the AppUtils check, the global flag and an ad container; if any is missing, it
            // counts an attempt and moves on to the AdMob native ad.
            if (appUtils.isFacebookEnabled(appContext) && AntipatrisSurvecurent.facebookAdsEnabled && adContainer != null) {
                facebookNativeAd = new NativeAd(appContext, getString(R.string.gdivisionsMoulin));
                // The listener is kept in a field so onDestroy can drop its reference.
                facebookAdListener = new NativeAdListener() {
                @Override
                public void onMediaDownloaded(Ad ad) {
                    // Native ad finished downloading all assets
                }

                @Override
                public void onError(Ad ad, AdError error) {
                    // Native ad failed to load
                    analytics.logEvent(appContext, "Facebook", "Native", "Error: " + error.getErrorMessage());
                    // A load error removes any content view already shown, counts an attempt and
                    // hands over to the AdMob native ad.
                    adContainer.removeView(nativeAdContent);
                    incrementAdAttempts();
                    loadAdmobNativeAd();
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // onDestroy sets facebookNativeAd to null, so a callback that arrives after
                    // destruction lands here; it goes to AdMob native without counting an attempt.
                    if (facebookNativeAd == null) {
                        analytics.logEvent(appContext, "Facebook", "Native", "Error: null onAdLoaded");
                        adContainer.removeView(nativeAdContent);
                        loadAdmobNativeAd();
                    } else {
                        // Unregister last ad
                        facebookNativeAd.unregisterView();
                        // Setup the Native Ad View
                        facebookAdLayout = findViewById(R.id.zeternelleJentendis);
                        facebookAdLayout.setVisibility(View.VISIBLE);
                        LayoutInflater inflater = LayoutInflater.from(LieuxTsibeon.this);
                        // Inflated with attachToRoot false and added by hand after the null check,
                        // so a missing layout or container is skipped instead of used.
                        nativeAdContent = (LinearLayout) inflater.inflate(nativeAdContentLayoutId, facebookAdLayout,
                                false);

                        if (nativeAdContent != null && facebookAdLayout != null) {
                            facebookAdLayout.addView(nativeAdContent);

                            mediaView = nativeAdContent.findViewById(R.id.bhonneurRacontons);
                            // Create native UI using the ad metadata
                            TextView nativeAdTitle = nativeAdContent.findViewById(R.id.wschallumDerriere);
                            TextView nativeAdBody = nativeAdContent.findViewById(R.id.gvisionsDargent);
                            adMediaView = nativeAdContent.findViewById(R.id.native_ad_media);

                            Button nativeAdCallToAction = nativeAdContent.findViewById(R.id.flaspectEncore);
                            nativeAdTitle.setText(facebookNativeAd.getAdvertiserName());
                            nativeAdBody.setText(facebookNativeAd.getAdBodyText());
                            nativeAdCallToAction.setText(facebookNativeAd.getAdCallToAction());

                            // Add the AdOptionsView
                            LinearLayout adChoicesContainer = findViewById(R.id.kcompassionsPeuple);
                            // The options icon goes into its own container, which is cleared first
                            // so repeated loads do not stack icons.
                            AdOptionsView adOptionsView = new AdOptionsView(LieuxTsibeon.this, facebookNativeAd,
                                    facebookAdLayout);
                            adOptionsView.setIconColor(ContextCompat.getColor(appContext, R.color.zressortParole));
                            adOptionsView.setSingleIcon(true);
                            adOptionsView.setIconSizeDp(15);
                            adChoicesContainer.removeAllViews();
                            adChoicesContainer.addView(adOptionsView, 0);

                            // Register the icon, title, body and CTA button to listen for clicks.
                            List<View> clickableViews = new ArrayList<>();
                            clickableViews.add(mediaView);
                            clickableViews.add(nativeAdTitle);
                            clickableViews.add(nativeAdBody);
                            clickableViews.add(nativeAdCallToAction);
                            facebookNativeAd.registerViewForInteraction(
                                    nativeAdContent,
                                    adMediaView,
                                    mediaView,
                                    clickableViews);
                        }
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    analytics.logEvent(appContext, "Facebook", "Native", "Click");
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Native ad impression
                }
            };
                // Request an ad
                facebookNativeAd.loadAd(
                        facebookNativeAd.buildLoadAdConfig()
                                .withAdListener(facebookAdListener)
                                .build());
            } else {
                incrementAdAttempts();
                loadAdmobNativeAd();
            }
        } else {
            loadWebBanner();
        }
    }

    @SuppressLint("InflateParams")
    private void loadAdmobNativeAd() {
        if (adAttempts <= 6) {
            // Needs the global AdMob flag and a container. A native ad mode other than 1 goes
            // straight to the banner without counting an attempt.
            if (AntipatrisSurvecurent.admobAdsEnabled && adContainer != null) {
                if (appUtils.getNativeAdMode(appContext) == 1) {
                    AdLoader.Builder adBuilder = new AdLoader.Builder(appContext,
                            getString(R.string.zexempteLexplication));
                    adBuilder.forNativeAd(new com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener() {
                        @Override
                        public void onNativeAdLoaded(final com.google.android.gms.ads.nativead.NativeAd unifiedNativeAd) {
                            // Show the ad.
                            boolean isDestroyed;
                            // isDestroyed exists only from API 17; on older versions only
                            // isFinishing and isChangingConfigurations decide whether the ad is
                            // dropped.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                isDestroyed = isDestroyed();
                            } else {
                                isDestroyed = false;
                            }
                            if (isDestroyed || isFinishing() || isChangingConfigurations()) {
                                // If this callback occurs after the activity is destroyed, you must call
                                // destroy and return or you may get a memory leak.
                                unifiedNativeAd.destroy();
                            } else {
                                // If the new ad already has a reference to another
                                // ad, then destroy the old ad.
                                if (admobNativeAd != null) {
                                    // Only one AdMob native ad is kept at a time, so the one it
                                    // replaces is destroyed first.
                                    admobNativeAd.destroy();
                                }
                                // Assign native ad object to our NativeAd instance
                                admobNativeAd = unifiedNativeAd;
                                // Inflated with a null parent, which InflateParams suppresses; it
                                // gets its layout params when added to the container.
                                admobNativeView = (NativeAdView) getLayoutInflater().inflate(nativeAdLayoutId,
                                        null);
                                // Populate View with the data provided in NativeAd
                                appUtils.populateNativeAdView(unifiedNativeAd, admobNativeView, true);
                                // Clears the container so the new native view is its only child.
                                adContainer.removeAllViews();
                                adContainer.addView(admobNativeView);
                            }
                        }
                    });
                    // Video creatives start muted.
                    VideoOptions adOptions = new VideoOptions.Builder()
                            .setStartMuted(true)
                            .build();

                    adBuilder.withNativeAdOptions(new NativeAdOptions.Builder()
                            .setVideoOptions(adOptions)
                            .build());

                    AdRequest.Builder admobAdRequest = new AdRequest.Builder();
                    // The last known location, if there is one, is attached to the request;
                    // otherwise the request is sent without it.
                    Location locn = AntipatrisSurvecurent.lastLocation;
                    if (locn != null) {
                        admobAdRequest.setLocation(locn);
                    }

                    adBuilder.withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError errorCode) {
                            // Handle the failure by logging, altering the UI, and so on.
                            adContainer.removeView(admobNativeView);
                            analytics.logEvent(appContext, "Admob", "Native", "Error: " + errorCode.toString());
                            incrementAdAttempts();
                            loadAdmobBanner();
                        }

                        @Override
                        public void onAdClicked() {
                            analytics.logEvent(appContext, "Admob", "Native", "Click");
                        }

                        @Override
                        public void onAdClosed() {
                            analytics.logEvent(appContext, "Admob", "Native", "Closed");
                        }
                    }).build().loadAd(admobAdRequest.build());
                } else {
                    loadAdmobBanner();
                }
            } else {
                // With AdMob off or no container, it counts an attempt and tries the Facebook ad
                // again.
                incrementAdAttempts();
                loadFacebookAd();
            }
        } else {
            loadWebBanner();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebBanner() {
        // If the web banner is disabled or the WebView is missing from the layout, nothing is
        // shown and the waterfall ends here.
        if (appUtils.isWebBannerEnabled(appContext)) {
            webView = findViewById(R.id.kaffranchisAlliance);
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
                // Uses a hardware layer from KitKat and a software layer on older versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Enable hardware acceleration
                    webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                } else {
                    // Older Android version, disable hardware acceleration
                    webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                WebSettings webSettings = webView.getSettings();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // setAcceptThirdPartyCookies exists only from Lollipop, hence the version
                    // check.
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
                }
                // Script, automatic window opening, DOM storage and multiple windows are switched
                // on so the banner page can run its own scripts and open its targets.
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setPluginState(WebSettings.PluginState.ON);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

                webSettings.setSupportMultipleWindows(true);

                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                        // Open external links outside of the banner
                        if (((url != null) && (url.startsWith("http://") || url.startsWith("https://") || url
                                .startsWith("market://"))) && !url.endsWith(".banner.html")) {
                            appUtils.openExternalUrl(appContext, url);
                            return true;
                        } else {
                            // Returning false lets the WebView load the URL itself; this covers
                            // the banner page and any scheme other than http, https and market.
                            return false;
                        }
                    }
                });

                // Load web ad
                String adWebView = getResources().getString(R.string.jchacunJourla) + "a/" + getPackageName() +
                        ".banner.html";
                webView.loadUrl(adWebView);
            }
        }
    }

    /**
     * The only place adAttempts changes.
     */
    private void incrementAdAttempts() {
        adAttempts++;
    }

    private void loadAdmobBanner() {
        // Same attempt limit as the other loaders; past 6 it goes to the web banner.
        if (adAttempts <= 6) {
            if (AntipatrisSurvecurent.admobAdsEnabled && adContainer != null) {
                bannerAdView = new AdView(appContext);
                // show admob banner that adapt to screen size
                bannerAdView.setAdSize(appUtils.getAdSize(appContext, hostActivity));
                bannerAdView.setAdUnitId(appContext.getString(R.string.iabominationVous));
                adContainer.setGravity(Gravity.CENTER);

                AdRequest.Builder adRequest = new AdRequest.Builder();
                Location locn = AntipatrisSurvecurent.lastLocation;
                if (locn != null) {
                    adRequest.setLocation(locn);
                }

                // The banner is added to the container before loading, so it appears in place once
                // an ad fills it.
                adContainer.addView(bannerAdView);

                bannerAdView.loadAd(adRequest.build());
                bannerAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError errorCode) {
                        // On failure the banner is removed, an attempt is counted and the Facebook
                        // ad is tried. If every network fails, the calls go FB(1), native(2),
                        // banner(3), FB(4), native(5), banner(6), FB(7), and at 7 the web banner
                        // is loaded.
                        adContainer.removeView(bannerAdView);
                        // Handle the failure by logging, altering the UI, and so on.
                        analytics.logEvent(appContext, "Admob", "Banner", "Error: " + errorCode.toString());
                        incrementAdAttempts();
                        loadFacebookAd();
                    }

                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdOpened() {
                    }

                    @Override
                    public void onAdClicked() {
                        analytics.logEvent(appContext, "Admob", "Banner", "Click");
                    }

                    @Override
                    public void onAdClosed() {
                        analytics.logEvent(appContext, "Admob", "Banner", "Closed");
                    }
                });
            } else {
                // With AdMob off or no container, it goes to the Facebook ad without counting an
                // attempt.
                loadFacebookAd();
            }
        } else {
            loadWebBanner();
        }
    }

    /**
     * Captures the view's pixels into a bitmap and saves it through saveShareImage, keyed by
     * cacheKey. A null result makes shareImage send the intent without an image stream.
     */
    private Uri createShareUri(View view, boolean fullScreen) {
        Bitmap bitmap = appUtils.captureView(view);
        return appUtils.saveShareImage(appContext, bitmap, fullScreen, citation, verseText, cacheKey, "", true);
    }

    private void shareImage(View view, boolean fullScreen, String shareVia) {
        // The storage permission is requested only on API 28 and below. The request is not
        // awaited: this call goes on to share now, and the permission callback later runs
        // shareImage again.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // Asking for User Permission
            if (!EasyPermissions.hasPermissions(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask for one permission
                PermissionRequest rationale = createPermissionRationale(15,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                EasyPermissions.requestPermissions(rationale);
            }
        }

        // The text body is built with the "Other" target label and always goes with the intent,
        // with or without an image.
        String sharingBody = appUtils.buildShareText(appContext, "Other", bookName, String.valueOf(chapterNumber),
                String.valueOf(verseNumber), verseText);

        String whatsapp = "com.whatsapp";
        String instagram = "com.instagram.android";
        String all;

        Intent share = new Intent(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_SUBJECT,
                appContext.getResources().getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, sharingBody);
        share.setType("image/jpeg");
        // "all" matches no case, so the package stays unset and the chooser lists every app that
        // accepts the intent; a chosen app that is not installed also leaves the package unset.
        try {
            switch (shareVia) {
                case "wp":
                    if (appUtils.isWhatsAppInstalled(appContext)) {
                        if (analytics != null) {
                            analytics.logEvent(appContext, "After", "Share image", "Whatsapp");
                        }
                        all = whatsapp;
                        share.setPackage(all);
                    }
                    break;
                case "ig":
                    if (appUtils.isInstagramInstalled(appContext)) {
                        if (analytics != null) {
                            analytics.logEvent(appContext, "After", "Share image", "Instagram");
                        }
                        all = instagram;
                        share.setPackage(all);
                    }
                    break;
                case "fb":
                    // Check if Facebook is installed
                    if (appUtils.isFacebookEnabled(appContext)) {
                        if (analytics != null) {
                            analytics.logEvent(appContext, "After", "Share image", "Facebook");
                        }
                        // Facebook, Messenger, Facebook for Android, Facebook Lite
                        if (appUtils.isPackageInstalled(appContext, "com.facebook.katana")) {
                            all = "com.facebook.katana";
                        } else if (appUtils.isPackageInstalled(appContext, "com.facebook.orca")) {
                            all = "com.facebook.orca";
                        } else if (appUtils.isPackageInstalled(appContext, "com.facebook.android")) {
                            all = "com.facebook.android";
                        } else if (appUtils.isPackageInstalled(appContext, "com.facebook.lite")) {
                            all = "com.facebook.lite";
                        } else {
                            // Facebook not installed
                            break;
                        }
                    } else {
                        break;
                    }
                    share.setPackage(all);
                    break;
            }
        } catch (ActivityNotFoundException ignored) {
            // There is something wrong with the package name
        }

        String chooserTitle = appContext.getResources().getString(R.string.psecroulePossible);
        // Checks whether any activity can take the intent, which may be limited to one package. If
        // one can, the screen is captured and attached as the stream; if none can, the type falls
        // back to text/plain and only the text is sent.
        List<ResolveInfo> resInfos = getPackageManager().queryIntentActivities(share,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (resInfos.size() > 0) {
            Uri uri = createShareUri(view, fullScreen);
            if (uri != null) {
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, uri);
            }
        } else {
            share.setType("text/plain");
        }

        try {
            // The chooser gets the resource title; if no activity can open it, the exception is
            // caught and nothing more happens.
            startActivity(Intent.createChooser(share, chooserTitle));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar up arrow behaves like back, including the "call" handling.
        onBackPressed();
        return true;
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Both denied and granted re-run the share for the target the request code stands for (12
        // all, 13 fb, 14 wp, 15 ig), each with fullScreen false.
        analytics.logEvent(appContext, "Permission", "Write external", "Denied");
        switch (requestCode) {
            case 12:
                shareImage(rootLayout, false, "all");
                break;
            case 13:
                shareImage(rootLayout, false, "fb");
                break;
            case 14:
                shareImage(rootLayout, false, "wp");
                break;
            case 15:
                shareImage(rootLayout, false, "ig");
                break;
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        analytics.logEvent(appContext, "Permission", "Write external", "Granted");
        switch (requestCode) {
            case 12:
                shareImage(rootLayout, false, "all");
                break;
            case 13:
                shareImage(rootLayout, false, "fb");
                break;
            case 14:
                shareImage(rootLayout, false, "wp");
                break;
            case 15:
                shareImage(rootLayout, false, "ig");
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // For a "call" launch, it clears the call-active flag and finishAffinity closes this
        // activity together with those below it that share its task affinity; any other launch
        // finishes only this screen.
        if (source != null && source.equals("call")) {
            appUtils.setCallActive(getApplicationContext(), false);
            finishAffinity();
        } else {
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView; Android rejects window features requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle extras;
        // Both fields point at this activity; hostActivity is kept for calls that need an
        // AppCompatActivity, such as the adaptive banner size and the verse detail launcher.
        appContext = this;
        hostActivity = this;

        // Ad and tracking SDKs are started once per process, guarded by global flags in
        // AntipatrisSurvecurent.
        if (!AntipatrisSurvecurent.adsInitialized) {
            appUtils.initAds(getApplicationContext());
        }
        if (!AntipatrisSurvecurent.trackingInitialized) {
            appUtils.initTracking(appContext.getApplicationContext());
        }

        // Lollipop and later get the main layout; older versions get a second layout and set
        // legacyLayout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setContentView(R.layout.nourriture_frappee);
        } else {
            setContentView(R.layout.plumes_consacrer);
            legacyLayout = true;
        }

        ActionBar actionBar = getSupportActionBar();

        appUtils.applyWindowStyle(appContext, getWindow());

        rootLayout = findViewById(R.id.ileverontEnfants);
        adContainer = findViewById(R.id.vechouentBenissiez);

        verseTextView = findViewById(R.id.wmystereMechants);
        referenceTextView = findViewById(R.id.xcourageLeternel);
        TextView appHandle = findViewById(R.id.rappreteSuivrai);

        // The verse and reference stay empty until the layout runnable fills them; the handle view
        // shows the package name.
        verseTextView.setText("");
        referenceTextView.setText("");
        appHandle.setText("");

        String shareHandle = appContext.getPackageName();
        appHandle.setText(shareHandle);

        nativeAdLayoutId = R.layout.expiatoires_dautres;
        nativeAdContentLayoutId = R.layout.maintenant_leternel;

        if (actionBar != null) {
            actionBar.hide();
        }
        if (analytics != null) {
            analytics.logScreen(this, "After");
        }

        // Preferences are read from a file named after this class. The purchase and no-banner
        // flags turn ads off, and fontSize defaults to 0.
        SharedPreferences prefs = appUtils.getPreferences(appContext, getClass().getSimpleName());
        boolean isPurchased = prefs.getBoolean("isPurchased", false);
        boolean noBanner = prefs.getBoolean("noBanner", false);
        fontSize = prefs.getInt("fontSize", 0);
        AntipatrisSurvecurent.counter = 0;

        //Utility class to get preferences and check internet
        if (appUtils.isWebBannerEnabled(appContext) && !noBanner && !isPurchased) {
            int prefAdStrategy = appUtils.getAdStrategy(appContext);
            switch (prefAdStrategy) {
                case 0:
                    if (adContainer != null) {
                        // Fix double ad view
                        adContainer.removeAllViews();
                    }
                    loadFacebookAd();
                    break;
                case 1:
                    loadFacebookAd();
                    break;
                case 2:
                    loadAdmobNativeAd();
                    break;
                case 3:
                    loadWebBanner();
                    break;
                default:
                    break;
            }
        }

        // The database is opened before any row is read and released in onDestroy under this
        // class's simple name.
        database = BibleDatabaseHelper.getInstance(appContext);
        database.openDatabase();
        savedVerse = database.getRandomBlessing();
        // Starting value only; each branch below that knows the book replaces chapterCount with
        // the extra, the saved state or the count for the chosen book.
        chapterCount = database.getChapterCount(bookId);

        // Verse loader
        extras = getIntent().getExtras();

        // Check if intent source
        if (extras != null) {
            source = extras.getString("from");
            reference = extras.getString("ref");

            // A "call" launch takes a random row. If the row is empty, the verse fields keep their
            // defaults.
            if (source != null && source.equals("call")) {
                fromCall = true;
                if (savedVerse.size() > 0) {
                    verseText = savedVerse.get(4);
                    bookName = savedVerse.get(3);
                    verseNumber = Integer.parseInt(savedVerse.get(0));
                    chapterNumber = Integer.parseInt(savedVerse.get(2));
                    bookId = Integer.parseInt(savedVerse.get(1));
                    imageBackground = appUtils.getRandomBackground(appContext);
                    chapterCount = database.getChapterCount(bookId);
                }
            } else {
                // Related to quote detail intent
                ImageView quoteDetail = findViewById(R.id.umonterPourquoi);
                TextView quoteDetailText = findViewById(R.id.pcompterasDiamant);
                // The quote detail image depends on the layout chosen earlier.
                int imageRes = legacyLayout ? R.drawable.ic_low_image : R.drawable.longtemps_sassemblaien;
                quoteDetail.setImageResource(imageRes);
                quoteDetailText.setText(R.string.jdevoileesRetournait);

                verseText = extras.getString("v_text");
                bookName = extras.getString("b_name");
                verseNumber = extras.getInt("v_number");
                chapterNumber = extras.getInt("c_number");
                bookId = extras.getInt("b_id");
                chapterCount = extras.getInt("ChapQuant");
                imageBackground = extras.getInt("imgBg");
            }
        } else {
            // If there is a savedInstanceState (screen orientations, and so forth)
            if (savedInstanceState != null) {
                verseText = savedInstanceState.getString("v_text");
                bookName = savedInstanceState.getString("b_name");
                verseNumber = savedInstanceState.getInt("v_number");
                chapterNumber = savedInstanceState.getInt("c_number");
                bookId = savedInstanceState.getInt("b_id");
                chapterCount = savedInstanceState.getInt("ChapQuant");
                imageBackground = savedInstanceState.getInt("imgBg");
                reference = savedInstanceState.getString("ref");
            } else {
                // With no extras and no saved state, it shows a random verse and sets fromCall so
                // the refresh action can draw new verses.
                fromCall = true;
                // An empty result is queried once more before the row is read by position.
                if (savedVerse.size() == 0) {
                    savedVerse = database.getRandomBlessing();
                }
                verseText = savedVerse.get(4);
                bookName = savedVerse.get(3);
                verseNumber = Integer.parseInt(savedVerse.get(0));
                chapterNumber = Integer.parseInt(savedVerse.get(2));
                bookId = Integer.parseInt(savedVerse.get(1));
                imageBackground = appUtils.getRandomBackground(appContext);
                chapterCount = database.getChapterCount(bookId);
            }
        }

        // Key for cached bitmap
        cacheKey = getPackageName() + "_" + bookId + chapterNumber + verseNumber;

        // Sets the background for the imageBackground value and plays the push animation on the
        // whole screen before the text appears.
        rootLayout.setBackground(appUtils.getBackgroundDrawable(appContext, imageBackground));
        Animation pushAnimation = AnimationUtils.loadAnimation(appContext, R.anim.delles_fuirez);
        // Load image background animations before content
        rootLayout.startAnimation(pushAnimation);
        // final because the posted runnable captures it; the verse is shown inside double quotes.
        final String quotedVerse = "\"" + verseText + "\"";
        citation = bookName + " " + chapterNumber + ":" + verseNumber;
        textSizeLevel = 15;

        // Pick ad layouts and text size once the ad container has been measured
        adContainer.post(layoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Upper bounds are inclusive. A level of 200 falls in the third bucket and gets
                // textSizeLevel 16, and 150 still falls in the first. Above 350 all buckets use
                // the same layouts and differ only in text size.
                int textLevel = appUtils.computeTextLevel(appContext, adContainer.getHeight());
                if (textLevel <= 150) {
                    nativeAdLayoutId = R.layout.avaient_frappeles;
                    nativeAdContentLayoutId = R.layout.necessaire_disant;
                    textSizeLevel = 10;
                } else if (textLevel > 150 && textLevel <= 190) {
                    nativeAdLayoutId = R.layout.expiatoires_dautres;
                    nativeAdContentLayoutId = R.layout.maintenant_leternel;
                    textSizeLevel = 14;
                } else if (textLevel > 190 && textLevel <= 250) {
                    nativeAdLayoutId = R.layout.royaume_degypte;
                    nativeAdContentLayoutId = R.layout.perpetuite_cest;
                    textSizeLevel = 16;
                } else if (textLevel > 250 && textLevel <= 350) {
                    nativeAdLayoutId = R.layout.annonce_produire;
                    nativeAdContentLayoutId = R.layout.cause_rancune;
                    textSizeLevel = 18;
                } else if (textLevel > 350 && textLevel <= 450) {
                    nativeAdLayoutId = R.layout.promesse_desert;
                    nativeAdContentLayoutId = R.layout.parfums_disposition;
                    textSizeLevel = 22;
                } else if (textLevel > 450 && textLevel <= 550) {
                    nativeAdLayoutId = R.layout.promesse_desert;
                    nativeAdContentLayoutId = R.layout.parfums_disposition;
                    textSizeLevel = 24;
                } else {
                    nativeAdLayoutId = R.layout.promesse_desert;
                    nativeAdContentLayoutId = R.layout.parfums_disposition;
                    textSizeLevel = 26;
                }
                // The size in sp comes from the level and the quoted text, so longer verses can
                // get a different size at the same level.
                verseTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                        appUtils.getTextSize(textSizeLevel, quotedVerse));
                Animation textAnimation = AnimationUtils.loadAnimation(appContext, R.anim.delles_fuirez);
                // Verse image animations after content
                verseTextView.startAnimation(textAnimation);
                verseTextView.setText(quotedVerse);
                referenceTextView.setText(citation);
            }
        });

        // Both the verse and the reference open the verse detail with the field values at tap
        // time, so after a refresh they point to the new verse.
        verseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appUtils.openVerseDetail(hostActivity, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1);
            }
        });

        referenceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appUtils.openVerseDetail(hostActivity, bookName, chapterNumber, bookId, verseNumber, chapterCount, 1);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each ad object is destroyed, the pending runnable removed and the container emptied
        // before the Facebook fields are set to null; a late Facebook callback then sees null and
        // takes the fallback branch.
        if (admobNativeAd != null) {
            admobNativeAd.destroy();
        }
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
        if (webView != null) {
            webView.destroy();
        }
        if (adContainer != null) {
            if (layoutRunnable != null) {
                adContainer.removeCallbacks(layoutRunnable);
            }
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        if (facebookNativeAd != null) {
            facebookNativeAd.destroy();
            facebookNativeAd.unregisterView();
            facebookNativeAd = null;
        }
        if (facebookAdLayout != null) {
            facebookAdLayout.removeAllViews();
            facebookAdLayout = null;
        }
        if (facebookAdListener != null) {
            facebookAdListener = null;
        }
        if (mediaView != null) {
            mediaView.destroy();
        }
        if (adMediaView != null) {
            adMediaView.destroy();
        }

        if (database != null) {
            // Released under the same class name used for this screen.
            database.release(hostActivity.getClass().getSimpleName());
        }
    }

    @Override
    public void onPause() {
        // Pauses the web banner and the AdMob banner and removes the pending layout runnable so it
        // cannot touch the views while paused.
        if (appUtils.isWebBannerEnabled(appContext)) {
            if (webView != null) {
                webView.onPause();
            }
        }
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        // Remove adapt to screen callback
        if (adContainer != null) {
            if (layoutRunnable != null) {
                adContainer.removeCallbacks(layoutRunnable);
            }
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onResume() {
        // Builds the font scale as text: fontSize 2 gives "1.2f", which parseFloat reads as 1.2,
        // and the default 0 gives 1.0. A fontSize of 15 gives 1.15, not 2.5.
        String mFontSize = "1." + fontSize + "f";
        appUtils.applyFontScale(this, getResources().getConfiguration(), Float.parseFloat(mFontSize));
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
        if (appUtils.isWebBannerEnabled(appContext)) {
            if (webView != null) {
                webView.onResume();
            }
        }
        // The font scale and the ad resumes run before super.onResume.
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys match the ones read in onCreate's saved-state branch.
        super.onSaveInstanceState(outState);

        // Save variables on screen orientation change
        // ChapQuant is the total of chapters in a book
        outState.putInt("ChapQuant", chapterCount);
        outState.putString("v_text", verseText);
        outState.putString("b_name", bookName);
        outState.putInt("v_number", verseNumber);
        outState.putInt("c_number", chapterNumber);
        outState.putInt("b_id", bookId);
        outState.putInt("imgBg", imageBackground);
        outState.putString("ref", reference);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Dispatches on the clicked view's id; each action has two ids that lead to the same branch.
     */
    public void qpecheursNombre(View view) {
        switch (view.getId()) {
            case R.id.pcompterasDiamant:
            case R.id.umonterPourquoi:
                // Always sets a new random background. A new verse is drawn only for random-verse
                // launches and only when the query returns a row.
                rootLayout.setBackground(appUtils.getBackgroundDrawable(appContext, appUtils.getRandomBackground(appContext)));
                Animation pushAnimation = AnimationUtils.loadAnimation(appContext, R.anim.delles_fuirez);
                rootLayout.startAnimation(pushAnimation);
                if (fromCall) {
                    savedVerse = database.getRandomBlessing();
                    if (savedVerse.size() > 0) {
                        verseText = savedVerse.get(4);
                        bookName = savedVerse.get(3);
                        verseNumber = Integer.parseInt(savedVerse.get(0));
                        chapterNumber = Integer.parseInt(savedVerse.get(2));
                        bookId = Integer.parseInt(savedVerse.get(1));
                        chapterCount = database.getChapterCount(bookId);
                        citation = bookName + " " + chapterNumber + ":" + verseNumber;
                        referenceTextView.setText(citation);
                        verseTextView.setText(verseText);
                    }
                }
                break;
            case R.id.srougissentKison:
            case R.id.elibationConduite:
                // Both ids start ExcrementsJerusalem.
                startActivity(new Intent(this, ExcrementsJerusalem.class));
                break;
            case R.id.zretournerontMalheur:
            case R.id.adetruiteAmatsia:
                // The on-screen share actions pass fullScreen true, while the permission callbacks
                // pass false.
                shareImage(rootLayout, true, "all");
                break;
            case R.id.xhumblesNaurait:
            case R.id.kmortConfusion:
                shareImage(rootLayout, true, "fb");
                break;
            case R.id.voccasionSeigneur:
            case R.id.apechesLeternel:
                shareImage(rootLayout, true, "wp");
                break;
            case R.id.jdivinementAuparavant:
            case R.id.itemoignagePrendsy:
                shareImage(rootLayout, true, "ig");
                break;
        }
    }
}
