/*
 * Feeds push data maps to RendaientReveille.onMessageReceived as Firebase would, and checks the
 * results. These are the notification it posts under id 913323, the activities it starts, and the
 * daily-verse alarm it sets. receive() builds the map from key/value pairs, posted() reads that
 * notification, and hour() reads an alarm's trigger hour. The last test registers the device token
 * and reads it back from a local endpoint until the posted entry appears.
 */
package bible.louissegond;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import bible.louissegond.leursfait.NotificationHelper;
import bible.louissegond.leursfait.RendaientReveille;
import bible.louissegond.sauvesmaitre.DerobentAllerent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Push messages as Firebase hands them to RendaientReveille, and the registration of the token. */
public class PushTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service is created once per test instance and receives every message of that test.
     */
    private final RendaientReveille service = Robolectric.buildService(RendaientReveille.class).create().get();

    private void receive(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments pair up as key, value; an odd count would overrun the array.
        for (int i = 0; i < keyValues.length; i += 2) data.put(keyValues[i], keyValues[i + 1]);
        service.onMessageReceived(new RemoteMessage(data));
    }

    private Notification posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(913323);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private static int hour(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        return at.get(Calendar.HOUR_OF_DAY);
    }

    @Test
    public void pushMessages() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the image URL.
        HttpServer images = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The path is relative to the test's working directory and serves one of the app's own
        // drawables as the big image.
        byte[] png = Files.readAllBytes(Paths.get("../src/main/res/drawable/verse_bg_0.png"));
        images.createContext("/a.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        images.start();
        try {
            receive("Title", "Nouveau", "Description", "Un <b>verset</b>", "Link", "",
                    "BigImg", "http://localhost:" + images.getAddress().getPort() + "/a.png");
            // The notification is posted only after the image is fetched, so the test polls up to
            // 100 times with run(100).
            for (int i = 0; i < 100 && posted() == null; i++) run(100);
        } finally {
            // Stopping in finally shuts the server down even if receiving throws.
            images.stop(0);
        }
        Notification n = posted();
        assertNotNull(n);
        assertEquals("Nouveau", n.extras.getString(Notification.EXTRA_TITLE));
        // A loaded BigImg gives a big-picture notification; without one, pushNotificationFields
        // sees big-text.
        assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // With an empty Link, tapping the notification opens the DerobentAllerent splash.
        assertEquals(DerobentAllerent.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void pushCommandsActWithoutNotification() {
        // WEB and URI start an activity with the Link as its data and post no notification, as
        // checked at the end.
        receive("Title", "WEB", "Description", "x", "Link", "https://example.org/web");
        assertEquals("https://example.org/web", shadowOf(app).getNextStartedActivity().getDataString());
        receive("Title", "URI", "Description", "x", "Link", "market://details?id=x");
        assertEquals("market://details?id=x", shadowOf(app).getNextStartedActivity().getDataString());
        receive("Title", "FOR", "Description", "x");
        assertNull(alarms().getNextScheduledAlarm());   // no time kept yet: nothing to set again
        // ALA with nothing kept sets the daily alarm at the default 8 o'clock.
        receive("Title", "ALA", "Description", "x");
        assertEquals(8, hour(alarms().getNextScheduledAlarm()));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("verTime", "21:30").apply();
        // With 21:30 kept, FOR sets the alarm again at 21. A count of 1 shows the earlier alarm
        // was replaced rather than joined.
        receive("Title", "FOR", "Description", "x");
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(21, hour(alarms().getNextScheduledAlarm()));
        assertNull(posted());
    }

    @Test
    public void pushWithoutNetworkOrTitleDoesNothing() {
        // A null title or description must neither post nor start anything.
        NotificationHelper.INSTANCE.handleMessage(service, null, "x", "", "", "");
        NotificationHelper.INSTANCE.handleMessage(service, "Nouveau", null, "", "", "");
        // Offline, WEB and URI start nothing.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        receive("Title", "WEB", "Description", "x", "Link", "https://example.org/web");
        receive("Title", "URI", "Description", "x", "Link", "https://example.org/uri");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(posted());
    }

    @Test
    public void pushNotificationFields() {
        receive("Title", "Lien", "Description", "x", "Link", "https://example.org/n");
        Notification n = posted();
        // The Link becomes the data of the notification's tap intent, shown as big text.
        assertEquals("https://example.org/n", shadowOf(n.contentIntent).getSavedIntent().getDataString());
        assertEquals(Notification.BigTextStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // once a daily-verse time is kept, only a push with extra text still shows
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("verTime", "8:00").apply();
        receive("Title", "Lien", "Description", "x");
        assertNull(posted());
        // The same push with an "Extra" value now posts.
        receive("Title", "Lien", "Description", "x", "Extra", "1");
        assertNotNull(posted());
    }

    @Test
    public void pushRegistration() throws Exception {
        // The endpoint that the polling below reads must be running before registration.
        server.ReplacementServer.start();
        service.registerDevice(app);
        // The token is read straight after registerDevice returns, so it is kept before the post
        // completes.
        String token = app.getSharedPreferences("BiblePreferences", 0).getString("registration_id", null);
        assertNotNull(token);
        JSONObject mine = null;
        // The post to the endpoint completes later, so each round reads the full list and looks
        // for the entry whose gcm_regid matches the token.
        for (int i = 0; i < 100 && mine == null; i++) {
            run(100);
            JSONArray all = new JSONArray(new Scanner(new URL("https://localhost:8432/push/api-user/")
                    .openStream(), "UTF-8").useDelimiter("\\A").next());
            for (int j = 0; j < all.length(); j++) {
                if (token.equals(all.getJSONObject(j).optString("gcm_regid"))) mine = all.getJSONObject(j);
            }
        }
        assertNotNull("token not posted", mine);
        // Besides the token, the entry carries the package, the app name, the OS release and the
        // kept userId as uid.
        assertEquals("bible.louissegond", mine.getString("package"));
        assertEquals(app.getString(R.string.app_name), mine.getString("name"));
        assertEquals(android.os.Build.VERSION.RELEASE, mine.getString("version"));
        assertEquals(app.getSharedPreferences("BiblePreferences", 0).getString("userId", null), mine.getString("uid"));
    }
}
