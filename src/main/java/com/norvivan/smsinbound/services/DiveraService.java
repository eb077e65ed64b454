/*
 * Takes a message text from a started intent and posts it to the alarm endpoint. The service reads
 * the access token from the shared preferences and hands the text and token to an AsyncTask. That
 * task waits until the network check passes, sends the text as a form field with the token in the
 * query string, and logs the HTTP status. If no exception occurred it shows a toast, and in every
 * case it then stops the service.
 */
package com.norvivan.smsinbound.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.norvivan.smsinbound.R;
import com.norvivan.smsinbound.utils.Constants;
import com.norvivan.smsinbound.utils.SmsInboundHelper;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class DiveraService extends IntentService {
    public DiveraService() {
        super("DiveraService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only works through started intents such as the
        // receiver's.
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(Constants.LOG_TAG,"Start Divera Service");
        // Null if the extra is absent; encoding it later throws, the catch logs the error and no
        // request goes out.
        String nachricht = intent.getStringExtra(Constants.INTENT_FIELD_MESSAGE);
        sendMessageToDivera(nachricht);
    }

    private void sendMessageToDivera(String nachricht) {
        Log.d(Constants.LOG_TAG,"send message <" + nachricht + ">");
        SharedPreferences mySP = SmsInboundHelper.getSharedPreference(this);
        // With no stored token, the default empty string is sent as the key value.
        SendMessage sendMessage = new SendMessage(this,nachricht,mySP.getString(Constants.CONFIG_KEY_ACCESSTOKEN,""));
        // Called without parameters; all inputs travel through the constructor fields.
        sendMessage.execute();
    }

    private class SendMessage extends AsyncTask<String, Void, Void> {

        private final Context context;
        private final String nachricht;
        private final String accesstoken;

        public SendMessage(Context context, String nachricht, String accesstoken) {
            Log.d(Constants.LOG_TAG,"create SendMessage Object");
            this.context = context;
            this.nachricht = nachricht;
            this.accesstoken = accesstoken;
        }

        @Override
        protected Void doInBackground(String... params) {
            HttpURLConnection uc = null;
            try {
                // The token is appended unencoded, so a token "abc" gives the query
                // "accesskey=abc".
                URL url = new URL(Constants.URI_ALARM + "?"+Constants.URI_PARAM_ACCESSTOKEN+"=" + accesstoken);

                StringBuffer data = new StringBuffer();
                // Form-encodes the text: "Brand Halle" becomes "text=Brand+Halle".
                data.append(Constants.URI_PARAM_MESSAGE).append("=").append(URLEncoder.encode(nachricht));

                Log.d(Constants.LOG_TAG,"check internet available...");
                // Repeats the check with no pause until it returns true, holding this background
                // thread until a network is active and the host resolves.
                while (!SmsInboundHelper.isInternetAvailable(context)) { }
                Log.d(Constants.LOG_TAG,"check internet available... done.");

                uc = (HttpURLConnection) url.openConnection();
                uc.setRequestMethod("POST");
                uc.setRequestProperty("USER-AGENT", "Mozilla/5.0");
                uc.setRequestProperty("ACCEPT-LANGUAGE", "de-DE,de;0.5");
                uc.setDoOutput(true);
                // Read timeout 10 s, connect timeout 15 s; when either expires, the resulting
                // exception is caught and logged.
                uc.setReadTimeout(10000);
                uc.setConnectTimeout(15000);
                Log.d(Constants.LOG_TAG, " Divera - Post URL Start... Ende");
                DataOutputStream dos = new DataOutputStream(uc.getOutputStream());
                dos.writeBytes(data.toString());
                dos.flush();
                dos.close();
                Log.d(Constants.LOG_TAG, " Divera - Response URL Start...");
                // Reading the status completes the exchange; the code is only logged and is not
                // checked.
                int response = uc.getResponseCode();
                Log.d(Constants.LOG_TAG, " Divera - HTTP Result Code <" + response + ">");

                // Triggers onProgressUpdate, so the toast confirms that a response arrived, not
                // that it was a success code.
                publishProgress();
            } catch( Exception ex) {
                Log.e(Constants.LOG_TAG, String.valueOf(ex.getLocalizedMessage()));
            } finally {
                if (uc != null) {
                    uc.disconnect();
                }
            }
            // Runs after both success and failure, once the connection is closed.
            DiveraService.this.stopSelf();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            // Der Toast braucht einen Looper, daher erscheint er hier auf dem Main-Thread.
            Toast.makeText(context, R.string.service_message_divera,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
