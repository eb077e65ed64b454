/*
 * String keys shared by the receiver, the service and the helper: the intent extra name, the log
 * tag, the endpoint URLs and form parameter names, and the preference keys for the active flag,
 * sender list, token and last sender.
 */
package com.norvivan.smsinbound.utils;

public class Constants {
    public final static String INTENT_FIELD_MESSAGE = "nachricht";

    public final static String LOG_TAG = "smsinbound";

    public final static String URI_LOGIN = "https://www.norvivan.com/api/v2/auth/login";
    public final static String URI_MAIN = "https://www.norvivan.com";
    public final static String URI_ALARM = "https://www.norvivan.com/api/alarm";
    public final static String URI_PARAM_MESSAGE = "text";
    public final static String URI_PARAM_ACCESSTOKEN = "accesskey";

    public final static String CONFIG_KEY_ACTIVE = "com.norvivan.smsinbound.aktiv";
    /**
     * Holds semicolon-separated entries, each a phone number or sender name.
     */
    public final static String CONFIG_KEY_SENDER = "com.norvivan.smsinbound.sender";
    public final static String CONFIG_KEY_ACCESSTOKEN = "com.norvivan.smsinbound.accesstoken";

    /**
     * Written by the receiver for every incoming PDU.
     */
    public final static String LAST_SMS_SENDER = "com.norvivan.smsinbound.last.sender";
    public final static String LAST_SMS_SENDER_DISPLAY = "com.norvivan.smsinbound.last.sender_display";
}
