/*
 * Tests ParolesScories, the foreground service that the toolbar switch starts. The first test
 * builds the service from the intent the switch sent and turns its foreground notification's
 * layout into real views. It checks the screen each of six buttons opens, then destroys the
 * service and checks that a button opens nothing. The second test checks that an audio focus
 * recheck still pending when the service is destroyed leaves the playback source at none.
 */
package bible.louissegond;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import androidx.preference.PreferenceManager;

import bible.louissegond.demeureenfants.AppUtils;
import bible.louissegond.demeureenfants.ParolesScories;
import bible.louissegond.demeureenfants.PrierMarchez;
import bible.louissegond.sauvesmaitre.LieuxTsibeon;
import bible.louissegond.sauvesmaitre.SoumisesDavid;
import bible.louissegond.sauvesmaitre.TableGouverneurs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The toolbar service the settings' switch starts: its notification and the screens its buttons open. */
public class ToolbarTest extends AppTest {

    @Test
    public void toolbarService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DailyVerseTest.database();
        PrierMarchez settings = start(PrierMarchez.class, new Intent());
        SettingsTest.fragment(settings).findPreference("pref_toolbar").performClick();
        Intent started = shadowOf(app).getNextStartedService();
        // The service runs from the exact intent the switch sent, with flags 0 and start id 1.
        ServiceController<ParolesScories> controller = Robolectric.buildService(ParolesScories.class, started).create().startCommand(0, 1);
        ParolesScories service = controller.get();

        assertEquals(9389, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // Applying the RemoteViews into a FrameLayout yields views whose clicks can be performed.
        View bar = notification.contentView.apply(app, new FrameLayout(app));
        // Buttons and screens pair by index. The fourth and fifth buttons both open LieuxTsibeon.
        int[] buttons = {R.id.kdassuerusLinsense, R.id.jenfanteraAgreables, R.id.zjerichoEnsuite,
                R.id.wpartirentEnfants, R.id.zrepanditPays, R.id.lenflammeeFaisait};
        Class<?>[] screens = {ExcrementsJerusalem.class, TableGouverneurs.class, SoumisesDavid.class,
                LieuxTsibeon.class, LieuxTsibeon.class, PrierMarchez.class};
        for (int i = 0; i < buttons.length; i++) {
            bar.findViewById(buttons[i]).performClick();
            run(100);
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertNotNull("button " + i, opened);
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
        }
        // Stopped, the service leaves no receiver behind: the buttons open nothing.
        controller.destroy();
        bar.findViewById(buttons[0]).performClick();
        run(100);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A re-check after a short loss of audio focus, still waiting when the service stops, never runs. */
    @Test
    public void audioRecheckEndsWithTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the switch reads as on when the service is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_toolbar", true).commit();
        ServiceController<ParolesScories> service = Robolectric.buildService(ParolesScories.class).create().startCommand(0, 1);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Polls at most 50 times, 10 s of run in all, until an audio focus request appears.
        for (int i = 0; i < 50 && shadowOf(audio).getLastAudioFocusRequest() == null; i++) {
            run(200);   // the audio check starts 5 s after the notification, in the background
        }
        // The call mode is set before the transient loss is reported to the listener of the last
        // request.
        audio.setMode(AudioManager.MODE_IN_CALL);
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.destroy();
        // Real time passes before the check, so a recheck left waiting would have had its chance
        // to set a playback source.
        Thread.sleep(5500);
        assertEquals("none", AppUtils.INSTANCE.getPlaybackSource(app));
    }
}
