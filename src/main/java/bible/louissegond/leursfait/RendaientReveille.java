/*
 * Firebase messaging service that forwards incoming data messages to NotificationHelper and
 * registers the device token with the push server. onMessageReceived copies five data fields,
 * using empty strings for missing ones. registerDevice fetches the current token, stores it with
 * the installed app version, then passes it to PushRegistrar, whose callback logs success.
 */
package bible.louissegond.leursfait;

import android.content.Context;
import android.content.SharedPreferences;

import bible.louissegond.demeureenfants.Analytics;
import bible.louissegond.demeureenfants.AppUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class RendaientReveille extends FirebaseMessagingService {

    private static RendaientReveille instance;

    /**
     * Creates one instance with new on first call; it is separate from any instance the system
     * starts to deliver messages.
     */
    public static RendaientReveille getInstance() {

        if (instance == null)
            instance = new RendaientReveille();
        return instance;
    }

    private final AppUtils appUtils = AppUtils.INSTANCE;
    private final Analytics analytics = Analytics.INSTANCE;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Keys Title, Description, Link, Extra and BigImg become title, message, link, extra and
        // image URL; none is null, so handleMessage's null check passes and imgUrl.equals does not
        // throw.
        String title = remoteMessage.getData().get("Title") != null ? remoteMessage.getData().get("Title") : "";
        String msg = remoteMessage.getData().get("Description") != null ? remoteMessage.getData().get("Description") : "";
        String link = remoteMessage.getData().get("Link") != null ? remoteMessage.getData().get("Link") : "";
        String extra = remoteMessage.getData().get("Extra") != null ? remoteMessage.getData().get("Extra") : "";
        String imgUrl = remoteMessage.getData().get("BigImg") != null ? remoteMessage.getData().get("BigImg") : "";

        NotificationHelper.INSTANCE.handleMessage(this, title, msg, link, extra, imgUrl);
    }

    @Override
    public void onNewToken(String retoken) {
        // A refreshed token is only passed to the superclass here; sending a token to the server
        // happens in registerDevice.
        super.onNewToken(retoken);
    }

    public void registerDevice(final Context appContext) {

        // Preferences are looked up under this class's simple name.
        final SharedPreferences settings = appUtils.getPreferences(appContext, getClass().getSimpleName());

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {

            @Override
            public void onComplete(Task<String> task) {

                if (!task.isSuccessful()) {

                    // A failed token fetch is logged with its exception, and nothing is stored or
                    // sent.
                    analytics.logEvent(appContext, "Register FCM", "Fail", task.getException().toString());
                    return;
                }

                String token = task.getResult();

                // Store the token and register it with the push server

                int appVersion = appUtils.getInstalledVersion(appContext);

                SharedPreferences.Editor editor = settings.edit();
                editor.putString("registration_id", token);
                editor.putInt("appVersion", appVersion);
                editor.apply();

                PushRegistrar.INSTANCE.register(token, new RegistrationCallback() {
                    @Override
                    public void onResult(String result) {
                        // Logged as "Ok" only when the server answered; a failure leaves null.
                        if (result != null) analytics.logEvent(appContext, "Register FCM", "Ok", "Fine");
                    }
                });
            }
        });
    }
}
