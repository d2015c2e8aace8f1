/*
 * Groups the shared helpers as methods of a single enum constant, reached as
 * AppUtils.INSTANCE.method(...). Most settings live in one private preference file, while the
 * daily-verse alarm keeps its time and frequency in the default preferences. Process-wide flags
 * live in static fields of AntipatrisSurvecurent and are read or set here. Apart from the Random
 * and the fixed arrays and intent list, the class holds no state of its own. Several helpers build
 * on each other: canShowAds uses isPremium and isConnected, rescheduleAlarms and isAlarmSet
 * rebuild the PendingIntent that scheduleAlarm sets, and showExitReminder ends in clearSession.
 */
package bible.louissegond.demeureenfants;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.snackbar.Snackbar;

import bible.louissegond.AntipatrisSurvecurent;
import bible.louissegond.ExcrementsJerusalem;
import bible.louissegond.R;
import bible.louissegond.activities.ReadingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

import pub.devrel.easypermissions.PermissionRequest;

/**
 * Enum singleton with the helpers the screens, services and receivers share: preferences, window
 * and text settings, sharing, mark colours, links and dialogs, the daily-verse alarm, images, ad
 * settings, device details and permission requests.
 */
public enum AppUtils {
    /**
     * The single instance; the enum constant is created once, when AppUtils is first initialised.
     */
    INSTANCE;

    /**
     * getPreferences opens this file, and AntipatrisSurvecurent reads the same literal name
     * directly, so the two must stay equal.
     */
    private static final String PREFS = "BiblePreferences";
    /**
     * buildShareText appends the package name to this prefix to make the link added to WA and
     * Other shares.
     */
    private static final String PLAY_URL = "https://play.google.com/store/apps/details?id=";
    /**
     * A class name under bible.louissegond. that alarmIntent targets. scheduleAlarm,
     * rescheduleAlarms and isAlarmSet must use the same value, action and request code, or their
     * PendingIntents will not match.
     */
    private static final String VERSE_RECEIVER = "largentdonneront.PoteauxLeternel";
    /**
     * The order defines the mark codes: the name at index i has code i + 1, so "SoftGray" is 1 and
     * "SoftBrown" is 10.
     */
    private static final String[] MARK_NAMES = {"SoftGray", "SoftBlue", "SoftPink", "SoftSkyblue",
            "SoftMarineblue", "SoftYellow", "SoftOrange", "SoftViolet", "SoftGreen", "SoftBrown"};
    /**
     * Parallel to MARK_NAMES. It must keep the same order, because getColorFromName indexes it
     * with code - 1.
     */
    private static final int[] MARK_COLORS = {R.color.mark_gray, R.color.mark_blue, R.color.mark_pink,
            R.color.mark_skyblue, R.color.mark_marineblue, R.color.mark_yellow, R.color.mark_orange,
            R.color.mark_violet, R.color.mark_green, R.color.mark_brown};
    /**
     * Indexes 0..3. getRandomBackground stays within the length, but the two loaders index the
     * array directly, so any other index throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] BACKGROUNDS = {R.drawable.verse_bg_0, R.drawable.verse_bg_1,
            R.drawable.verse_bg_2, R.drawable.verse_bg_3};
    /**
     * isFacebookEnabled checks these in order, and any one installed is enough.
     */
    private static final String[] FACEBOOK_PACKAGES = {"com.facebook.katana", "com.facebook.orca",
            "com.facebook.android", "com.facebook.lite"};
    /**
     * Sent with the overlay settings screen so that the host fragment's onActivityResult can
     * recognise the answer.
     */
    private static final int OVERLAY_REQUEST = 45;

    /**
     * One generator, unseeded, shared by every call to getRandomBackground.
     */
    private final Random random = new Random();

    /** Vendor screens where the user lets the app start by itself (Xiaomi, Huawei, Oppo, Vivo...). */
    public final List<Intent> autostartIntents = Arrays.asList(
            component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            component("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            component("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            component("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            component("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"));

    /**
     * Builds an explicit intent for one vendor activity. Nothing checks that the activity exists,
     * and starting one that is absent throws ActivityNotFoundException.
     */
    private static Intent component(String pkg, String cls) {
        return new Intent().setComponent(new ComponentName(pkg, cls));
    }

    // ---- Preferences, window, text ----

    /** The one preference file of the app; the tag only names the caller. */
    public SharedPreferences getPreferences(Context ctx, String tag) {
        // Every caller in this class passes "" as the tag, and the result is the same file
        // whatever is passed.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Status bar in the theme's dark primary colour. */
    public void applyWindowStyle(Context ctx, Window window) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a theme reference is followed, so value.data holds the colour
        // itself. If the theme has no colorPrimaryDark, the window is left as it is.
        if (ctx.getTheme().resolveAttribute(android.R.attr.colorPrimaryDark, value, true)) {
            // The status bar colour only takes effect while the window draws the system bar
            // backgrounds itself.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(value.data);
        }
    }

    /**
     * Changes config in place, then pushes it into the context's Resources, so sp sizes follow it
     * from then on. For example, a scale of 1.2 makes 10 sp text as large as 12 sp was before.
     */
    public void applyFontScale(Context ctx, Configuration config, float scale) {
        config.fontScale = scale;
        Resources res = ctx.getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /** "DEFAULT" is the only text mode: the text is shown as stored. */
    public String applyTextMode(String text, String mode) {
        return text;
    }

    /** A note date "yyyy-MM-dd HH:mm:ss" in the device's medium date form. */
    public String formatDate(String stored) {
        try {
            // Only the date part is kept, because the MEDIUM date instance drops the time of day.
            // Parsing reads from the start of the string, so trailing text after the seconds is
            // ignored.
            return DateFormat.getDateInstance(DateFormat.MEDIUM)
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(stored));
        } catch (ParseException e) {
            // Text that does not match the pattern comes back exactly as stored.
            return stored;
        }
    }

    /** Capitalises each word: "female 1 local" gives "Female 1 Local". */
    public String formatVariant(String variant) {
        StringBuilder sb = new StringBuilder();
        // Splitting on single spaces turns a run of spaces into empty words.
        for (String word : variant.split(" ")) {
            // Empty words are skipped, so "a  b" becomes "A B" with one space.
            if (word.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            // Only the first character is uppercased, and the rest keep their case.
            sb.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return sb.toString();
    }

    public int dpToPx(Context ctx, float dp) {
        // Rounds to the nearest pixel: 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /** The height of the ad container in dp. */
    public int computeTextLevel(Context ctx, int heightPx) {
        // The inverse of dpToPx: 110 px at density 2.75 gives 40.
        return Math.round(heightPx / ctx.getResources().getDisplayMetrics().density);
    }

    /** Long verses get a smaller size than the level's base size. */
    public float getTextSize(int baseSize, String text) {
        // Checked longest first, with length counted in UTF-16 chars. At base 20, a 400-char verse
        // gets 15.0, a 250-char verse 17.0, and a 180-char verse stays at 20.
        if (text.length() > 300) return baseSize * 0.75f;
        if (text.length() > 180) return baseSize * 0.85f;
        return baseSize;
    }

    public void resetScroll(GridView grid, int durationMs) {
        // Scrolls until item 0 sits at the top with no offset, animating over durationMs.
        grid.smoothScrollToPositionFromTop(0, 0, durationMs);
    }

    public String getLastChapter(Context ctx, String bookName) {
        // Returns null when nothing was ever stored under "last" + bookName.
        return getPreferences(ctx, "").getString("last" + bookName, null);
    }

    // ---- Sharing and installed apps ----

    /** target "FB" is the quote alone (the link travels apart), "WA" and "Other" add the app link. */
    public String buildShareText(Context ctx, String target, String bookName, String chapter,
                                 String verseNumber, String verseText) {
        // For example, bookName "Psaumes", chapter "23" and verse "1" give "Psaumes 23:1".
        String reference = bookName + " " + chapter + ":" + verseNumber;
        String link = PLAY_URL + ctx.getPackageName();
        if ("FB".equals(target)) return "\"" + verseText + "\" " + reference;
        // The reference sits between asterisks, which WhatsApp shows in bold. The quote follows on
        // its own line and the link comes last.
        if ("WA".equals(target)) return "*" + reference + "*\n\"" + verseText + "\"\n" + link;
        // Any other target, null included, gets the quote, the reference and then the link on a
        // new line.
        return "\"" + verseText + "\" " + reference + "\n" + link;
    }

    public boolean isPackageInstalled(Context ctx, String packageName) {
        try {
            // Throws NameNotFoundException when the package is not installed, and that becomes
            // false.
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isWhatsAppInstalled(Context ctx) {
        return isPackageInstalled(ctx, "com.whatsapp");
    }

    public boolean isInstagramInstalled(Context ctx) {
        return isPackageInstalled(ctx, "com.instagram.android");
    }

    /** A Facebook app is present: needed to share there and for Facebook ads to fill. */
    public boolean isFacebookEnabled(Context ctx) {
        // Stops at the first installed package.
        for (String pkg : FACEBOOK_PACKAGES) {
            if (isPackageInstalled(ctx, pkg)) return true;
        }
        return false;
    }

    // ---- Mark colours ----

    /** 1..10 for SoftGray..SoftBrown, 0 for anything else (unmarked). */
    public int getColorCode(String colorName) {
        // indexOf gives -1 for an unknown or null name, which the +1 turns into 0. "SoftPink" sits
        // at index 2 and gives 3.
        return Arrays.asList(MARK_NAMES).indexOf(colorName) + 1;
    }

    public String markColorName(int markCode) {
        // The inverse of getColorCode for 1..10 only. Passing 0 or any code outside that range
        // throws ArrayIndexOutOfBoundsException, so callers must pass a marked code.
        return MARK_NAMES[markCode - 1];
    }

    public int getColorFromName(Context ctx, String colorName) {
        // Goes through the code: "SoftBlue" gives code 2 and MARK_COLORS[1]. An unknown name gives
        // index -1 and throws.
        return ContextCompat.getColor(ctx, MARK_COLORS[getColorCode(colorName) - 1]);
    }

    /** Fades the background colour; a row that has scrolled away (null) is left alone. */
    public void animateBackground(Context ctx, View view, int fromColor, int toColor, int durationMs, int delayMs) {
        if (view == null) return;
        // ofArgb interpolates each ARGB channel separately, giving an even fade rather than the
        // jumps of a plain int animation. It calls setBackgroundColor through the property name.
        ObjectAnimator animator = ObjectAnimator.ofArgb(view, "backgroundColor", fromColor, toColor);
        animator.setDuration(durationMs);
        animator.setStartDelay(delayMs);
        animator.start();
    }

    /** The row shown for a list position, or null when it is not on screen. */
    public View getRowView(int position, ListView list) {
        // getChildAt counts only the children on screen, so the first visible position is
        // subtracted: position 12 with 9 first visible is child 3. A negative or too large index
        // gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    // ---- Messages ----

    public void showMessage(Context ctx, View root, String text, String length, int kind) {
        // Only "LONG" selects the long duration. Any other value, null included, shows the bar
        // briefly.
        Snackbar.make(root, text, "LONG".equals(length) ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT).show();
    }

    public void showMessage(Context ctx, String text) {
        // An empty text shows nothing. A null text throws NullPointerException on isEmpty.
        if (!text.isEmpty()) Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    // ---- Links ----

    private void view(Context ctx, String uri) {
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity, such as
        // the application context or a service.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app on the device opens this link.
        }
    }

    /** "str" (store) and "vid" (video) are on when the remote "store" / "video" is 1. */
    public boolean isFeatureEnabled(Context ctx, String key) {
        // Any key other than "str" reads "video". A value that was never stored counts as off.
        return getPreferences(ctx, "").getInt("str".equals(key) ? "store" : "video", 0) == 1;
    }

    public void openLink(Context ctx, String key) {
        // Same mapping as isFeatureEnabled: anything but "str" opens the video link.
        view(ctx, ctx.getString("str".equals(key) ? R.string.store_link : R.string.video_link));
    }

    public void openRatingPage(Context ctx) {
        // The market: scheme opens an installed store app. With none, view swallows the failure
        // and nothing happens.
        view(ctx, "market://details?id=" + ctx.getPackageName());
    }

    public void openExternalUrl(Context ctx, String url) {
        view(ctx, url);
    }

    public void openUri(Context ctx, String link) {
        view(ctx, link);
    }

    /** Opens the chapter in the reader, scrolled to the verse (the list's header is position 0). */
    public void openVerseDetail(Context ctx, String bookName, int chapter, int bookId, int verseNumber,
                                int chapterCount, int from) {
        // ReadingActivity reads Book, Chap and BookName from these extras to build its title and
        // its loader query.
        Intent intent = new Intent(ctx, ReadingActivity.class);
        intent.putExtra("Book", bookId);
        intent.putExtra("Chap", chapter);
        intent.putExtra("ChapQuant", chapterCount);
        intent.putExtra("BookName", bookName);
        intent.putExtra("Ver", verseNumber);
        // No FLAG_ACTIVITY_NEW_TASK is added, so ctx must be an activity context here.
        ctx.startActivity(intent);
    }

    // ---- Dialogs ----

    /** "tool" (toolbar) or "dial" (caller) prompt, when the remote configuration asks for it. */
    public Dialog showDialog(final Context ctx, final Analytics analytics, final String kind) {
        boolean tool = "tool".equals(kind);
        // When the remote flag is anything but 1, no dialog is built and null is returned, so
        // callers must check for null. Any kind other than "tool" reads call_prompt.
        if (getPreferences(ctx, "").getInt(tool ? "tool_prompt" : "call_prompt", 0) != 1) return null;
        // show() builds and displays the dialog at once. The returned dialog lets the caller
        // dismiss it later.
        return new AlertDialog.Builder(ctx)
                .setMessage(tool ? R.string.prompt_tool : R.string.prompt_dial)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The event carries kind as its label, so the two prompts can be told
                        // apart in the logs.
                        analytics.logEvent(ctx, "Prompt", kind, "Yes");
                        ctx.startActivity(new Intent(ctx, PrierMarchez.class));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        analytics.logEvent(ctx, "Prompt", kind, "No");
                    }
                })
                .show();
    }

    /** Invites the user to the developer's other apps. */
    public Dialog createPromoDialog(final Analytics analytics, final Context ctx, Activity activity) {
        // A finishing activity can no longer attach a new window, so null is returned instead of a
        // dialog.
        if (activity.isFinishing()) return null;
        // The activity hosts the window, while ctx serves the logging and the link opened on
        // click.
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.promo_message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        analytics.logEvent(ctx, "Promo", "Click", "Yes");
                        // The target is a link kept in the string resources, opened through view,
                        // so a missing handler app is ignored.
                        view(ctx, ctx.getString(R.string.ymarchentPlainte));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** One exit fewer with an ad, then the app closes. */
    public void showExitReminder(int exitCount, Context ctx, AppCompatActivity activity) {
        // The caller passes the current count: 3 is stored as 2, and 0 would be stored as -1.
        getPreferences(ctx, "").edit().putInt("exits", exitCount - 1).apply();
        // A loaded AdMob interstitial wins. Otherwise InterstitialAdManager, the manager
        // configureAds loads for inters 2, gets the chance.
        if (AntipatrisSurvecurent.interstitialLoaded) {
            AdManager.INSTANCE.showInterstitialAd(ctx, activity);
        } else {
            InterstitialAdManager.INSTANCE.showAd(ctx);
        }
        // The application context keeps the preference write independent of the activity that is
        // about to finish.
        clearSession(ctx.getApplicationContext(), false);
        // Finishes this activity and every activity below it in the task that shares its affinity.
        activity.finishAffinity();
    }

    /** Called when the user leaves: resets the shared counter and, unless kept, the pending action. */
    public void clearSession(Context ctx, boolean keepExtra) {
        AntipatrisSurvecurent.counter = 0;
        // The key is written as "" rather than removed, so readers get an empty string, not their
        // own default.
        if (!keepExtra) getPreferences(ctx, "").edit().putString("ExtraData", "").apply();
    }

    public boolean shouldExitApp(Activity activity) {
        // True once finish() has been called on the activity.
        return activity.isFinishing();
    }

    // ---- Daily verse alarm ----

    public String getDefaultVerseTime() {
        // Must agree with getDefaultTime. The string has the "H:M" form that scheduleAlarm parses.
        return "8:00";
    }

    public String[] getDefaultTime() {
        // scheduleAlarm parses "00" as minute 0.
        return new String[]{"8", "00"};
    }

    private PendingIntent alarmIntent(Context ctx, int action, String receiver, int code, int flags) {
        // The action is the number as text, so 1 becomes "1", and the explicit class name routes
        // the broadcast to the receiver. Two PendingIntents match when action, component and
        // request code agree, which is how cancel and isAlarmSet find the one set earlier.
        Intent intent = new Intent(String.valueOf(action)).setClassName(ctx, "bible.louissegond." + receiver);
        // Android 12 and later require a mutability flag on every PendingIntent, and
        // FLAG_IMMUTABLE exists from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(ctx, code, intent, flags);
    }

    /**
     * Keeps time ("H:M") under prefKey and freq under "verFreq" in the default preferences, then
     * repeats the broadcast of action at the next H:M every day or week; "never" cancels it.
     */
    public void scheduleAlarm(int action, String time, Context ctx, String freq, String receiver,
                              int code, String prefKey) {
        // Written first, even for "never", so that rescheduleAlarms can restore the same setting.
        // That only works when prefKey is "verTime".
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(prefKey, time).putString("verFreq", freq).apply();
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent instead of creating a second one.
        PendingIntent pending = alarmIntent(ctx, action, receiver, code, PendingIntent.FLAG_UPDATE_CURRENT);
        if ("never".equals(freq)) {
            // Both the alarm and the PendingIntent itself are cancelled, so a later FLAG_NO_CREATE
            // lookup in isAlarmSet returns null.
            alarmManager.cancel(pending);
            pending.cancel();
            return;
        }
        // time must be "H:M" with numeric parts. Anything else throws NumberFormatException or
        // ArrayIndexOutOfBoundsException.
        String[] parts = time.split(":");
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        next.set(Calendar.MINUTE, Integer.parseInt(parts[1]));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // A time already passed, or exactly now, moves to the next day. At 9:15, "8:00" fires
        // tomorrow at 8:00; at 7:59 it fires today.
        if (!next.after(Calendar.getInstance())) next.add(Calendar.DAY_OF_MONTH, 1);
        // Any freq other than "week" repeats daily. INTERVAL_DAY is 86 400 000 ms, and a week is
        // 604 800 000 ms.
        long period = "week".equals(freq) ? 7 * AlarmManager.INTERVAL_DAY : AlarmManager.INTERVAL_DAY;
        // RTC_WAKEUP follows wall-clock time and wakes the device. Since API 19, repeating alarms
        // are inexact, so delivery can drift from H:M.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), period, pending);
    }

    /** Sets the daily-verse alarm again from the kept time and period, if one was ever set. */
    public void rescheduleAlarms(Context ctx) {
        // The system clears alarms when the device restarts, so this rebuilds the alarm from the
        // values scheduleAlarm saved.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String time = prefs.getString("verTime", null);
        if (time == null) return;
        // Frequency falls back to "day". Action 1, request code 1 and VERSE_RECEIVER must stay the
        // same as in isAlarmSet.
        scheduleAlarm(1, time, ctx, prefs.getString("verFreq", "day"), VERSE_RECEIVER, 1, "verTime");
    }

    public boolean isAlarmSet(Context ctx) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, for example after the
        // "never" branch cancelled it.
        return alarmIntent(ctx, 1, VERSE_RECEIVER, 1, PendingIntent.FLAG_NO_CREATE) != null;
    }

    /**
     * "dailyVerse" is stored as bId|bNumber|cNumber|vNumber|image|maxChapters|bName|vText; returned
     * as maxChapters, vText, bId, bName, vNumber, cNumber, bNumber, image.
     */
    public ArrayList<String> getDailyVerseData(Context ctx) {
        // A limit of 8 keeps any '|' inside the verse text in the last field. A missing value
        // splits into one empty field.
        String[] f = getPreferences(ctx, "").getString("dailyVerse", "").split("\\|", 8);
        ArrayList<String> data = new ArrayList<>();
        // Fewer than 8 fields gives an empty list, never a partial one.
        if (f.length < 8) return data;
        // For example, "5|19|23|1|2|150|Psaumes|text" gives 150, text, 5, Psaumes, 1, 23, 19, 2.
        data.addAll(Arrays.asList(f[5], f[7], f[0], f[6], f[3], f[2], f[1], f[4]));
        return data;
    }

    // ---- Verse image ----

    public int getRandomBackground(Context ctx) {
        // nextInt(4) returns 0..3, always a valid index for the two loaders below.
        return random.nextInt(BACKGROUNDS.length);
    }

    public Drawable getBackgroundDrawable(Context ctx, int index) {
        // A drawable for setting on a view, resolved against the context's theme.
        return ContextCompat.getDrawable(ctx, BACKGROUNDS[index]);
    }

    public Bitmap loadBackground(Context ctx, int index) {
        // decodeResource scales the bitmap to the screen's density, not to the size of any view.
        return BitmapFactory.decodeResource(ctx.getResources(), BACKGROUNDS[index]);
    }

    public Bitmap roundBitmap(Bitmap bitmap) {
        // ARGB_8888 keeps an alpha channel, so the corners outside the rounded rectangle stay
        // transparent.
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // The radius is an eighth of the shorter side: an 800×600 bitmap gets 75.
        float radius = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 8f;
        // The rectangle covers the whole bitmap, so the CLAMP tile mode never samples beyond its
        // edge.
        new Canvas(out).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return out;
    }

    public Bitmap captureView(View view) {
        // The view must already be laid out, because a width or height of 0 makes createBitmap
        // throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Writes the image as cacheDir/share/cacheKey.jpg; null when that fails. */
    public Uri saveShareImage(Context ctx, Bitmap bitmap, boolean fullScreen, String citation, String verseText,
                              String cacheKey, String extra, boolean overwrite) {
        File dir = new File(ctx.getCacheDir(), "share");
        File file = new File(dir, cacheKey + ".jpg");
        // All images share one directory, and the same cacheKey always writes the same file,
        // replacing the earlier image.
        dir.mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 90 of 100. JPEG has no alpha channel, so transparent pixels such as rounded
            // corners are not kept.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // The authority must match a FileProvider declared in the manifest whose paths cover
            // cache/share. Otherwise getUriForFile throws IllegalArgumentException, which is
            // caught below.
            return FileProvider.getUriForFile(ctx, "bible.louissegond.fileprovider", file);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    // ---- Ads ----

    public boolean isPremium(Context ctx) {
        // Defaults to false when no purchase was ever stored.
        return getPreferences(ctx, "").getBoolean("isPurchased", false);
    }

    public boolean canShowAds(Context ctx) {
        // Premium makes this false whatever the network state, and without a connection it is
        // false too.
        return !isPremium(ctx) && isConnected(ctx);
    }

    public void setAdPreference(Context ctx, String value) {
        getPreferences(ctx, "").edit().putString("adPreference", value).apply();
    }

    public int getNativeAdMode(Context ctx) {
        // The raw remote value, 0 when never set.
        return getPreferences(ctx, "").getInt("nat", 0);
    }

    public int getAdStrategy(Context ctx) {
        // The raw remote value under "natives", 0 when never set.
        return getPreferences(ctx, "").getInt("natives", 0);
    }

    public boolean isWebBannerEnabled(Context ctx) {
        return isConnected(ctx);
    }

    /** Turns the ad networks on, once per process. */
    public void initAds(Context ctx) {
        // The static flag makes a second call in the same process do nothing. Statics start over
        // when the process is restarted.
        if (AntipatrisSurvecurent.adsInitialized) return;
        AntipatrisSurvecurent.admobAdsEnabled = true;
        AntipatrisSurvecurent.facebookAdsEnabled = true;
        AntipatrisSurvecurent.adsInitialized = true;
    }

    /** Sets up analytics, once per process. */
    public void initTracking(Context ctx) {
        if (AntipatrisSurvecurent.trackingInitialized) return;
        Analytics.INSTANCE.initFirebase(ctx);
        Analytics.INSTANCE.initFacebook(ctx);
        // The flag is set only after both inits return, so if one throws, the next call tries
        // again.
        AntipatrisSurvecurent.trackingInitialized = true;
    }

    /** inters: 1 loads the AdMob interstitial, 2 the Facebook one, anything else nothing. */
    public void configureAds(int inters) {
        // Uses the application context, so it works without an activity. getAppContext is null
        // until the Application's onCreate has run.
        Context ctx = AntipatrisSurvecurent.getAppContext();
        if (isPremium(ctx)) return;
        if (inters == 1) {
            AdManager.INSTANCE.loadInterstitial(ctx, ctx.getString(R.string.admob_interstitial));
        } else if (inters == 2) {
            InterstitialAdManager.INSTANCE.loadAd(ctx);
        }
    }

    /** The home screen is gone: its interstitial is dropped. */
    public void stopBackgroundWork(boolean keepAds, Activity activity) {
        if (keepAds) return;
        // Clearing both the reference and the loaded flag keeps showExitReminder from choosing
        // AdMob when no ad is held.
        AdManager.INSTANCE.interstitialAd = null;
        AntipatrisSurvecurent.interstitialLoaded = false;
    }

    /** Full-width banner, 50 dp high. */
    public AdSize getAdSize(Context ctx, Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Width in dp from pixels: 1080 px at density 2.75 is 392.7, and the cast truncates it to
        // 392.
        return new AdSize((int) (metrics.widthPixels / metrics.density), 50);
    }

    public void populateNativeAdView(NativeAd ad, NativeAdView view, boolean withMedia) {
        view.setNativeAd(ad);
    }

    // ---- Network and analytics ----

    public boolean isConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network.
        NetworkInfo info = cm.getActiveNetworkInfo();
        // isConnected requires an established connection; a network still connecting does not
        // count.
        return info != null && info.isConnected();
    }

    public boolean isNetworkAllowed(Context ctx) {
        return isConnected(ctx);
    }

    /** Debug builds send nothing. */
    public boolean isAnalyticsAllowed(Context ctx) {
        return !isDebug(ctx);
    }

    // ---- Device details (push registration) ----

    private PackageInfo packageInfo(Context ctx) {
        try {
            // The app's own package is always installed, so the checked exception is rethrown
            // unchecked instead of being returned.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getAppName() {
        Context ctx = AntipatrisSurvecurent.getAppContext();
        // loadLabel gives the application label from the manifest, in the current locale.
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }

    /** The Android version. */
    public String getVersion() {
        return Build.VERSION.RELEASE;
    }

    /** SIM country, else the locale's. */
    public String getCountry(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm.getSimCountryIso();
        // The SIM country is lower case, so "fr" becomes "FR". Without a SIM it is empty, and the
        // locale's country is used as is.
        return TextUtils.isEmpty(iso) ? Locale.getDefault().getCountry() : iso.toUpperCase(Locale.ROOT);
    }

    public int getVersionCode(Context ctx) {
        return packageInfo(ctx).versionCode;
    }

    public int getInstalledVersion(Context ctx) {
        return getVersionCode(ctx);
    }

    public String getVersionName(Context ctx) {
        return packageInfo(ctx).versionName;
    }

    /** The package that installed the app ("" when unknown). */
    public String getSource(Context ctx) {
        // Null, as for an app installed outside a store, becomes "".
        String installer = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
        return installer == null ? "" : installer;
    }

    /** 1 when present: 1 Facebook, 2 Twitter, 3 Instagram, 4 WhatsApp installed; 5 a Chinese ROM. */
    public int getSocialFlag(int which, Context ctx) {
        switch (which) {
            case 1: return isPackageInstalled(ctx, "com.facebook.katana") ? 1 : 0;
            case 2: return isPackageInstalled(ctx, "com.twitter.android") ? 1 : 0;
            case 3: return isInstagramInstalled(ctx) ? 1 : 0;
            case 4: return isWhatsAppInstalled(ctx) ? 1 : 0;
            // Any which other than 1..4 reads the stored is_chinese flag, false when absent.
            default: return getPreferences(ctx, "").getBoolean("is_chinese", false) ? 1 : 0;
        }
    }

    public boolean isDebug(Context ctx) {
        // FLAG_DEBUGGABLE is set in debug builds.
        return (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean isEmulator(Context ctx) {
        // goldfish and ranchu are the stock emulator hardware names. A match on any one test is
        // enough.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("sdk") || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu");
    }

    /** A random id made on first use and kept. */
    public String getUserId(Context ctx) {
        SharedPreferences prefs = getPreferences(ctx, "");
        String id = prefs.getString("userId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes to disk later, but the in-memory preferences change at once, so a
            // second call in the same process returns the same id.
            prefs.edit().putString("userId", id).apply();
        }
        return id;
    }

    // ---- Permissions ----

    public PermissionRequest buildPermissionRequest(Context ctx, Fragment host, int requestCode, String permission) {
        // EasyPermissions shows the rationale with these button texts and style. The host fragment
        // receives the result under requestCode.
        return new PermissionRequest.Builder(host, requestCode, permission)
                .setRationale(ctx.getString(R.string.wmuschiAppartiendra))
                .setPositiveButtonText(ctx.getString(R.string.adavidCieux))
                .setNegativeButtonText(ctx.getString(R.string.qentendentEnsuite))
                .setTheme(R.style.popupRationaleStyle)
                .build();
    }

    public void requestOverlayPermission(Context ctx, Fragment host) {
        // Before API 23, drawing over other apps is granted at install, so nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        // The package: URI opens this app's own switch. The answer comes back to
        // host.onActivityResult with OVERLAY_REQUEST.
        host.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + ctx.getPackageName())), OVERLAY_REQUEST);
    }

    /** The caller feature ("state" 1) draws over other apps. */
    public boolean needsOverlayPermission(Context ctx) {
        // False before API 23, when no runtime grant exists, and false whenever "state" is not 1.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getPreferences(ctx, "").getInt("state", 0) == 1;
    }

    public boolean isXiaomiDevice() {
        // equalsIgnoreCase accepts "Xiaomi", "xiaomi" and "XIAOMI" alike.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** Set once the settings screen has opened a vendor autostart screen. */
    public boolean isChinesePermissionGranted(Context ctx) {
        // 0 until the flag is stored as 1.
        return getPreferences(ctx, "").getInt("chinesePermission", 0) == 1;
    }

    /** Xiaomi's autostart screen is one of autostartIntents, so the same flag. */
    public boolean isXiaomiPermissionGranted(Context ctx) {
        return isChinesePermissionGranted(ctx);
    }

    // ---- Toolbar service and audio ----

    public boolean isToolbarEnabled(Context ctx) {
        // Read from the default preferences, where a settings screen keeps its keys, and false
        // until set.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("pref_toolbar", false);
    }

    public void startToolbarService(Context ctx) {
        // From API 26, the started service must call startForeground within a few seconds, or the
        // system stops it with an error.
        ContextCompat.startForegroundService(ctx, new Intent(ctx, ParolesScories.class));
    }

    public void setServiceRunning(Context ctx, boolean running) {
        getPreferences(ctx, "").edit().putBoolean("toolbarRunning", running).apply();
    }

    public void setBootEnabled(Context ctx, boolean enabled) {
        getPreferences(ctx, "").edit().putBoolean("toolbarOnBoot", enabled).apply();
    }

    public boolean isMainReady(Context ctx) {
        // Reads the database-ready flag kept in memory, not a stored preference.
        return AntipatrisSurvecurent.introSeen;
    }

    public void setPlaybackSource(Context ctx, String source) {
        getPreferences(ctx, "").edit().putString("playbackSource", source).apply();
    }

    public String getPlaybackSource(Context ctx) {
        // "none" until a source has been stored.
        return getPreferences(ctx, "").getString("playbackSource", "none");
    }

    /** True while the call state differs from idleState (TelephonyManager.CALL_STATE_IDLE is 0). */
    public boolean isPhoneBusy(int idleState) {
        Context ctx = AntipatrisSurvecurent.getAppContext();
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // With idleState 0, both ringing (1) and off-hook (2) count as busy. On recent platforms
        // getCallState needs READ_PHONE_STATE, which isTelephonyActive checks.
        return tm.getCallState() != idleState;
    }

    public void restoreAudioMode(Context ctx) {
        ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
    }

    /** Call states can be read only with the phone-state permission. */
    public boolean isTelephonyActive(Context ctx) {
        // True only when READ_PHONE_STATE is currently granted to the app.
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void setCallActive(Context ctx, boolean active) {
        getPreferences(ctx, "").edit().putBoolean("callActive", active).apply();
    }

    // ---- Splash ----

    /** Reversible transport form: URL-safe Base64 of the UTF-8 bytes. */
    public String encode(String text) {
        // URL_SAFE uses - and _ in place of + and /, and NO_WRAP keeps the result on one line.
        // Padding stays, so "hi" gives "aGk=".
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** The remote-configuration request: package, version and language. */
    public String buildRequest(Context ctx) {
        Map<String, Object> request = new HashMap<>();
        request.put("package", ctx.getPackageName());
        request.put("version", getVersionCode(ctx));
        request.put("language", Locale.getDefault().toString());
        // Gives, for example, {"version":42,"language":"fr_FR",...}. A HashMap keeps no fixed key
        // order.
        return new JSONObject(request).toString();
    }

    /** A fresh online start: the ad retry limits count again from zero. */
    public void updateData(Context ctx) {
        AntipatrisSurvecurent.interstitialLoadAttempts = 0;
        AntipatrisSurvecurent.facebookErrorCount = 0;
    }

    public void setRunning(boolean running, Context ctx) {
        // Only the static flag changes, and it lasts as long as the process.
        AntipatrisSurvecurent.splashStarted = running;
    }

    /** The text mode as stored under "pazwmarcherMultitude". */
    public String getCurrentValue() {
        return AntipatrisSurvecurent.fontFamily;
    }

    public String encodeValue(String mode) {
        // Empty or null becomes "DEFAULT", the only mode applyTextMode handles.
        return TextUtils.isEmpty(mode) ? "DEFAULT" : mode;
    }

    /**
     * Back on the splash after it went to the background (its delayed launch was dropped in
     * onPause): go on to the home screen once the database is ready.
     */
    public void handleReturn(final Activity activity, final String ref) {
        // Every retry passes this check first, so a finishing splash ends the chain.
        if (activity.isFinishing()) return;
        if (!AntipatrisSurvecurent.introSeen) {
            // Retries every 1.5 s on the main thread until introSeen is set. The Runnable keeps
            // the activity referenced until then.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleReturn(activity, ref);
                }
            }, 1500);
            return;
        }
        AntipatrisSurvecurent.backgroundState = 0;
        // Ref passes the caller's value on to the home screen, and finish removes the splash from
        // the back stack.
        activity.startActivity(new Intent(activity, ExcrementsJerusalem.class).putExtra("Ref", ref));
        activity.finish();
    }

    public boolean shouldCheckReferrer(Context ctx) {
        // True until any value, even an empty one, is stored under installReferer.
        return !getPreferences(ctx, "").contains("installReferer");
    }
}
