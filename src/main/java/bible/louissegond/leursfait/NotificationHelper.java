/*
 * Turns a push message into either a command or a visible notification. handleMessage stores the
 * preferences and notification manager in shared fields, then treats the titles WEB, URI, ALA and
 * FOR as commands that open a link or schedule alarms and return. Any other title is logged and
 * passed to showImageNotification, which fetches the optional picture with Volley and hands the
 * result to showNotification. showNotification reads those shared fields, so it works only after
 * handleMessage has set them.
 */
package bible.louissegond.leursfait;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.widget.ImageView;

import bible.louissegond.AntipatrisSurvecurent;
import bible.louissegond.R;
import bible.louissegond.demeureenfants.Analytics;
import bible.louissegond.demeureenfants.AppUtils;
import bible.louissegond.sauvesmaitre.DerobentAllerent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

public enum NotificationHelper {
    INSTANCE;

    private final AppUtils appUtils = AppUtils.INSTANCE;
    private final Analytics analytics = Analytics.INSTANCE;

    /**
     * Static and set in handleMessage; the channel and notify calls below depend on it.
     */
    private static NotificationManager notificationManager;


    private SharedPreferences sharedPrefs;


    /**
     * imgUrl must be non-null; an empty string skips the download and shows a notification without
     * a picture.
     */
    private void showImageNotification(final Context context, final String link, final String aMessage, final String message, final String extraMsg, String imgUrl) {

        if (!imgUrl.equals("")) {

            // Width and height 0 ask Volley not to downscale, and RGB_565 uses two bytes per
            // pixel; on error the notification still appears without a picture.
            Request<Bitmap> imgRequest = new ImageRequest(imgUrl, new Response.Listener<Bitmap>()
            {
                @Override
                public void onResponse(Bitmap bitmap)
                {
                    showNotification(context, link,  aMessage, message, extraMsg, bitmap);
                }
            }, 0, 0, ImageView.ScaleType.CENTER, Bitmap.Config.RGB_565,new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showNotification(context, link, aMessage, message, extraMsg, null);
                }
            });

            imgRequest.setTag(this);
            // Each call builds a new request queue; Volley delivers both callbacks on the main
            // thread.
            Volley.newRequestQueue(context).add(imgRequest);

        } else {
            showNotification(context, link, aMessage, message, extraMsg, null);
        }
    }

    private void showNotification(Context context, String link, String aMessage, String message, String extraMsg, Bitmap bitmap) {

        int smallLogo = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? R.drawable.ic_launcher : R.drawable.liberalites_mecouter;
        Intent notificationIntent;
        // A non-empty link opens in a viewer; otherwise the tap opens DerobentAllerent, with the
        // title attached as an extra either way.
        if (link != null && !link.equals("")) {
            Uri uri = Uri.parse(link);

            notificationIntent = new Intent(Intent.ACTION_VIEW, uri);
        }
        else {

            notificationIntent = new Intent().setClass(context, DerobentAllerent.class);
        }
        notificationIntent.putExtra("extranptificationmsg", aMessage);

        // Request code 0 with FLAG_UPDATE_CURRENT means a newer notification with an equal intent,
        // such as two without links, overwrites the stored extra.
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), smallLogo);

        // The body is rendered as HTML for both the collapsed text and the big text style.
        CharSequence msg = Html.fromHtml(message);

        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(intent)
                .setSmallIcon(smallLogo)
                .setLargeIcon(icon)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentTitle(aMessage)
                .setStyle(new Notification.BigTextStyle().bigText(msg))
                .setContentText(msg);

        // A downloaded picture replaces the big text style, since a builder keeps only one style.
        if(bitmap != null) {
            builder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelId = context.getResources().getString(R.string.mquaranteMechants);
            NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getPackageName(), NotificationManager.IMPORTANCE_HIGH);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
            builder.setChannelId(channelId);
        }

        // The default 9:99 marks verTime as unset.
        String defTime = sharedPrefs.getString("verTime", "9:99");

        // Shown only if an extra message is present or verTime is unset; for example verTime 8:00
        // with an empty extra posts nothing.
        if ((extraMsg != null && !extraMsg.equals("")) || defTime.equals("9:99"))
        {
            // A fixed id makes each new message replace the last one.
            int notificationId = 913323;
            Notification normalNotification = builder.build();
            notificationManager.notify(notificationId, normalNotification);
        }
    }

    public void handleMessage(Context context, String aMessage, String message, String link, String extraMsg, String imgUrl) {

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // RendaientReveille passes empty strings for missing keys, so its calls always get past
        // this check.
        if (aMessage != null && message != null) {

            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            switch (aMessage) {
                case "WEB": // Open the link directly

                    // Link opening is gated by the network setting; FLAG_ACTIVITY_NEW_TASK is
                    // needed because the context may not be an Activity.
                    if (appUtils.isNetworkAllowed(context)) {

                        analytics.logEvent(context, "Notification", "Received", aMessage + " : " + link);
                        Uri uri = Uri.parse(link);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }

                    return;
                case "URI":

                    if (appUtils.isNetworkAllowed(context)) {

                        analytics.logEvent(context, "Notification", "Received", aMessage + " : " + link);
                        appUtils.openUri(context, link);
                    }

                    return;
                case "ALA":

                    // Falls back to getDefaultVerseTime and a daily frequency, then re-arms alarm
                    // 1 for PoteauxLeternel.
                    String time = sharedPrefs.getString("verTime", appUtils.getDefaultVerseTime());
                    String freq = sharedPrefs.getString("verFreq", "day");
                    appUtils.scheduleAlarm(1, time, context, freq, "largentdonneront.PoteauxLeternel", 1, "verTime");

                    return;
                case "FOR":
                    appUtils.rescheduleAlarms(AntipatrisSurvecurent.getAppContext());

                    return;
            }


            // Only titles that are not commands reach logging and display.
            analytics.logEvent(context, "Notification", "Received", aMessage);

            showImageNotification(context, link, aMessage, message, extraMsg, imgUrl);
        }
    }
}
