/*
 * Robolectric tests that drive the app from the outside: they encode SMS-DELIVER PDUs, send a real
 * SMS_RECEIVED broadcast and check which service the receiver starts and what it writes to the
 * shared preferences. configure writes the active flag and sender list into those preferences
 * before each broadcast, because the receiver reads its setup from there. One test also runs
 * DiveraService against AlarmApiStub over HTTPS and waits for its toast. Another drives the
 * launcher screen and checks that its entries are what the receiver reads. The last tests cover
 * the network and e-mail helpers.
 */
package com.norvivan.smsinbound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import com.norvivan.smsinbound.services.DiveraService;
import com.norvivan.smsinbound.utils.Constants;
import com.norvivan.smsinbound.utils.SmsInboundHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import alarmapi.AlarmApiStub;

@RunWith(RobolectricTestRunner.class)
public class SmsInboundTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = SmsInboundHelper.getSharedPreference(app);

    /** Delivers a real SMS_RECEIVED broadcast with one 3GPP SMS-DELIVER PDU per part and lets the receiver run. */
    private void receiveSms(String sender, String... parts) {
        // Every part becomes its own PDU in one broadcast, so the receiver must join them in order
        // to get the full text.
        Object[] pdus = new Object[parts.length];
        for (int p = 0; p < parts.length; p++) {
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            // 0x00 is a zero-length service-centre address; in 0x04 the message-type bits are 00,
            // meaning SMS-DELIVER.
            pdu.write(0x00); // no SMSC, then SMS-DELIVER
            pdu.write(0x04);
            // Numeric senders use type 0x81 and swapped semi-octets with an F filler for odd
            // lengths: "112" gives length 3, digits "112F", then bytes 0x11 and 0xF2.
            if (sender.matches("\\d+")) {
                pdu.write(sender.length());
                pdu.write(0x81);
                String digits = sender.length() % 2 == 0 ? sender : sender + "F";
                for (int i = 0; i < digits.length(); i += 2) {
                    pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
                }
            } else { // alphanumeric sender, GSM 7-bit packed
                // Letters keep their ASCII codes in the GSM 7-bit alphabet, packed LSB first;
                // "Leitstelle" has 10 characters, 70 bits, so (70+7)/8 = 9 bytes.
                byte[] packed = new byte[(sender.length() * 7 + 7) / 8];
                for (int i = 0; i < sender.length(); i++) {
                    int bit = i * 7;
                    // The compound assignment casts back to byte, so bits shifted past the byte
                    // are dropped here and written to the next byte below.
                    packed[bit / 8] |= sender.charAt(i) << (bit % 8);
                    // At bit offset 0 or 1 all seven bits fit in the current byte; from offset 2
                    // the top bits spill over.
                    if (bit % 8 > 1) {
                        packed[bit / 8 + 1] |= sender.charAt(i) >> (8 - bit % 8);
                    }
                }
                // For alphanumeric addresses the length counts the semi-octets of the packed
                // field: 10 characters give (70+3)/4 = 18, matching the 9 bytes written.
                pdu.write((sender.length() * 7 + 3) / 4);
                pdu.write(0xD0);
                pdu.write(packed, 0, packed.length);
            }
            // Protocol identifier 0, data coding 0x08 for UCS2, then the seven-byte service-centre
            // time stamp.
            pdu.write(new byte[] {0x00, 0x08, 0x62, 0x21, 0x61, 0x01, 0, 0, 0}, 0, 9); // PID, UCS2, time stamp
            // UCS2 text is written as UTF-16BE and its length counts octets: "Brand Halle 3" gives
            // 26; the single length byte keeps a part short.
            byte[] text = parts[p].getBytes(StandardCharsets.UTF_16BE);
            pdu.write(text.length);
            pdu.write(text, 0, text.length);
            pdus[p] = pdu.toByteArray();
        }

        // SMS_RECEIVED with "pdus" and "format" extras is what
        // Telephony.Sms.Intents.getMessagesFromIntent decodes.
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", pdus);
        intent.putExtra("format", "3gpp");
        app.sendBroadcast(intent);
        // The broadcast only reaches the receiver when the main looper runs, so the assertions
        // that follow see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void configure(String senders) {
        // commit writes synchronously, so the settings are in place before the broadcast is
        // delivered.
        prefs.edit().putBoolean(Constants.CONFIG_KEY_ACTIVE, true).putString(Constants.CONFIG_KEY_SENDER, senders).commit();
    }

    // Forward an SMS

    @Test
    public void configuredNumberAndNameStartTheServiceWithTheBody() {
        // Entries are split on ";" and compared trimmed and case-insensitively: " Leitstelle "
        // matches the sender "leitstelle" below.
        configure("112; Leitstelle ");

        receiveSms("112", "Brand Halle 3");
        // getNextStartedService removes the intent it returns, so each check sees only the start
        // caused by the latest SMS.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DiveraService.class.getName(), started.getComponent().getClassName());
        assertEquals("Brand Halle 3", started.getStringExtra(Constants.INTENT_FIELD_MESSAGE));

        receiveSms("leitstelle", "THL Person");
        assertEquals("THL Person", shadowOf(app).getNextStartedService().getStringExtra(Constants.INTENT_FIELD_MESSAGE));

        // A long alarm arrives as several PDUs in one broadcast: all of its text is forwarded.
        receiveSms("112", "Brand Halle 3, ", "Zufahrt Nord");
        assertEquals("Brand Halle 3, Zufahrt Nord", shadowOf(app).getNextStartedService().getStringExtra(Constants.INTENT_FIELD_MESSAGE));
    }

    @Test
    public void nothingStartsWhileInactiveOrWithoutSenderList() {
        // Without the active flag nothing happens at all; unlike an unknown sender, no last sender
        // is stored.
        prefs.edit().putString(Constants.CONFIG_KEY_SENDER, "112").commit();
        receiveSms("112", "Brand Halle 3");
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(prefs.getString(Constants.LAST_SMS_SENDER, null));

        // Active but with no sender list, no number can match, so no service starts.
        prefs.edit().remove(Constants.CONFIG_KEY_SENDER).putBoolean(Constants.CONFIG_KEY_ACTIVE, true).commit();
        receiveSms("112", "Brand Halle 3");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void unknownSenderStartsNothingButIsStoredAsLastSender() {
        configure("112;Leitstelle");
        // A sender missing from the list is still recorded, both as raw sender and display value.
        receiveSms("0170123456", "Hallo");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("0170123456", prefs.getString(Constants.LAST_SMS_SENDER, null));
        assertEquals("0170123456", prefs.getString(Constants.LAST_SMS_SENDER_DISPLAY, null));
    }

    // Post the alarm, against stubs/alarmapi

    @Test
    public void forwardedSmsIsPostedToTheAlarmApiAndTheToastShows() throws Exception {
        // The stub serves the certificate that surefire's argLine names as trust store.
        AlarmApiStub.start(System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword"));
        configure("112;Leitstelle");
        prefs.edit().putString(Constants.CONFIG_KEY_ACCESSTOKEN, "geheim-42").commit();

        receiveSms("112", "Brand Halle 3");
        // The intent the receiver started is replayed into a real service instance; startCommand
        // calls onStartCommand.
        Robolectric.buildService(DiveraService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // The toast shows only once the request has finished, so the loop waits up to 30 s and
        // idles the main looper each round so posted work runs.
        long deadline = System.currentTimeMillis() + 30000;
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.service_message_divera), ShadowToast.getTextOfLatestToast());
        // Exactly one POST must have arrived, carrying the access token as accesskey and the SMS
        // body as text.
        assertEquals(1, AlarmApiStub.ALARMS.size());
        assertArrayEquals(new String[] {"geheim-42", "Brand Halle 3"}, AlarmApiStub.ALARMS.get(0));
    }

    // Configure on the launcher screen

    @Test
    public void valuesEnteredOnTheLauncherScreenAreWhatReceiverAndServiceRead() {
        // The launcher intent must resolve to SettingsActivity, so the user configures the app
        // from the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SettingsActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs onCreate; the permission is not granted in this environment, so the runtime
        // request is recorded.
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECEIVE_SMS));

        ((CheckBoxPreference) screen.findPreference(Constants.CONFIG_KEY_ACTIVE)).setChecked(true);
        ((EditTextPreference) screen.findPreference(Constants.CONFIG_KEY_SENDER)).setText("Leitstelle");
        ((EditTextPreference) screen.findPreference(Constants.CONFIG_KEY_ACCESSTOKEN)).setText("geheim-42");

        // The sender and active flag set through the preferences above are what let this SMS
        // through.
        receiveSms("Leitstelle", "Brand Halle 3");
        assertEquals("Brand Halle 3", shadowOf(app).getNextStartedService().getStringExtra(Constants.INTENT_FIELD_MESSAGE));
        assertEquals("geheim-42", prefs.getString(Constants.CONFIG_KEY_ACCESSTOKEN, ""));
    }

    // Helper calls

    @Test
    public void internetNeedsAnActiveNetworkAndEmailNeedsAtAndDot() {
        // Robolectric starts with an active network; clearing it turns the result false.
        assertTrue(SmsInboundHelper.isInternetAvailable(app));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(SmsInboundHelper.isInternetAvailable(app));

        // An address with "@" but no dot after it is rejected.
        assertTrue(SmsInboundHelper.isEmailValid("leitstelle@norvivan.com"));
        assertFalse(SmsInboundHelper.isEmailValid("leitstelle@norvivan"));
    }
}
