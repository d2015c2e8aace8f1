/*
 * Foreground service that keeps a notification with six shortcut buttons and, when the toolbar
 * setting is on, tracks whether music or a phone call holds the audio. onCreate builds the toolbar
 * helpers. startForegroundNotification then posts the notification, registers the button receiver
 * and, 5 s later, runs AudioCheckTask. That task requests audio focus, and its listener drives
 * cancelScheduledCheck, clearPhoneState and checkAudioMode on the single-thread executor. The
 * playback source is kept in AppUtils as "music", "phone" or "none", and onDestroy releases the
 * receiver, callbacks, focus and executor.
 */
package bible.louissegond.demeureenfants;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import bible.louissegond.ExcrementsJerusalem;
import bible.louissegond.R;
import bible.louissegond.sauvesmaitre.DerobentAllerent;
import bible.louissegond.sauvesmaitre.LieuxTsibeon;
import bible.louissegond.sauvesmaitre.SoumisesDavid;
import bible.louissegond.sauvesmaitre.TableGouverneurs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ParolesScories extends Service {

    private final AppUtils appUtils = AppUtils.INSTANCE;
    private final Analytics analytics = Analytics.INSTANCE;
    /**
     * Set in startForegroundNotification; createNotificationChannel reads it, so the channel must
     * be created after that assignment.
     */
    public String channelId;
    private Context appContext;
    /**
     * toolbarHandler, executor and audioCheckTask are created only in onCreate when the toolbar
     * setting is on, and stay null otherwise.
     */
    private ToolbarHandler toolbarHandler;
    private Runnable handlerRunnable;
    /**
     * Filled in by AudioCheckTask; null until that task has run.
     */
    private AudioManager audioManager;
    private AudioManager.OnAudioFocusChangeListener audioFocusListener;
    private ScheduledExecutorService executor;
    /**
     * Holds the 60 s repeating retry after a permanent focus loss; the one-off 5 s check is not
     * kept here.
     */
    private Future<?> pendingTask;
    /**
     * Keeps the notification from being built twice when onStartCommand follows onCreate. It stays
     * false if startForeground throws.
     */
    private boolean foregroundStarted = false;
    private AudioCheckTask audioCheckTask;
    /**
     * Kept so a new registration and onDestroy can unregister it.
     */
    private BroadcastReceiver buttonReceiver;

    /**
     * Both checks run in order, so when music is playing and the phone is busy, the stored source
     * ends as "phone".
     */
    private void updatePlaybackState() {
        if (audioManager.isMusicActive()) {
            appUtils.setPlaybackSource(getApplicationContext(), "music");
        }
        if (appUtils.isPhoneBusy(0)) {
            appUtils.setPlaybackSource(getApplicationContext(), "phone");

        }
    }

    /**
     * Acts only when the stored source is "phone": it resets the source to "none" and has AppUtils
     * restore the audio mode.
     */
    private void clearPhoneState() {
        if (appUtils.getPlaybackSource(getApplicationContext()).equals("phone")) {
            appUtils.setPlaybackSource(getApplicationContext(), "none");
            appUtils.restoreAudioMode(appContext.getApplicationContext());
        }
    }

    /**
     * Interrupts the repeating retry if one was scheduled. Calling it again on a task that is
     * already cancelled has no effect.
     */
    private void cancelScheduledCheck() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
        }
    }

    /**
     * On top of updatePlaybackState, an audio mode of in-call or in-communication also marks the
     * source as "phone". It reads audioManager, so it must not run before AudioCheckTask has set
     * it.
     */
    private void checkAudioMode() {
        updatePlaybackState();
        int audioMode = audioManager.getMode();
        if ((audioMode == AudioManager.MODE_IN_CALL) || (audioMode == AudioManager.MODE_IN_COMMUNICATION)) {
            appUtils.setPlaybackSource(getApplicationContext(), "phone");
        }
    }

    /**
     * Runs on every start request but does its work once. It builds the channel and the
     * remote-view notification, goes foreground, marks the service running and, if the toolbar is
     * on, schedules the first audio check.
     */
    private void startForegroundNotification(Context context) {

        if (!foregroundStarted) {

            channelId = getPackageName() + ".toolbarService";

            createNotificationChannel();

            Intent notificationIntent = new Intent(context, ExcrementsJerusalem.class);

            int notificationLayoutId;
            // Lollipop and later use a different notification layout from older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationLayoutId = R.layout.peuple_pensions;
            } else {
                notificationLayoutId = R.layout.etaient_conseille;
            }

            RemoteViews notificationView = new RemoteViews(context.getPackageName(), notificationLayoutId);

            // Buttons are wired and the receiver is registered on the application context, which
            // onDestroy also uses to unregister.
            bindNotificationButtons(notificationView, getApplicationContext());

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            Notification notification = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(getResources().getString(R.string.wquastuSalomon))
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentIntent(pendingIntent)
                    .setSound(null)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)

                    .setContent(notificationView)                    // remote view
                    .build();

            notification.bigContentView = notificationView;

            try {
                // A failure is logged and foregroundStarted stays false, so the next
                // onStartCommand tries again. The running flag below is set either way.
                startForeground(9389, notification);
                foregroundStarted = true;
            } catch (Exception e) {
                analytics.logEvent(context, "Tool service", "User country", "Error: " + e.toString());
            }
            appUtils.setServiceRunning(getApplicationContext(), true);

            // Relies on toolbarHandler and audioCheckTask, which onCreate creates only under this
            // same setting.
            if (appUtils.isToolbarEnabled(context)) {
                handlerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        audioCheckTask.execute();
                    }
                };
                // The handler was built without a looper argument in onCreate, so the task starts
                // 5000 ms later on the main thread.
                toolbarHandler.postDelayed(handlerRunnable, 5000);
            }
        }
    }

    /**
     * Links the six buttons to broadcasts named "Bible", "Favorites", "Notes", "Daily", "Random"
     * and "Settings". It also registers a receiver that opens the matching screen, in place of the
     * one an earlier call registered; onDestroy unregisters it.
     */
    public void bindNotificationButtons(RemoteViews notificationView, Context context) {

        Intent bibleIntent = new Intent("Bible");
        Intent favoritesIntent = new Intent("Favorites");
        Intent notesIntent = new Intent("Notes");
        Intent dailyIntent = new Intent("Daily");
        Intent randomIntent = new Intent("Random");
        Intent settingsIntent = new Intent("Settings");

        // All six share request code 1, yet they stay separate PendingIntents because their
        // actions differ and the action is part of intent matching.
        PendingIntent bibleIntentAH = PendingIntent.getBroadcast(context, 1, bibleIntent, 0);
        PendingIntent favoritesIntentAH = PendingIntent.getBroadcast(context, 1, favoritesIntent, 0);
        PendingIntent notesIntentAH = PendingIntent.getBroadcast(context, 1, notesIntent, 0);
        PendingIntent dailyIntentAH = PendingIntent.getBroadcast(context, 1, dailyIntent, 0);
        PendingIntent randomIntentAH = PendingIntent.getBroadcast(context, 1, randomIntent, 0);
        PendingIntent settingsIntentAH = PendingIntent.getBroadcast(context, 1, settingsIntent, 0);


        IntentFilter intf = new IntentFilter();
        intf.addAction("Bible");
        intf.addAction("Favorites");
        intf.addAction("Notes");
        intf.addAction("Daily");
        intf.addAction("Random");
        intf.addAction("Settings");

        // Unregistering the previous receiver first keeps a repeat call from leaving two
        // receivers, which would open each screen twice.
        if (buttonReceiver != null) context.unregisterReceiver(buttonReceiver);
        context.registerReceiver(buttonReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String action = intent.getAction();

                if (action != null) {

                    analytics.logEvent(context, "Toolbar", "Action", action);

                    Intent dataIntent = null;
                    Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    // Closes system dialogs, such as the expanded notification shade, before the
                    // target screen opens.
                    context.sendBroadcast(closeIntent);

                    // The pressed action is also stored as "ExtraData" in the preferences named
                    // after this class.
                    appUtils.getPreferences(getApplicationContext(), ParolesScories.class.getSimpleName())
                            .edit().putString("ExtraData", action).apply();

                    // Until the main screen reports ready, every button goes to DerobentAllerent
                    // with the action as an extra, and the switch is skipped.
                    if (!appUtils.isMainReady(getApplicationContext())) {
                        dataIntent = new Intent(context.getApplicationContext(), DerobentAllerent.class);
                        dataIntent.putExtra("Action", intent.getAction());

                    } else {
                        switch (intent.getAction()) {
                            case "Bible":
                                dataIntent = new Intent(context.getApplicationContext(), ExcrementsJerusalem.class);
                                break;
                            case "Favorites":
                                dataIntent = new Intent(context.getApplicationContext(), TableGouverneurs.class);
                                break;
                            case "Notes":
                                dataIntent = new Intent(context.getApplicationContext(), SoumisesDavid.class);
                                break;
                            case "Daily":
                                // Daily and Random both open LieuxTsibeon. Only Daily adds the
                                // verse extras and sets "from" to "daily".
                                dataIntent = new Intent(context.getApplicationContext(), LieuxTsibeon.class);
                                // A non-empty list must hold at least 8 entries: entries 0, 2, 4,
                                // 5 and 7 parse as ints, 1 and 3 are text, and 6 is not read. An
                                // empty list opens the screen with no extras.
                                ArrayList<String> dailyData = appUtils.getDailyVerseData(context);
                                if (dailyData.size() > 0) {
                                    int ChapQuant = Integer.parseInt(dailyData.get(0));
                                    String v_text = dailyData.get(1);
                                    int b_id = Integer.parseInt(dailyData.get(2));
                                    String b_name = dailyData.get(3);
                                    int v_number = Integer.parseInt(dailyData.get(4));
                                    int c_number = Integer.parseInt(dailyData.get(5));
                                    int imgBg = Integer.parseInt(dailyData.get(7));

                                    dataIntent.putExtra("ChapQuant", ChapQuant);
                                    dataIntent.putExtra("v_text", v_text);
                                    dataIntent.putExtra("b_name", b_name);
                                    dataIntent.putExtra("v_number", v_number);
                                    dataIntent.putExtra("c_number", c_number);
                                    dataIntent.putExtra("b_id", b_id);
                                    dataIntent.putExtra("imgBg", imgBg);
                                    dataIntent.putExtra("from", "daily");
                                }
                                break;
                            case "Random":
                                dataIntent = new Intent(context.getApplicationContext(), LieuxTsibeon.class);
                                break;
                            case "Settings":
                                dataIntent = new Intent(context.getApplicationContext(), PrierMarchez.class);
                                break;
                            default:
                                // An unknown action leaves the intent null, so nothing is started.
                                dataIntent = null;
                        }
                    }

                    if (dataIntent != null) {
                        // NEW_TASK is needed to start an activity from a service context.
                        // CLEAR_TOP brings an existing instance forward and closes the activities
                        // above it.
                        dataIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(dataIntent);
                    }
                }
            }
        }, intf);

        // Each button gets the broadcast that the receiver above maps to a screen.
        notificationView.setOnClickPendingIntent(R.id.kdassuerusLinsense, bibleIntentAH);
        notificationView.setOnClickPendingIntent(R.id.jenfanteraAgreables, favoritesIntentAH);
        notificationView.setOnClickPendingIntent(R.id.zjerichoEnsuite, notesIntentAH);
        notificationView.setOnClickPendingIntent(R.id.wpartirentEnfants, dailyIntentAH);
        notificationView.setOnClickPendingIntent(R.id.zrepanditPays, randomIntentAH);
        notificationView.setOnClickPendingIntent(R.id.lenflammeeFaisait, settingsIntentAH);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service can only be started.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // appContext is the service itself; clearPhoneState takes the application context from it.
        appContext = this;

        // The toolbar helpers are built before startForegroundNotification, which posts to the
        // handler and runs the task.
        if (appUtils.isToolbarEnabled(this)) {
            audioCheckTask = new AudioCheckTask(this);
            executor = Executors.newSingleThreadScheduledExecutor();
            toolbarHandler = new ToolbarHandler(this);
        }

        startForegroundNotification(this);
    }

    /**
     * Releases what the service set up: audio focus if a listener was registered, the running
     * flag, a pending first check, the button receiver, the 60 s retry, and the executor, whose
     * running tasks are interrupted.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (audioManager != null) {
            if (audioFocusListener != null) {
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        }
        appUtils.setServiceRunning(getApplicationContext(), false);
        if (toolbarHandler != null && handlerRunnable != null) {
            toolbarHandler.removeCallbacks(handlerRunnable);
        }
        if (buttonReceiver != null) getApplicationContext().unregisterReceiver(buttonReceiver);
        cancelScheduledCheck();
        if (executor != null) executor.shutdownNow();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Repeated start requests reach startForegroundNotification, whose flag turns them into no-ops
     * once going foreground has succeeded. START_STICKY asks the system to recreate the service
     * after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundNotification(this);
        return START_STICKY;
    }

    /**
     * When the app's task is removed, the running and boot flags are cleared and a still-pending
     * first audio check is dropped. This method does not stop the service.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        appUtils.setServiceRunning(getApplicationContext(), false);
        appUtils.setBootEnabled(getApplicationContext(), false);
        if (toolbarHandler != null && handlerRunnable != null) {
            toolbarHandler.removeCallbacks(handlerRunnable);
        }
    }

    public void createNotificationChannel() {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelName = getPackageName() + ".service";
            // Low importance posts the channel's notifications without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);

            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Plain Handler with no message handling; it only runs the Runnable posted by
     * startForegroundNotification.
     */
    private static class ToolbarHandler extends Handler {
        public ToolbarHandler(ParolesScories parolesScories) {
            WeakReference<ParolesScories> mTarget = new WeakReference<>(parolesScories);
        }
    }

    /**
     * As an inner class, it reads and writes the service's audio fields directly, and
     * doInBackground runs off the main thread. An AsyncTask object runs only once, which is why
     * the restarts below create a new instance.
     */
    private class AudioCheckTask extends AsyncTask<Void, Void, Void> {

        AudioCheckTask(ParolesScories myParoles) {
            WeakReference<ParolesScories> mTarget = new WeakReference<>(myParoles);
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Stored in the service field so onDestroy and checkAudioMode can use it after this
            // task ends.
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            if (audioManager != null) {
                // Focus is requested only while no call is active and no music plays; otherwise
                // the task ends without a listener.
                if (!appUtils.isPhoneBusy(0) && !audioManager.isMusicActive()) {

                    audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {

                        @Override
                        public void onAudioFocusChange(int focusChange) {

                            switch (focusChange) {
                                case AudioManager.AUDIOFOCUS_GAIN:
                                    // Regaining focus ends the 60 s retry and clears a "phone"
                                    // source.
                                    cancelScheduledCheck();
                                    clearPhoneState();
                                    break;
                                // Permanent loss: give up focus, then retry every 60 s, first
                                // after 60 s, until a gain cancels it; an earlier retry stops.
                                case AudioManager.AUDIOFOCUS_LOSS:
                                    audioManager.abandonAudioFocus(audioFocusListener);
                                    cancelScheduledCheck();
                                    // Here "this" is the listener, so each retry runs
                                    // resetAudioCheck. The returned Future replaces pendingTask
                                    // for cancelScheduledCheck.
                                    pendingTask = executor.scheduleWithFixedDelay(this::resetAudioCheck, 60, 60, TimeUnit.SECONDS);
                                    break;

                                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                                    // Transient loss: re-check the audio mode once, 5000 ms later,
                                    // on the service's executor.
                                    executor.schedule(this::recheckAudioMode, 5000, TimeUnit.MILLISECONDS);
                                    break;
                                case AudioManager.AUDIOFOCUS_NONE:
                                    // With no focus, a fresh task is started, because the
                                    // cancelled one cannot be executed again.
                                    audioCheckTask.cancel(true);
                                    audioCheckTask = new AudioCheckTask(ParolesScories.this);
                                    audioCheckTask.execute();
                                    break;
                            }
                        }

                        // Runs on the executor thread 5 s after a transient loss.
                        private void recheckAudioMode() {
                            checkAudioMode();
                        }

                        // Each 60 s run refreshes the source, then starts a new task that builds a
                        // new listener and asks for focus again.
                        private void resetAudioCheck() {
                            updatePlaybackState();
                            audioCheckTask.cancel(true);
                            audioCheckTask = new AudioCheckTask(ParolesScories.this);
                            audioCheckTask.execute();
                        }
                    };

                    // On API 26+, focus is requested with voice-communication speech attributes
                    // and may be granted later. A delayed grant arrives in the listener as
                    // AUDIOFOCUS_GAIN.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Object lock = new Object();
                        AudioFocusRequest afr = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                .setAudioAttributes(new AudioAttributes.Builder()
                                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                        .build())
                                .setAcceptsDelayedFocusGain(true)
                                .setOnAudioFocusChangeListener(audioFocusListener)
                                .build();

                        int res = audioManager.requestAudioFocus(afr);
                        synchronized (lock) {
                            // Only an immediate grant ends the retry and clears the phone state; a
                            // delayed or failed request leaves that to the listener.
                            if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                                cancelScheduledCheck();
                                clearPhoneState();
                            }

                        }


                    } else {
                        // Older releases request focus on the voice-call stream through the
                        // listener-based call.
                        int rr = audioManager.requestAudioFocus(audioFocusListener,
                                AudioManager.STREAM_VOICE_CALL,
                                // Request permanent focus.
                                AudioManager.AUDIOFOCUS_GAIN);


                        if (rr == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            cancelScheduledCheck();
                            clearPhoneState();
                        }
                    }
                }
            }

            return null;
        }
    }
}
