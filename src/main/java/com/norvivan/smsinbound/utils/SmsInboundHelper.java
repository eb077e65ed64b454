/*
 * Static helpers shared across the app. They open the single preference file that both the
 * receiver and the service read, run the connectivity check that the sending task repeats until it
 * succeeds, and offer a minimal email test.
 */
package com.norvivan.smsinbound.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;

public class SmsInboundHelper {
    /**
     * Returns false without an active network or when resolving norvivan.com throws. The lookup
     * does network I/O, so it belongs off the main thread.
     */
    public static boolean isInternetAvailable(Context pContext) {
        try {

            ConnectivityManager connectivityManager = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork == null) {
                return false;
            }

            InetAddress ipAddr;
            ipAddr = InetAddress.getByName("norvivan.com");

            return !ipAddr.equals("");

        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isEmailValid(String email)
    {
        // True for any text that contains both "@" and "."; for example, "a.b@c" passes, and a
        // null argument throws.
        return email.contains("@") && email.contains(".");
    }

    public static SharedPreferences getSharedPreference(Context pContext) {
        // The file name is built from the package name plus "_preferences" and opened in private
        // mode, so every caller gets the same settings.
        return pContext.getSharedPreferences(pContext.getPackageName() + "_preferences",pContext.MODE_PRIVATE);
    }
}
