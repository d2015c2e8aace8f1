/*
 * Shows the splash screen, restores and counts settings from shared preferences and, when online,
 * starts analytics, ads and tracking, then posts a request for a JSON config whose values it
 * stores. After a delay it opens either the main screen or PermissionActivity, choosing by the
 * flags that checkPermissions sets, the find and state modes, and how many times the permission
 * screen was already shown. onPause cancels the pending launch and onResume posts it again, and
 * the launch keeps re-posting itself until the intro flag is set. A Play update check starts once
 * the config reply is handled, and onStart saves the install referrer into preferences.
 */
package bible.louissegond.sauvesmaitre;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.view.Window;

import bible.louissegond.AntipatrisSurvecurent;
import bible.louissegond.ExcrementsJerusalem;
import bible.louissegond.R;
import bible.louissegond.leursfait.RendaientReveille;
import bible.louissegond.demeureenfants.Analytics;
import bible.louissegond.demeureenfants.AppUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.database.BibleDatabaseHelper;
import base.BaseActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * Splash activity that is its own install-referrer and install-state listener; its values go to
 * the preferences file named after this class's simple name, the same file the launch runnable
 * re-reads.
 */
public class DerobentAllerent extends BaseActivity implements InstallReferrerStateListener, InstallStateUpdatedListener {
    private final Analytics tracker = Analytics.INSTANCE;
    private final AppUtils appUtils = AppUtils.INSTANCE;
    private final DerobentAllerent.ActivityHandler handler = new DerobentAllerent.ActivityHandler(this);
    /**
     * Set only by handleUpdateInfo; true after an immediate update flow was started, which stops
     * onResume from calling handleReturn.
     */
    private boolean updateStarted;
    /**
     * Count of routings to PermissionActivity, persisted as "timesPerm"; once it reaches 2 the
     * launch goes straight to the main screen.
     */
    private int permissionTimes;
    /**
     * Loaded from "find" with a default from a string resource, and overwritten by the remote
     * config; a value of 1 triggers the permission check, and together with stateMode it picks the
     * launch target.
     */
    private int findMode;
    private boolean hasLocationPermission;
    private boolean hasPhoneStatePermission;
    private boolean hasOverlayPermission;
    private boolean hasChinesePermission;
    private boolean hasXiaomiPermission;
    private boolean isChinese = false;
    private boolean isXiaomi = false;
    private SharedPreferences prefs;
    /**
     * True when permissions are never asked; it is forced on below Android M, where runtime
     * permissions do not exist, and it sends every launch to the main screen.
     */
    private boolean neverPermissions;
    private boolean introSeen;
    private int fontSize;
    private BibleDatabaseHelper database;
    private Context appContext;
    private InstallReferrerClient referrerClient;
    /**
     * Set only once startConnection returned without throwing; the setup callback ignores results
     * while it is false.
     */
    private boolean referrerConnecting;
    private RequestQueue requestQueue;
    private int stateMode;
    private AppUpdateManager updateManager;
    /**
     * The runnable last posted by scheduleLaunch, kept so onPause and onDestroy can remove it.
     */
    private Runnable delayedLaunch;
    /**
     * Marks that onPause removed a pending launch, so onResume knows to post a new one.
     */
    private boolean launchPaused;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);
        // appContext is the activity itself, not the application context, so getClass on it later
        // gives this class.
        appContext = this;
        appUtils.applyWindowStyle(this, getWindow());
        // 0 means in the foreground; onStop sets 1, and onResume uses that to detect a return from
        // background.
        AntipatrisSurvecurent.backgroundState = 0;
        AntipatrisSurvecurent.splashStarted = true;
        prefs = appUtils.getPreferences(getApplicationContext(), getClass().getSimpleName());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            prefs.edit().putBoolean("neverPermissions", true).apply();
        }
        AntipatrisSurvecurent.fontFamily = prefs.getString("pazwmarcherMultitude", "DEFAULT");
        // Launch counter, incremented and saved on each onCreate: a stored 4 becomes 5.
        int timesApp = prefs.getInt("timesApp", 0) + 1;
        prefs.edit().putInt("timesApp", timesApp).apply();
        permissionTimes = prefs.getInt("timesPerm", 0);
        neverPermissions = prefs.getBoolean("neverPermissions", false);
        findMode = prefs.getInt("find", Integer.parseInt(getString(R.string.default_find)));
        stateMode = prefs.getInt("state", Integer.parseInt(getString(R.string.default_state)));
        introSeen = prefs.getBoolean("esaisissezlesSchaphan", false);
        fontSize = prefs.getInt("fontSize", 0);
        AntipatrisSurvecurent.introSeen = introSeen;
        // The database is opened and initialized only before the intro is completed; onDestroy
        // releases it only when it was opened.
        if (!AntipatrisSurvecurent.introSeen) {
            database = BibleDatabaseHelper.getInstance(getApplicationContext());
            database.initialize();
        }
        Bundle bundle = getIntent().getExtras();
        // An "Action" extra is copied to "ExtraData"; putString with null removes the key, so a
        // bundle without it clears any earlier value.
        if (bundle != null) {
            String data = bundle.getString("Action");
            prefs.edit().putString("ExtraData", data).apply();
        }
        if (tracker != null) {
            tracker.logScreen(this, "Splash");
        }
        // a resolvable vendor intent marks a Chinese ROM
        for (Intent intent : appUtils.autostartIntents) {
            if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                isChinese = true;
                prefs.edit().putBoolean("is_chinese", true).apply();
                break;
            }
        }
        if (appUtils.isXiaomiDevice()) {
            isXiaomi = true;
            prefs.edit().putBoolean("is_xiaomi", true).apply();
        }
        // All network work runs only when connected; offline, the config is never fetched, so
        // findMode and stateMode keep their stored values.
        if (appUtils.isConnected(this)) {
            if (tracker != null) {
                tracker.initFirebase(this.getApplicationContext());
                tracker.initFacebook(this.getApplicationContext());
            }
            // The static flags keep ads and tracking from being initialized twice in one process.
            if (!AntipatrisSurvecurent.adsInitialized) {
                appUtils.initAds(appContext.getApplicationContext());
            }
            if (!AntipatrisSurvecurent.trackingInitialized) {
                appUtils.initTracking(appContext.getApplicationContext());
            }
            appUtils.updateData(this.getApplicationContext());
            // The config URL is the base URL resource followed by the package name and ".json".
            String url = getResources().getString(R.string.config_base_url) + getPackageName() + ".json";
            Request<String> stringRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                // Encoding as ISO-8859-1 and then decoding as UTF-8 treats each
                                // char as one byte, turning UTF-8 text that was read as Latin-1
                                // back into its real characters: the two chars "Ã©" become "é".
                                applyRemoteConfig(URLDecoder.decode(URLEncoder.encode(response, "iso8859-1"), "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                if (tracker != null) {
                                    tracker.logEvent(appContext, "Message", "Error", String.valueOf(e));
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (tracker != null) {
                        tracker.logEvent(appContext, "Json", "Read", "Error: " + error);
                    }
                }
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("request", appUtils.encode(appUtils
                            .buildRequest(appContext)));
                    return params;
                }
            };
            // The class tag lets onDestroy cancel this request if the reply has not come yet.
            stringRequest.setTag(DerobentAllerent.class);
            requestQueue = Volley.newRequestQueue(this.getApplicationContext());
            requestQueue.add(stringRequest);
            RendaientReveille.getInstance().registerDevice(this.getApplicationContext());
            new r1.LastLocationTask(this).execute();
        }
        // updateStarted is still false here, because the update check only begins after the config
        // reply, so the launch is posted 3 s after creation.
        if (!updateStarted) {
            scheduleLaunch(3000);
        }
        if (!neverPermissions) {
            // The check runs when either mode is 1, or when a detected Chinese or Xiaomi ROM lacks
            // its vendor permission; otherwise every has-flag stays false.
            if ((findMode == 1 || stateMode == 1) || (((!appUtils.isChinesePermissionGranted(appContext) && isChinese) || (!appUtils.isXiaomiPermissionGranted(appContext) && isXiaomi)))) {
                checkPermissions();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending launch stops it from starting another activity after this one is
        // gone.
        if (handler != null && delayedLaunch != null) {
            handler.removeCallbacks(delayedLaunch);
        }
        if (requestQueue != null) {
            // Stopping the queue and cancelling by tag drops the config request, so its reply
            // cannot reach applyRemoteConfig afterwards.
            requestQueue.stop();
            requestQueue.cancelAll(DerobentAllerent.class);
        }
        appUtils.setRunning(false, this);
        if (updateManager != null) {
            updateManager.unregisterListener(this);
        }
        if (database != null) {
            // The key passed is this activity's simple name, since appContext is the activity.
            database.release(appContext.getClass().getSimpleName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (handler != null && delayedLaunch != null) {
            handler.removeCallbacks(delayedLaunch);
            launchPaused = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The launch that onPause took back comes again.
        if (launchPaused) {
            launchPaused = false;
            scheduleLaunch(1500);
        }
        // fontSize becomes the digits after "1.", and parseFloat accepts the trailing f: 0 gives
        // 1.0, 3 gives 1.3, 15 gives 1.15.
        float fontSizeValue = Float.parseFloat("1." + fontSize + "f");
        appUtils.applyFontScale(this, getResources().getConfiguration(), fontSizeValue);
        SharedPreferences.Editor editor = appUtils.getPreferences(getApplicationContext(), getClass().getSimpleName()).edit();
        editor.putString("pazwmarcherMultitude", appUtils.encodeValue(appUtils.getCurrentValue()));
        editor.apply();
        // The return handling runs only after a stop (state 1) and only when no update flow was
        // started.
        if (AntipatrisSurvecurent.backgroundState == 1 && !updateStarted) {
            appUtils.handleReturn(DerobentAllerent.this, "Splash");
        }
        if (appUtils.shouldExitApp(this)) {
            finish();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // startConnection reports back through onInstallReferrerSetupFinished; if it throws,
        // referrerConnecting stays false and only a log event is sent.
        if (appUtils.shouldCheckReferrer(getApplicationContext())) {
            referrerClient = InstallReferrerClient.newBuilder(this.getApplicationContext()).build();
            try {
                referrerClient.startConnection(this);
                referrerConnecting = true;
            } catch (Exception e) {
                if (tracker != null) {
                    tracker.logEvent(appContext, "Referer", "Error", "No");
                }
            }
        }
        if (appUtils.shouldExitApp(this)) {
            finish();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onResume reads this to tell a return from background apart from the first resume.
        AntipatrisSurvecurent.backgroundState = 1;
        if (updateManager != null) {
            updateManager.unregisterListener(this);
        }
    }

    /**
     * The location and phone-state flags are always set to true. Overlay counts as granted when it
     * is not needed, or on M and above when drawing over other apps is allowed. The vendor flags
     * are refreshed only on matching ROMs and otherwise stay false.
     */
    private void checkPermissions() {
        hasLocationPermission = true;
        hasPhoneStatePermission = true;
        hasOverlayPermission = !appUtils.needsOverlayPermission(appContext) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(appContext));
        if (isChinese) {
            hasChinesePermission = appUtils.isChinesePermissionGranted(appContext);
        }
        if (isXiaomi) {
            hasXiaomiPermission = appUtils.isXiaomiPermissionGranted(appContext);
        }
    }

    /**
     * Parses the config reply and stores each present value as an int, except run, which sets the
     * boolean isPurchased. It also updates findMode and stateMode in memory for the pending
     * launch, and each put gets its own apply. The update check starts at the end whether or not
     * parsing succeeded.
     */
    public void applyRemoteConfig(String rc) {
        SharedPreferences.Editor editor = prefs.edit();
        JSONObject jSon;
        String run = null;
        String natives = null;
        String inters = null;
        String exits = null;
        String find = null;
        String toolbar = null;
        String nat = null;
        String state = null;
        String store = null;
        String video = null;
        String shortcut = null;
        String toolPrompt = null;
        String callPrompt = null;
        try {
            jSon = new JSONObject(rc);
            // An empty object stores nothing.
            if (jSon.length() != 0) {
                // keys are read in order; the first missing one leaves itself and all later ones unset
                try {
                    run = String.valueOf(jSon.get("run"));
                    natives = String.valueOf(jSon.get("natives"));
                    inters = String.valueOf(jSon.get("inters"));
                    exits = String.valueOf(jSon.get("exits"));
                    find = String.valueOf(jSon.get("find"));
                    toolbar = String.valueOf(jSon.get("toolbar"));
                    nat = String.valueOf(jSon.get("nat"));
                    state = String.valueOf(jSon.get("state"));
                    store = String.valueOf(jSon.get("store"));
                    video = String.valueOf(jSon.get("video"));
                    shortcut = String.valueOf(jSon.get("shortcut"));
                    toolPrompt = String.valueOf(jSon.get("tool_prompt"));
                    callPrompt = String.valueOf(jSon.get("call_prompt"));
                } catch (JSONException e) {
                    if (tracker != null) {
                        tracker.logEvent(appContext, "Parse json", "Error", String.valueOf(e));
                    }
                    e.printStackTrace();
                }
                if (run != null) {
                    switch (run) {
                        // Only "0" and "1" change isPurchased; any other run value leaves the
                        // stored one as it is.
                        case "0":
                            editor.putBoolean("isPurchased", false).apply();
                            break;
                        case "1":
                            editor.putBoolean("isPurchased", true).apply();
                            break;
                    }
                }
                if (natives != null) {
                    editor.putInt("natives", Integer.parseInt(natives)).apply();
                }
                if (inters != null) {
                    editor.putInt("inters", Integer.parseInt(inters)).apply();
                }
                if (exits != null) {
                    editor.putInt("exits", Integer.parseInt(exits)).apply();
                }
                if (nat != null) {
                    editor.putInt("nat", Integer.parseInt(nat)).apply();
                }
                if (store != null) {
                    editor.putInt("store", Integer.parseInt(store)).apply();
                }
                if (video != null) {
                    editor.putInt("video", Integer.parseInt(video)).apply();
                }
                if (shortcut != null) {
                    editor.putInt("shortcut", Integer.parseInt(shortcut)).apply();
                }
                if (toolbar != null) {
                    editor.putInt("toolbar", Integer.parseInt(toolbar)).apply();
                }
                if (toolPrompt != null) {
                    editor.putInt("tool_prompt", Integer.parseInt(toolPrompt)).apply();
                }
                if (callPrompt != null) {
                    editor.putInt("call_prompt", Integer.parseInt(callPrompt)).apply();
                }
                // Updating the fields, not just the preferences, lets a launch that has not fired
                // yet use the new modes.
                if (find != null) {
                    editor.putInt("find", Integer.parseInt(find)).apply();
                    findMode = Integer.parseInt(find);
                }
                if (state != null) {
                    editor.putInt("state", Integer.parseInt(state)).apply();
                    stateMode = Integer.parseInt(state);
                }
            }
        } catch (JSONException e) {
            if (tracker != null) {
                tracker.logEvent(appContext, "Parse json", "Error", String.valueOf(e));
            }
            e.printStackTrace();
        }
        // The update check runs on Lollipop and above, and its result arrives later in
        // handleUpdateInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            updateManager = AppUpdateManagerFactory.create(this.getApplicationContext());
            updateManager.getAppUpdateInfo().addOnSuccessListener(info -> {
                handleUpdateInfo(info);
            });
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
    }

    private void handleUpdateInfo(AppUpdateInfo info) {
        // update type 1 is an immediate update
        if (info.updateAvailability() == 2 && info.isUpdateTypeAllowed(1)) {
            try {
                updateManager.startUpdateFlowForResult(info, 1, this, 3545);
                // Set only when startUpdateFlowForResult did not throw.
                updateStarted = true;
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            updateStarted = false;
        }
    }

    @Override
    public void onStateUpdate(InstallState installState) {
    }

    /**
     * Posts a launch after delay ms and stores it in delayedLaunch, replacing any earlier
     * reference.
     */
    private void scheduleLaunch(int delay) {
        handler.postDelayed(delayedLaunch = new Runnable() {
            @Override
            public void run() {
                // Re-read on each run, so an intro completed on another screen is seen.
                introSeen = appUtils.getPreferences(getApplicationContext(),
                        DerobentAllerent.class.getSimpleName()).getBoolean("esaisissezlesSchaphan", false);
                // keep waiting until the intro has been completed
                if (!introSeen && !AntipatrisSurvecurent.introSeen) {
                    scheduleLaunch(1500);
                    return;
                }
                Intent intent;
                // The main screen is chosen when all flags are set on a non-vendor ROM, when
                // permissions are never asked, when the permission screen was shown twice, when
                // both modes are 0, or when the flags a single mode needs are set. Example:
                // findMode 1 and stateMode 0, after checkPermissions has set location to true,
                // goes to the main screen.
                if ((hasLocationPermission && hasPhoneStatePermission && hasOverlayPermission
                        && !isChinese && !isXiaomi) || neverPermissions
                        || permissionTimes >= 2 || (findMode == 0 && stateMode == 0)
                        || (findMode == 0 && stateMode == 1
                        && hasPhoneStatePermission && hasOverlayPermission)
                        || (findMode == 1 && stateMode == 0 && hasLocationPermission)) {
                    intent = new Intent(DerobentAllerent.this, ExcrementsJerusalem.class);
                } else if (hasLocationPermission && hasPhoneStatePermission && hasOverlayPermission
                        && hasChinesePermission && hasXiaomiPermission) {
                    intent = new Intent(DerobentAllerent.this, ExcrementsJerusalem.class);
                } else {
                    intent = new Intent(DerobentAllerent.this, PermissionActivity.class);
                    // Each routing to the permission screen is counted and saved, so after two the
                    // first branch always applies.
                    permissionTimes++;
                    prefs.edit().putInt("timesPerm", permissionTimes).apply();
                }
                // The flags travel as extras so the next screen knows what was found; Ref names
                // the source screen.
                intent.putExtra("Perm_Location", hasLocationPermission);
                intent.putExtra("Perm_State", hasPhoneStatePermission);
                intent.putExtra("Perm_Overlay", hasOverlayPermission);
                intent.putExtra("Perm_Chinese", hasChinesePermission);
                intent.putExtra("Is_Chinese", isChinese);
                intent.putExtra("Perm_Xiaomi", hasXiaomiPermission);
                intent.putExtra("Is_Xiaomi", isXiaomi);
                intent.putExtra("Ref", "Splash");
                startActivity(intent);
                // finish removes the splash from the back stack.
                finish();
            }
        }, delay);
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Results are ignored unless the client is ready and the connection was started here.
        if (!referrerClient.isReady() || !referrerConnecting) return;
        if (referrerClient == null) {
            return;
        }
        // Only OK, FEATURE_NOT_SUPPORTED and SERVICE_UNAVAILABLE end the connection; other codes
        // leave it open.
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                try {
                    ReferrerDetails response = referrerClient.getInstallReferrer();
                    if (response != null) {
                        String referrer = response.getInstallReferrer();
                        if (prefs != null) {
                            // The raw referrer string is saved as "installReferer".
                            prefs.edit().putString("installReferer", referrer).apply();
                        }
                    }
                } catch (RemoteException e) {
                    if (tracker != null) {
                        tracker.logEvent(appContext, "Install referer", "Error", String.valueOf(e));
                    }
                    e.printStackTrace();
                }
                referrerClient.endConnection();
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                referrerClient.endConnection();
                break;
        }
    }

    /**
     * A static nested Handler that posts launch runnables on the looper of the thread that creates
     * the activity; being static, it keeps no implicit reference to the outer activity.
     */
    private static class ActivityHandler extends Handler {
        public ActivityHandler(DerobentAllerent activity) {
            new WeakReference<>(activity);
        }
    }
}
