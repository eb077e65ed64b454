/*
 * Shows the preference screen from R.xml.preferences, whose values land in the preferences file
 * that SmsInboundHelper.getSharedPreference opens, and on API 23 or later asks once per start for
 * RECEIVE_SMS if it is not yet granted.
 */
package com.norvivan.smsinbound;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Einstellungen: Weiterleitung aktiv, Absender und Zugriffsschluessel.
 * Die Werte landen in der Standard-Preferences-Datei, die SmsInboundHelper.getSharedPreference oeffnet.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each preference persists under its key as soon as it changes, which is why the receiver
        // sees edits without further code here.
        addPreferencesFromResource(R.xml.preferences);
        // Ab API 23 muss der SMS-Empfang zur Laufzeit erlaubt werden.
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS}, 0);
        }
    }
}
