/*
 * Receives incoming SMS broadcasts and forwards the text of a message from a configured sender to
 * the alarm service. Nothing happens unless the active flag in the shared preferences is set and a
 * sender list is stored. Each PDU is parsed, and its sender addresses are saved as the last
 * sender. The sender is then tested against each entry of the semicolon-separated list. On the
 * first match, the bodies of all PDUs are joined and passed to the service in an intent extra, and
 * the method returns.
 */
package com.norvivan.smsinbound.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.util.Log;

import com.norvivan.smsinbound.services.DiveraService;
import com.norvivan.smsinbound.utils.Constants;
import com.norvivan.smsinbound.utils.SmsInboundHelper;

/**
 * Receiver für eingehende Nachrichten
 *
 */

public class MessageReceiver extends BroadcastReceiver{
    /**
     * Reloaded at the start of every onReceive, so it only holds preferences for the current
     * broadcast.
     */
    private SharedPreferences mySP;

    /**
     *  Eingehende Nachricht prüfen.
     *
     *
     * **/
    @Override
	public void onReceive(Context context, Intent intent) {
        Log.i(Constants.LOG_TAG,"start onReceive()");
        mySP = SmsInboundHelper.getSharedPreference(context);
        // The default is false, so an app that was never switched on ignores every message.
        if (!mySP.getBoolean(Constants.CONFIG_KEY_ACTIVE, false)) {
            Log.w(Constants.LOG_TAG, "App ist nicht aktiv.");
            return;
        }

        Bundle bundle = intent.getExtras();
        if(bundle != null) {
            Log.d(Constants.LOG_TAG,"extras gefunden");
            // Raw PDUs, each a byte array; a long message arrives as several entries in one
            // broadcast.
            Object[] pdus = (Object[]) bundle.get("pdus");

            // The sentinel marks a missing sender list; if the stored value is that exact text,
            // nothing is forwarded either.
            String config = mySP.getString(Constants.CONFIG_KEY_SENDER, "NOT CONFIGURED");
            Log.d(Constants.LOG_TAG, "geladene konfig <" + config + ">");
            if (pdus != null && !config.equals("NOT CONFIGURED")) {
                for (Object element: pdus) {
                    Log.d(Constants.LOG_TAG,"verarbeite Nachricht");
                    SmsMessage sms = getIncomingMessage(element, bundle);
                    Log.d(Constants.LOG_TAG,"Nachricht kommt von " + sms.getDisplayOriginatingAddress());
                    // The last sender is written for every parsed PDU, before and regardless of
                    // any match; apply() saves without waiting.
                    SharedPreferences.Editor editor = mySP.edit();
                    editor.putString(Constants.LAST_SMS_SENDER_DISPLAY, sms.getDisplayOriginatingAddress());
                    editor.putString(Constants.LAST_SMS_SENDER, sms.getOriginatingAddress());
                    editor.apply();
                    // For example, "0170123;Leitstelle" yields the entries "0170123" and
                    // "Leitstelle", and each is tested in turn.
                    for (String numbers : config.split(";")) {
                        // Wenn es sich um eine Rufnumer handelt, wird der String mit getDisplayOriginatingAddress verglichen
                        // Dadurch werden unterschiedliche Notationen beruecksichtigt.
                        if (checkSMS(numbers,sms)) {
                            Log.i(Constants.LOG_TAG,"Absender ist konfiguriert. Nachricht wird weitergeleitet.");
                            Intent dIntent = new Intent(context, DiveraService.class);
                            // Ein langer Alarm kommt in mehreren PDUs: die Texte aller PDUs werden
                            // zusammen weitergeleitet.
                            StringBuilder body = new StringBuilder();
                            for (Object part : pdus) {
                                body.append(getIncomingMessage(part, bundle).getMessageBody());
                            }
                            dIntent.putExtra(Constants.INTENT_FIELD_MESSAGE, body.toString());
                            // The service gets the joined text under INTENT_FIELD_MESSAGE.
                            context.startService(dIntent);
                            // Returns after the first match; the whole text has been forwarded.
                            return;
                        } else {
                          // The log shows only the two display-address tests; checkSMS also tests
                          // the originating address.
                          Log.i(Constants.LOG_TAG,"Absender <" + numbers.trim() + "> nicht konfiguriert. " +
                                  "check a <" + (numbers.trim().matches("\\d+(?:\\.\\d+)?") && PhoneNumberUtils.compare(sms.getDisplayOriginatingAddress(),numbers.trim())) +
                                  "> check b <"+ sms.getDisplayOriginatingAddress().equalsIgnoreCase(numbers.trim())+">");
                        }
                    }
                }
            }
        }
        // Reached when extras, PDUs or sender configuration are missing, or when no entry matched.
        Log.i(Constants.LOG_TAG,"ende onReceive()");
	}

    /**
     * True if any of four tests passes: a phone number comparison or a case-insensitive text
     * match, each against the display address and then against the originating address. The number
     * comparison only runs when the trimmed entry is digits, optionally with one dot and more
     * digits. "0170123" qualifies, while "+49170123" does not because of the plus and is matched
     * by text only.
     */
    private boolean checkSMS(String configSMS, SmsMessage incomingSms) {
        // Wenn es sich um eine Rufnumer handelt, wird der String mit getDisplayOriginatingAddress verglichen
        // Dadurch werden unterschiedliche Notationen beruecksichtigt.
        return (configSMS.trim().matches("\\d+(?:\\.\\d+)?")
                && PhoneNumberUtils.compare(incomingSms.getDisplayOriginatingAddress(),configSMS.trim()))
                || incomingSms.getDisplayOriginatingAddress().equalsIgnoreCase(configSMS.trim())
                || (configSMS.trim().matches("\\d+(?:\\.\\d+)?")
                && PhoneNumberUtils.compare(incomingSms.getOriginatingAddress(), configSMS.trim()))
                || incomingSms.getOriginatingAddress().equalsIgnoreCase(configSMS.trim());
    }

    /**
     * From API 23 the broadcast's "format" extra tells createFromPdu how to decode the PDU; older
     * versions use the single-argument call.
     */
    private SmsMessage getIncomingMessage(Object element, Bundle bundle) {
        SmsMessage sms;
        if(Build.VERSION.SDK_INT>=23){
            String format = bundle.getString("format");
            sms = SmsMessage.createFromPdu((byte[])element,format);
        }else{
            sms = SmsMessage.createFromPdu((byte[])element);
        }
        return sms;
    }
}
