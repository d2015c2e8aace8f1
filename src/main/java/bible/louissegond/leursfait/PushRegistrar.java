/*
 * Sends this device's push token and a snapshot of app, user and install details to a push server,
 * then reports the reply. register starts a RegisterTask; doInBackground builds the HTTPS URL,
 * fills a JSON body and POSTs it, and onPostExecute hands the response body, or null on failure,
 * to the callback on the main thread.
 */
package bible.louissegond.leursfait;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import bible.louissegond.AntipatrisSurvecurent;
import bible.louissegond.R;
import bible.louissegond.demeureenfants.AppUtils;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public enum PushRegistrar {

    INSTANCE;

    void register(String aRegId, RegistrationCallback callback) {
        new RegisterTask(aRegId, callback).execute();
    }

    /**
     * Static nested class, so the task holds only the token and callback, not the enum.
     */
    static class RegisterTask extends AsyncTask<String, Void, String> {

        private final String regId;
        private final RegistrationCallback callback;

        RegisterTask(String aRegId, RegistrationCallback callback) {
            this.regId = aRegId;
            this.callback = callback;
        }

        // Register the token with the push server and hand the response to the callback
        @Override
        protected String doInBackground(String... aParams) {

            AppUtils appUtils = AppUtils.INSTANCE;
            String result = null;
            Context context = AntipatrisSurvecurent.getAppContext();

            // Purchase info and the ad-removal flag come from the BiblePreferences file,
            // defaulting to an empty string and 0.
            SharedPreferences sp = context.getSharedPreferences("BiblePreferences", Context.MODE_PRIVATE);
            String pInfo = sp.getString("purchaseInfo", "");
            int removeAds = sp.getInt("removeAds" , 0);

            String gcmPushUrl = context.getResources().getString(R.string.jchacunJourla) + "push";

            // A trailing backslash also counts as a terminator, so no slash is added after it.
            if (!gcmPushUrl.endsWith("\\") && !gcmPushUrl.endsWith("/"))
                gcmPushUrl += "/";

            // Plain http is rewritten to https and a missing scheme gets https prepended, so every
            // branch ends with an https URL.
            if (gcmPushUrl.startsWith("http://"))
                gcmPushUrl = "https://" + gcmPushUrl.substring("http://".length());
            else if (!gcmPushUrl.startsWith("https://"))
                gcmPushUrl = "https://" + gcmPushUrl;

            JSONObject body = new JSONObject();
            try {

                body.put("gcm_regid", regId);
                body.put("name", appUtils.getAppName());
                body.put("package", context.getPackageName());
                body.put("version", appUtils.getVersion());
                body.put("language", Locale.getDefault().toString());
                body.put("country", appUtils.getCountry(context));
                body.put("ver_code", appUtils.getVersionCode(context));
                body.put("ver_name", appUtils.getVersionName(context));
                body.put("source", appUtils.getSource(context));
                body.put("billing", pInfo);
                // Flags 1 to 5 are sent under the keys fb, tw, ig, wa and ch, in that order.
                body.put("fb", appUtils.getSocialFlag(1, context));
                body.put("tw", appUtils.getSocialFlag(2, context));
                body.put("ig", appUtils.getSocialFlag(3, context));
                body.put("wa", appUtils.getSocialFlag(4, context));
                body.put("ch", appUtils.getSocialFlag(5, context));
                body.put("ads", removeAds);
                body.put("uid", appUtils.getUserId(context));
                body.put("ref", sp.getString("installReferer", "0"));
                body.put("debug", appUtils.isDebug(context) ? 1 : 0);
                body.put("emulator", appUtils.isEmulator(context) ? 1 : 0);

                // Ten seconds for both connecting and each socket read.
                int timeout = 10000; // in millis

                BasicHttpParams httpParams = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
                HttpConnectionParams.setSoTimeout(httpParams, timeout);

                HttpClient httpClient = new DefaultHttpClient(httpParams);

                StringEntity entity = new StringEntity(body.toString());
                entity.setContentType(new BasicHeader("Content-Type", "application/json"));
                String gUrl = gcmPushUrl + "api-user/";
                HttpPost httpPost = new HttpPost(gUrl);
                httpPost.setEntity(entity);
                HttpResponse response = httpClient.execute(httpPost);

                // A failure reading the body leaves result null but still shuts the connection
                // manager down; an earlier exception skips the shutdown and also returns null.
                try {
                    result = EntityUtils.toString(response.getEntity());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                httpClient.getConnectionManager().shutdown();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Callback here
            callback.onResult(result);
        }
    }
}
