/*
 * Builds the settings screen from a preference XML chosen by SDK level. It hides rows according to
 * stored flags and the SDK level, and reacts to preference changes by requesting runtime
 * permissions, starting or stopping the toolbar service, switching night mode and scheduling the
 * verse alarm. A TextToSpeech engine, created in onCreatePreferences and again in onResume, calls
 * back onInit, which fills the language list and then the voice list filtered by the saved
 * language. The change listener is registered in onResume and removed in onPause. The engine is
 * shut down on pause, view destruction, destroy and detach.
 */
package app.settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.MenuCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.preference.TwoStatePreference;

import bible.louissegond.AntipatrisSurvecurent;
import bible.louissegond.ExcrementsJerusalem;
import bible.louissegond.R;
import bible.louissegond.demeureenfants.Analytics;
import bible.louissegond.demeureenfants.AppUtils;
import bible.louissegond.demeureenfants.ParolesScories;
import bible.louissegond.sauvesmaitre.FlechesGauche;
import bible.louissegond.sauvesmaitre.SoumisesDavid;
import bible.louissegond.sauvesmaitre.TableGouverneurs;
import bible.louissegond.activities.SubscriptionActivity;

import dialogs.FontSizeDialog;
import pub.devrel.easypermissions.EasyPermissions;
import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

/**
 * Serves as its own listener for preference changes, time-picker results, engine start-up and
 * EasyPermissions results, so each of those flows ends in a method of this class.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        TimePickerDialog.OnTimeSetListener,
        TextToSpeech.OnInitListener, EasyPermissions.PermissionCallbacks {

    private final AppUtils appUtils = AppUtils.INSTANCE;
    private final Analytics analytics = Analytics.INSTANCE;
    /**
     * Set in onAttach, replaced by the application context in onCreatePreferences if still null,
     * and set back to null in onDetach, so callbacks after detach see a null context.
     */
    private Context context;
    /**
     * Host activity taken in onAttach; both time dialogs check that it is non-null and not
     * finishing before they are shown.
     */
    private Activity activity;
    /**
     * Default shared preferences, set in onCreatePreferences; holds the permission switch values
     * and the saved audio language.
     */
    private SharedPreferences defaultPrefs;
    private ListPreference audioLangPref;
    private ListPreference audioVoicesPref;
    /**
     * Its value "0", "1" or "2" selects the day, week or never period for the verse alarm in the
     * time paths and in onSharedPreferenceChanged.
     */
    private ListPreference dailyVersesPref;
    /**
     * Last verse time read from the "verTime" key as hour:minute text; a stored "0:00" is replaced
     * by the default time before use.
     */
    private String dailyTime;
    /**
     * Kept as a field, together with timePicker, so onDestroy can close whichever time dialog was
     * last built.
     */
    private Dialog timeDialog;
    private TimePickerDialog timePicker;
    private SwitchPreference locationPref;
    private SwitchPreference statePref;
    private SwitchPreference overlayPref;
    /**
     * Set once the font-size dialog is opened from this screen; onStop and onDestroy dismiss that
     * shared dialog only when it is true.
     */
    private boolean textSizeChanged;
    /**
     * Becomes true when any intent in autostartIntents resolves to an activity, and decides
     * whether the autostart switch is shown.
     */
    private boolean autostartEnabled = false;
    /**
     * Stored under "modType" with default 1; the value 2 checks the night-mode switch, and
     * onSharedPreferenceChanged toggles between 1 and 2.
     */
    private int nightModeType;
    /**
     * Created in onCreatePreferences and onResume, and set to null in onPause after shutdown;
     * while it is null, loadLanguages adds no entries and loadVoices hides the voice row.
     */
    private TextToSpeech tts;

    /**
     * Inclusive at both ends: with 21 and 22 as bounds, SDK 21 and 22 give true and SDK 23 gives
     * false.
     */
    private static boolean isSdkInRange(final int f_begin, final int f_end) {
        if (Build.VERSION.SDK_INT >= f_begin && Build.VERSION.SDK_INT <= f_end) {
            return true;
        }
        return false;
    }

    /**
     * True only on API 21 and 22, the two Lollipop codes.
     */
    private static boolean isAndroid5() {
        return isSdkInRange(Build.VERSION_CODES.LOLLIPOP, Build.VERSION_CODES.LOLLIPOP_MR1);
    }

    /**
     * Reads the saved verse time, then shows either a spinner dialog on API 21 to 23 or the system
     * 24-hour TimePickerDialog on other levels. The chosen time reaches scheduleAlarm from the
     * continue button or from onTimeSet. The stored text must be two numeric parts around ":", or
     * parseInt and the [1] index throw.
     */
    private void showTimePicker() {
        String amPm = "AM";
        dailyTime = PreferenceManager.getDefaultSharedPreferences(context).getString("verTime", appUtils.getDefaultVerseTime());
        // "0:00" is handled as no time at all and swapped for the default before it is split.
        if (dailyTime.equals("0:00")) {
            dailyTime = appUtils.getDefaultVerseTime();
        }
        String[] timeParts = dailyTime.split(":");
        int minute = Integer.parseInt(timeParts[1]);
        int hour = Integer.parseInt(timeParts[0]);

        // On these versions a spinner-based dialog replaces the system time picker
        if (isAndroid5() || Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            // Converts to 12-hour form for the spinners. For example, 15:05 becomes hour "03",
            // minute "05", "PM", and 12:00 hour "00", "PM". Hours 0 to 11 keep the AM label.
            if (hour >= 12) {
                hour -= 12;
                amPm = "PM";
            }

            String hourTxt;
            // Pads to two digits so the text equals an entry of the hours list; for example, hour
            // 3 becomes "03", found at position 3.
            if (hour < 10) {
                hourTxt = "0" + hour;
            } else {
                hourTxt = String.valueOf(hour);
            }

            String minuteTxt;
            // Same padding for minutes: 5 becomes "05", which sits at position 5 of the minutes
            // list.
            if (minute < 10) {
                minuteTxt = "0" + minute;
            } else {
                minuteTxt = String.valueOf(minute);
            }

            // Thirteen entries, "00" to "12"; the preselection above only ever picks "00" to "11",
            // and the continue handler maps "12" to 0 or 12.
            ArrayList<String> hours = new ArrayList<>();
            for (int i_1 = 0; i_1 <= 12; i_1++) {
                String ii = Integer.toString(i_1);
                if (i_1 < 10) {
                    ii = "0" + ii;
                }
                hours.add(ii);
            }
            ArrayAdapter<String> hoursAdapter =
                    new ArrayAdapter<>(context, R.layout.benjamin_trouves, hours);

            // Sixty entries, "00" to "59", so each minute's position equals its value.
            ArrayList<String> minutes = new ArrayList<>();
            for (int i_1 = 0; i_1 <= 59; i_1++) {
                String ii = Integer.toString(i_1);
                if (i_1 < 10) {
                    ii = "0" + ii;
                }
                minutes.add(ii);
            }
            ArrayAdapter<String> minutesAdapter =
                    new ArrayAdapter<>(context, R.layout.benjamin_trouves, minutes);

            // Two entries whose text is compared with "PM" on continue, so the labels must stay
            // exactly "AM" and "PM".
            ArrayList<String> amPmList = new ArrayList<>();
            amPmList.add("AM");
            amPmList.add("PM");
            ArrayAdapter<String> amPmAdapter =
                    new ArrayAdapter<>(context, R.layout.benjamin_trouves, amPmList);

            timeDialog = new Dialog(context, R.style.popupRationaleStyle);
            timeDialog.setCancelable(true);

            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with a null parent, so the root's own layout params are not applied; the
            // window size is set after setContentView instead.
            LinearLayout rationaleLayout =
                    (LinearLayout) inflater.inflate(R.layout.culpabilite_crainte, null);

            final Spinner hourSpinner = rationaleLayout.findViewById(R.id.mmalheureuxSainte);
            hourSpinner.setAdapter(hoursAdapter);

            final Spinner minuteSpinner = rationaleLayout.findViewById(R.id.ccuisaitDargent);
            minuteSpinner.setAdapter(minutesAdapter);

            final Spinner amPmSpinner = rationaleLayout.findViewById(R.id.jmultipliasAudevant);
            amPmSpinner.setAdapter(amPmAdapter);

            // Preselects the saved time; the zero-padded texts match list entries exactly, so each
            // getPosition finds its item.
            hourSpinner.setSelection(hoursAdapter.getPosition(hourTxt));
            minuteSpinner.setSelection(minutesAdapter.getPosition(minuteTxt));
            amPmSpinner.setSelection(amPmAdapter.getPosition(amPm));

            Button skipButton = rationaleLayout.findViewById(R.id.ainiquitesMontagne);
            // Closes the dialog without scheduling anything, so the stored time stays unchanged.
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    timeDialog.dismiss();
                }
            });

            Button continueButton = rationaleLayout.findViewById(R.id.vdefautEnfants);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Turns the 12-hour choice back into 24-hour form. For example, "03" with "PM"
                    // gives 15, and "12" counts as "00": 0 with "AM", 12 with "PM". Only "0" (day)
                    // and "1" (week) schedule an alarm here; any other value just closes the dialog.
                    int hour = Integer.parseInt(hourSpinner.getSelectedItem().toString()) % 12;
                    if (amPmSpinner.getSelectedItem().toString().equals("PM")) {
                        hour += 12;
                    }
                    // The frequency is read at click time. The minute is sent zero-padded, for
                    // example "15:05", while onTimeSet sends the bare int, for example "15:5".
                    if (dailyVersesPref.getValue().equals("0")) {
                        appUtils.scheduleAlarm(1, hour + ":" + minuteSpinner.getSelectedItem().toString(), context, "day", "largentdonneront.PoteauxLeternel", 1, "verTime");
                    } else if (dailyVersesPref.getValue().equals("1")) {
                        appUtils.scheduleAlarm(1, hour + ":" + minuteSpinner.getSelectedItem().toString(), context, "week", "largentdonneront.PoteauxLeternel", 1, "verTime");
                    }
                    timeDialog.dismiss();
                }
            });
            timeDialog.setContentView(rationaleLayout);
            // Checks for a null window before widening the dialog to full width with content
            // height.
            if (timeDialog.getWindow() != null) {
                timeDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Skips showing when the activity is gone or finishing, so no dialog is attached to a
            // closing window.
            if (activity != null && !activity.isFinishing()) {
                timeDialog.show();
            }
        } else {
            // Theme 0 uses the default dialog theme and the final true selects the 24-hour view;
            // the result returns through onTimeSet on this fragment.
            timePicker = new TimePickerDialog(getActivity(), 0, this, hour, minute, true);
            if (activity != null && !activity.isFinishing()) {
                timePicker.show();
            }
        }
    }

    /**
     * Asks the engine about every JVM locale and keeps those for which isLanguageAvailable returns
     * exactly LANG_AVAILABLE; the country-level codes are not kept. Keys are Locale.toString
     * values such as "fr_FR", and labels are display names with the first letter upper-cased.
     * After sorting by label, the lists replace the preference entries and enable the row only
     * when at least one language was found.
     */
    private void loadLanguages() {
        List<VoiceEntry> labels = new ArrayList<>();
        Locale[] available = Locale.getAvailableLocales();
        for (Locale loc : available) {
            try {
                if ((tts != null) &&
                        (tts.isLanguageAvailable(loc) == TextToSpeech.LANG_AVAILABLE)) {
                    String label = loc.getDisplayName();
                    labels.add(new VoiceEntry(String.valueOf(loc), label.substring(0, 1).toUpperCase() + label.substring(1)));
                }
            } catch (MissingResourceException ignored) {
            }
        }
        Collections.sort(labels, VoiceEntry.BY_LABEL);
        CharSequence[] entries = new CharSequence[labels.size()];
        CharSequence[] entryValues = new CharSequence[labels.size()];
        for (int i = 0; i < entries.length; ++i) {
            entries[i] = labels.get(i).label;
            entryValues[i] = labels.get(i).key;
        }
        if (entries.length > 0) {
            audioLangPref.setEntries(entries);
            audioLangPref.setEntryValues(entryValues);
            audioLangPref.setEnabled(true);
        }
        // Sets the resource default only when nothing is saved yet; a saved language is kept even
        // if it is missing from the new list.
        String prefLang = defaultPrefs.getString("pref_audio_lang", null);
        if (prefLang == null) {
            audioLangPref.setValue(getString(R.string.pfidelePenetre));
        }
    }

    /**
     * On API 21+, with an engine present, collects the voices whose locale text starts with the
     * language part of the saved audio language. For example, "fr_FR" trims to "fr" and matches
     * both "fr_FR" and "fr_CA" voices. Each key packs name, locale, quality, latency, network flag
     * and features separated by ";". Each label is the voice name, rewritten below for display.
     */
    private void loadVoices() {
        if ((tts != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            List<VoiceEntry> labels = new ArrayList<>();
            try {
                Set<Voice> voices = tts.getVoices();
                if (voices != null) {
                    for (Voice voice : voices) {
                        // Read again for each voice, with the same result on every pass.
                        String prefLang =
                                PreferenceManager.getDefaultSharedPreferences(context).getString("pref_audio_lang", getString(R.string.pfidelePenetre));
                        if (prefLang.contains("_")) {
                            prefLang = prefLang.split("_")[0];
                        }
                        if ((voice.getLocale().toString().startsWith(prefLang))) {
                            String variant = voice.getName() + ";"
                                    + voice.getLocale() + ";"
                                    + voice.getQuality() + ";"
                                    + voice.getLatency() + ";"
                                    + voice.isNetworkConnectionRequired() + ";"
                                    + voice.getFeatures();
                            labels.add(new VoiceEntry(variant, voice.getName()));
                        }
                    }
                } else {
                    // A null voice set opens the engine's install-data screen; the entries are
                    // then left as they were because the collected list is empty.
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                }
            } catch (Exception ignored) {
            }

            Collections.sort(labels, VoiceEntry.BY_LABEL);
            CharSequence[] entries = new CharSequence[labels.size()];
            CharSequence[] entryValues = new CharSequence[labels.size()];
            for (int i = 0; i < entries.length; ++i) {
                String l = labels.get(i).label;
                // A name such as "en-us#female_1-local" becomes "en_US (" plus formatVariant of
                // "female 1 local" plus ")". Each of the three rewrites works on the result of the
                // one before.
                if (l.contains("#")) {
                    String[] s = l.split("#");
                    String country = s[1].replace("_", " ").replace("-", " ");
                    String[] lang = s[0].split("-");
                    l = lang[0] + "_" + lang[1].toUpperCase() + " (" + appUtils.formatVariant(country) + ")";
                }
                // A name such as "fr-fr-x-abc-local" becomes "fr_FR (" plus formatVariant of "abc
                // local" plus ")".
                if (l.contains("-x-")) {
                    String[] s = l.split("-x-");
                    String[] lang = s[0].split("-");
                    String country = s[1].replace("-", " ");
                    l = lang[0] + "_" + lang[1].toUpperCase() + " (" + appUtils.formatVariant(country) + ")";
                }
                // A label still holding "-" is split again: "en-US" gives "en (" plus
                // formatVariant of "US" plus ")", and "de-de-standard" gives "de_de (" plus
                // formatVariant of "standard" plus ")". Other part counts leave the label as it
                // is.
                if (l.contains("-")) {
                    String[] lang = l.split("-");
                    if (lang.length == 2) {
                        l = lang[0] + " (" + appUtils.formatVariant(lang[1]) + ")";
                    } else if (lang.length == 3) {
                        l = lang[0] + "_" + lang[1] + " (" + appUtils.formatVariant(lang[2]) + ")";
                    }
                }
                entries[i] = l;
                entryValues[i] = labels.get(i).key;
            }
            // The row is enabled only when voices were found; with an empty list the earlier
            // entries and enabled state stay.
            if (entries.length > 0) {
                audioVoicesPref.setEntries(entries);
                audioVoicesPref.setEntryValues(entryValues);
                audioVoicesPref.setEnabled(true);
            }
        } else {
            audioVoicesPref.setVisible(false);
        }
    }

    /**
     * Stops speech and releases the engine, but leaves the field set; onPause clears tts itself
     * after calling this.
     */
    private void stopSpeech(TextToSpeech textToSpeech) {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
    }

    /**
     * Hides the store and video items unless their "str" and "vid" features are enabled, and
     * always hides the settings item on this screen.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        inflater.inflate(R.menu.quisrael_saints, menu);
        MenuItem mi;
        mi = menu.findItem(R.id.menu_settings);
        MenuItem quisrael = menu.findItem(R.id.menu_store);
        MenuItem video = menu.findItem(R.id.menu_video);
        if (!appUtils.isFeatureEnabled(context, "str")) {
            quisrael.setVisible(false);
        }
        if (!appUtils.isFeatureEnabled(context, "vid")) {
            video.setVisible(false);
        }
        mi.setVisible(false);
    }

    /**
     * Releases the engine and closes any time dialog this fragment built. The shared font dialog
     * is dismissed only when this screen opened it.
     */
    @Override
    public void onDestroy() {
        stopSpeech(tts);
        if (textSizeChanged) {
            FontSizeDialog.INSTANCE.dismiss();
        }
        if (timeDialog != null) {
            timeDialog.dismiss();
            timeDialog.cancel();
        }
        if (timePicker != null) {
            timePicker.dismiss();
            timePicker.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        stopSpeech(tts);
        super.onDestroyView();
    }

    /**
     * Shuts the engine down and drops the context, so later callbacks find context null.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        context = null;
    }

    /**
     * Each known item logs a "Conf menu" click, opens its screen or link and returns true to
     * consume the event; unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        int id = item.getItemId();
        if (id == R.id.menu_fav) {
            analytics.logEvent(context, "Conf menu", "Click", "Favorites");
            i = new Intent(activity, TableGouverneurs.class);
            activity.startActivity(i);
            return true;
        } else if (id == R.id.menu_notes) {
            analytics.logEvent(context, "Conf menu", "Click", "Notes");
            i = new Intent(activity, SoumisesDavid.class);
            activity.startActivity(i);
            return true;
        } else if (id == R.id.menu_high) {
            analytics.logEvent(context, "Conf menu", "Click", "High");
            i = new Intent(activity, FlechesGauche.class);
            activity.startActivity(i);
            return true;
        } else if (id == R.id.menu_feedback) {
            analytics.logEvent(context, "Conf menu", "Click", "Feedback");
            // Recipient and subject come from string resources, and the subject ends with the
            // package name; the "message/rfc822" type targets mail apps in the chooser.
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.jdepheseAvaient)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.bouvrageLeternel) + ": " + context.getPackageName());
            emailIntent.setType("message/rfc822");
            String title = getResources().getString(R.string.qpresentsMaison);
            Intent chooser = Intent.createChooser(emailIntent, title);
            startActivity(chooser);
            return true;
        } else if (id == R.id.menu_store) {
            analytics.logEvent(context, "Conf menu", "Click", "Store");
            appUtils.openLink(context, "str");
            return true;
        } else if (id == R.id.menu_video) {
            analytics.logEvent(context, "Conf menu", "Click", "Video");
            appUtils.openLink(context, "vid");
            return true;
        } else if (id == R.id.menu_ads) {
            analytics.logEvent(context, "Conf menu", "Click", "Remove ads");
            String a = "";
            String b = "";
            if (context.getResources().getString(R.string.xdevasteAccuserai).equals(a) || context.getResources().getString(R.string.pdominerNations).equals(b)) {
                return true;
            }
            i = new Intent(activity, SubscriptionActivity.class);
            activity.startActivity(i);
            return true;
        } else if (id == R.id.menu_home) {
            analytics.logEvent(context, "Conf menu", "Click", "Home");
            i = new Intent(activity, ExcrementsJerusalem.class);
            activity.startActivity(i);
            return true;
        } else if (id == android.R.id.home) {
            activity.onBackPressed();
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Removing the listener here means edits made while paused are not handled; the engine is also
     * released and set to null so onResume builds a new one.
     */
    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        stopSpeech(tts);
        tts = null;
    }

    /**
     * Registers on the preference manager's SharedPreferences, the same object onPause unregisters
     * from.
     */
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // The engine shut down on pause is made again; onInit fills the lists anew.
        if (tts == null) tts = new TextToSpeech(AntipatrisSurvecurent.getAppContext(), this, "com.google.android.tts");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (textSizeChanged) {
            FontSizeDialog.INSTANCE.dismiss();
        }
    }

    /**
     * Request code 35 is the phone-state request and 25 the coarse-location request, matching the
     * codes passed in onSharedPreferenceChanged. A denial turns off both the stored value and the
     * visible switch. The denial toast shows for every code.
     */
    @Override
    public void onPermissionsDenied(int i, @NonNull List<String> list) {
        if (i == 35) {
            analytics.logEvent(context, "Permission", "State", "Denied");
            defaultPrefs.edit().putBoolean("pref_perm_state", false).apply();
            statePref.setChecked(false);
        } else if (i == 25) {
            analytics.logEvent(context, "Permission", "Location", "Denied");
            defaultPrefs.edit().putBoolean("pref_perm_location", false).apply();
            locationPref.setChecked(false);
        }
        Toast.makeText(context, String.valueOf(getResources().getText(R.string.dkehathitesDassignation)), Toast.LENGTH_LONG).show();
    }

    /**
     * Loads pref_low below API 21 and pref otherwise, then hides rows from stored flags. "toolbar"
     * 0 hides the toolbar row, "state" 0 hides the caller and overlay rows, and "find" 0 hides
     * location on API 23+. Below API 23 the whole permissions category is hidden. It then starts
     * the engine and wires the time, subscribe and text-size rows.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String preferenceRootKey) {
        int xmlResource = R.xml.pref_low;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            xmlResource = R.xml.pref;
        }
        setHasOptionsMenu(true);
        addPreferencesFromResource(xmlResource);
        if (context == null) {
            context = AntipatrisSurvecurent.getAppContext();
        }
        if (getActivity() != null) {
            appUtils.applyWindowStyle(context, getActivity().getWindow());
        }
        // Per-class preferences, named after the simple class name, hold the layout flags; their
        // defaults are string resources that must parse as integers.
        SharedPreferences settings = appUtils.getPreferences(context, this.getClass().getSimpleName());
        nightModeType = settings.getInt("modType", 1);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        int fontSize = settings.getInt("fontSize", 0);
        int state = settings.getInt("state", Integer.parseInt(context.getString(R.string.oprenantMalheur)));
        int find = settings.getInt("find", Integer.parseInt(context.getString(R.string.aentreAnimaux)));
        locationPref = (SwitchPreference) findPreference("pref_perm_location");
        statePref = (SwitchPreference) findPreference("pref_perm_state");
        overlayPref = (SwitchPreference) findPreference("pref_perm_overlay");
        SwitchPreference autostartPref = (SwitchPreference) findPreference("pref_perm_autostart");


        dailyVersesPref = (ListPreference) findPreference("pref_daily_verses");
        audioLangPref = (ListPreference) findPreference("pref_audio_lang");
        audioVoicesPref = (ListPreference) findPreference("pref_audio_voices");

        // Builds the scale as text: fontSize 2 gives "1.2f", parsed to 1.2, and 0 gives 1.0; 10
        // gives "1.10f", which also parses to 1.1.
        String s = "1." + fontSize + "f";
        appUtils.applyFontScale(context, getResources().getConfiguration(), Float.parseFloat(s));

        // The phone-state row starts hidden on every SDK level; only a change to "pref_caller"
        // shows it again.
        if (statePref != null) {
            statePref.setVisible(false);
        }

        Preference toolbarPref;
        Preference callerPref;
        TwoStatePreference nightModePref;
        // The chosen XML uses switches on API 21+ and checkboxes below it, so each cast must match
        // that level; both branches apply the same hiding rules.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbarPref = (SwitchPreference) findPreference("pref_toolbar");
            callerPref = (SwitchPreference) findPreference("pref_caller");
            nightModePref = (SwitchPreference) findPreference("pref_night_mode");
            if ((toolbarPref != null) &&
                    settings.getInt("toolbar", Integer.parseInt(context.getString(R.string.ymagnifiquemePourquoi))) == 0) {
                toolbarPref.setVisible(false);
            }
            if ((state == 0)) {
                if (callerPref != null) {
                    callerPref.setVisible(false);
                }
                if (overlayPref != null) {
                    overlayPref.setVisible(false);
                }
            }
            // Restores the switch from the stored mode, where 2 means night is on.
            if ((nightModeType == 2) && (nightModePref != null)) {
                nightModePref.setChecked(true);
            }
        } else {
            toolbarPref = (CheckBoxPreference) findPreference("pref_toolbar");
            callerPref = (CheckBoxPreference) findPreference("pref_caller");
            nightModePref = (CheckBoxPreference) findPreference("pref_night_mode");
            if ((toolbarPref != null) &&
                    settings.getInt("toolbar", Integer.parseInt(context.getString(R.string.ymagnifiquemePourquoi))) == 0) {
                toolbarPref.setVisible(false);
            }
            if ((state == 0)) {
                if (callerPref != null) {
                    callerPref.setVisible(false);
                }
                if (statePref != null) {
                    statePref.setVisible(false);
                }
                if (overlayPref != null) {
                    overlayPref.setVisible(false);
                }
            }
            if ((nightModeType == 2) && (nightModePref != null)) {
                nightModePref.setChecked(true);
            }
        }

        // Runtime permissions start at API 23; below that every permission row and the category
        // holding them are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (find == 0) {
                locationPref.setVisible(false);
            }
        } else {
            if (locationPref != null) {
                locationPref.setVisible(false);
            }
            if (statePref != null) {
                statePref.setVisible(false);
            }
            if (overlayPref != null) {
                overlayPref.setVisible(false);
            }
            if (autostartPref != null) {
                autostartPref.setVisible(false);
            }
            PreferenceCategory permPredCat = (PreferenceCategory) findPreference("pref_permissions");
            if (permPredCat != null) {
                permPredCat.setVisible(false);
            }
        }

        // The autostart row is shown only if at least one intent in autostartIntents resolves on
        // this device.
        for (Intent intent : appUtils.autostartIntents) {
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                autostartEnabled = true;
                break;
            }
        }

        if (autostartPref != null) {
            autostartPref.setVisible(autostartEnabled);
        }

        // Binds the engine to the application context with the named engine package; onInit fires
        // later, so the audio lists stay empty until it does.
        tts = new TextToSpeech(AntipatrisSurvecurent.getAppContext(), this, "com.google.android.tts");
        analytics.logScreen(activity, "Settings");
        // Registers on the androidx default preferences as well; onResume also registers on the
        // preference manager's preferences.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);
        Preference buttonDate = findPreference("btnDateFilter");
        if (buttonDate != null) {
            buttonDate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    showTimePicker();
                    // Returns false so default click handling still runs after the picker is
                    // shown.
                    return false;
                }
            });
        }
        Preference buttonSubscribe = findPreference("pref_subscribe");
        if (buttonSubscribe != null) {
            buttonSubscribe.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @TargetApi(11)
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    analytics.logEvent(context, "Preferences", "Button", "Subscribe");
                    Intent i = new Intent(activity, SubscriptionActivity.class);
                    startActivity(i);
                    return true;
                }
            });
        }
        Preference buttonTextSize = findPreference("pref_text_size");
        if (buttonTextSize != null) {
            buttonTextSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @TargetApi(11)
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    FontSizeDialog mFontSizeDialog = FontSizeDialog.INSTANCE;
                    // Marks the shared font dialog as opened here, so onStop and onDestroy will
                    // dismiss it.
                    mFontSizeDialog.show(context, 1, 1, 1, 1, "", 7);
                    textSizeChanged = true;
                    return true;
                }
            });
        }
        // Hides the category only when all four rows exist and are hidden; if any of them is
        // missing from the XML, the category stays.
        if (((statePref != null) && (!statePref.isVisible())) &&
                ((autostartPref != null) && (!autostartPref.isVisible())) &&
                ((locationPref != null) && (!locationPref.isVisible())) &&
                ((overlayPref != null) && (!overlayPref.isVisible()))) {
            PreferenceCategory permPredCat = (PreferenceCategory) findPreference("pref_permissions");
            if (permPredCat != null) {
                permPredCat.setVisible(false);
            }
        }
    }

    /**
     * Only logs the grant; the switch keeps the state the user set.
     */
    @Override
    public void onPermissionsGranted(int i, @NonNull List<String> list) {
        if (i == 35) {
            analytics.logEvent(context, "Permission", "State", "Granted");
        } else if (i == 25) {
            analytics.logEvent(context, "Permission", "Location", "Granted");
        }
    }

    /**
     * Runs whatever the status. Languages load first because loadLanguages may store the default
     * language, which loadVoices then reads to filter voices.
     */
    @Override
    public void onInit(int status) {
        loadLanguages();
        loadVoices();
    }

    /**
     * Passes the system result to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied on this fragment.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Each block handles one key. Turning a permission switch on requests the permission only when
     * it is missing, using codes 25 for location and 35 for phone state. Turning location or phone
     * state off shows a toast instead.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
        SharedPreferences settings = appUtils.getPreferences(AntipatrisSurvecurent.getAppContext(), this.getClass().getSimpleName());
        if (key.equals("pref_perm_location")) {
            boolean pref_perm_location = sharedPreferences.getBoolean("pref_perm_location", true);
            if (pref_perm_location) {
                if (!EasyPermissions.hasPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    EasyPermissions.requestPermissions(appUtils.buildPermissionRequest(context, this, 25, Manifest.permission.ACCESS_COARSE_LOCATION));
                }
            } else {
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.xvalleeNavoir)), Toast.LENGTH_LONG).show();
            }
        }
        if (key.equals("pref_perm_state")) {
            boolean pref_perm_state = sharedPreferences.getBoolean("pref_perm_state", true);
            if (pref_perm_state) {
                if (!EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                    EasyPermissions.requestPermissions(appUtils.buildPermissionRequest(context, this, 35, Manifest.permission.READ_PHONE_STATE));
                }
            } else {
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.xvalleeNavoir)), Toast.LENGTH_LONG).show();
            }
        }
        // Only the on value acts here; the result comes back through onActivityResult, which turns
        // the switch off if overlays are still not allowed.
        if (key.equals("pref_perm_overlay")) {
            boolean pref_perm_overlay = sharedPreferences.getBoolean("pref_perm_overlay", true);
            if (pref_perm_overlay) {
                appUtils.requestOverlayPermission(context, this);
            }
        }
        // Opens the first resolvable autostart screen whichever way the switch moved and stores
        // "chinesePermission" 1; nothing happens if no intent resolves.
        if (key.equals("pref_perm_autostart")) {
            for (Intent intent : appUtils.autostartIntents) {
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                    settings.edit().putInt("chinesePermission", 1).apply();
                    break;
                }
            }
        }
        if (key.equals("pref_toolbar")) {
            // Reads the toolbar state from appUtils, not from the changed value. Off stops the
            // service and stores mode 2; on stores mode 1 before starting the service.
            boolean pref_toolbar = appUtils.isToolbarEnabled(context);
            if (!pref_toolbar) {
                context.stopService(new Intent(context, ParolesScories.class));
                settings.edit().putInt("toolbar_mode", 2).apply();
            } else {
                settings.edit().putInt("toolbar_mode", 1).apply();
                appUtils.startToolbarService(context);
            }
            analytics.logEvent(context, "Preferences", "Toolbar", String.valueOf(pref_toolbar));
        }
        if (key.equals("pref_caller")) {
            // Shows or hides the phone-state and overlay rows together with the caller switch,
            // with true as the default when the key is absent.
            boolean pref_caller = sharedPreferences.getBoolean("pref_caller", true);
            if (statePref != null) {
                statePref.setVisible(pref_caller);
            }
            if (overlayPref != null) {
                overlayPref.setVisible(pref_caller);
            }
        }
        if (key.equals("pref_night_mode")) {
            analytics.logEvent(AntipatrisSurvecurent.getAppContext(), "Preferences", "Action", "NightMode");
            // Toggles the stored mode rather than reading the switch: 1 becomes 2 with night on,
            // and 2 or any other value becomes 1 with night off.
            if (nightModeType == 2 || nightModeType != 1) {
                nightModeType = 1;
                settings.edit().putInt("modType", nightModeType).apply();
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                nightModeType = 2;
                settings.edit().putInt("modType", nightModeType).apply();
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        }
        if (key.equals("pref_audio_voices")) {
            // Writes the list's current value back under the same key, only on API 21+ and when
            // the row exists.
            if ((audioVoicesPref != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                final SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("pref_audio_voices", audioVoicesPref.getValue());
                editor.apply();
            }
        }
        if (key.equals("pref_audio_lang")) {
            // A new language filters the voice list again; the saved voice is not reset here.
            loadVoices();
        }
        if (key.equals("pref_daily_verses")) {
            // Reschedules with the saved time on every frequency change, and "2" passes "never" to
            // scheduleAlarm. The minute goes out unpadded, so 7:05 becomes "7:5".
            if (dailyVersesPref != null) {
                dailyTime = sharedPreferences.getString("verTime", appUtils.getDefaultVerseTime());
                if (dailyTime.equals("0:00")) {
                    dailyTime = appUtils.getDefaultVerseTime();
                }
                String[] timeParts = dailyTime.split(":");
                int minute = Integer.parseInt(timeParts[1]);
                int hour = Integer.parseInt(timeParts[0]);
                switch (dailyVersesPref.getValue()) {
                    case "0":
                        appUtils.scheduleAlarm(1, hour + ":" + minute, context, "day", "largentdonneront.PoteauxLeternel", 1, "verTime");
                        analytics.logEvent(context, "Alarm", "Set", "day");
                        break;
                    case "1":
                        appUtils.scheduleAlarm(1, hour + ":" + minute, context, "week", "largentdonneront.PoteauxLeternel", 1, "verTime");
                        analytics.logEvent(context, "Alarm", "Set", "week");
                        break;
                    case "2":
                        analytics.logEvent(context, "Alarm", "Set", "never");
                        appUtils.scheduleAlarm(1, hour + ":" + minute, context, "never", "largentdonneront.PoteauxLeternel", 1, "verTime");
                        break;
                }
            }
        }
    }

    /**
     * Takes the 24-hour values from the system picker; when the frequency is "2", nothing is
     * scheduled for the chosen time.
     */
    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        if (dailyVersesPref.getValue().equals("0")) {
            appUtils.scheduleAlarm(1, hour + ":" + minute, context, "day", "largentdonneront.PoteauxLeternel", 1, "verTime");
        } else if (dailyVersesPref.getValue().equals("1")) {
            appUtils.scheduleAlarm(1, hour + ":" + minute, context, "week", "largentdonneront.PoteauxLeternel", 1, "verTime");
        }
    }

    /**
     * Runs for every request code: on API 23+, if overlay drawing is still not allowed, the stored
     * value and the switch are turned off and the denial toast is shown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context.getApplicationContext())) {
                defaultPrefs.edit().putBoolean("pref_perm_overlay", false).apply();
                overlayPref.setChecked(false);
                Toast.makeText(context, String.valueOf(getResources().getText(R.string.dkehathitesDassignation)), Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps the context and, after super returns, the host activity for later callbacks and
     * dialogs.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = getActivity();
    }

    /**
     * Pairs the stored value (key) with the text shown in a list; lists are sorted with BY_LABEL.
     */
    static class VoiceEntry implements Comparable<VoiceEntry> {
        public static Comparator<VoiceEntry> BY_LABEL =
                new Comparator<VoiceEntry>() {
                    @Override
                    public int compare(VoiceEntry first, VoiceEntry second) {
                        // Upper-casing and then comparing without case yields a case-blind order,
                        // so "allemand" sorts before "Anglais".
                        String aLabel = first.getLabel().toUpperCase();
                        String bLabel = second.getLabel().toUpperCase();
                        return (aLabel.compareToIgnoreCase(bLabel));
                    }
                };

        private final String key;
        private final String label;

        VoiceEntry(String key, String label) {
            this.key = key;
            this.label = label;
        }

        public String getLabel() {
            return (label);
        }

        public int compareTo(VoiceEntry voiceEntry) {
            return 0;
        }
    }
}
