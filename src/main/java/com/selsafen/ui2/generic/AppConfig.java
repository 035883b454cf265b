/*
 * Holds process-wide settings and state in public static fields: server addresses, broadcast
 * action names, preference keys, and the SIP flags that SessionManager, BaseActivity.shutdown and
 * CallLandingActivity read and write. Nothing guards these fields, so any class may change them.
 * AppCase resets the flags and addresses before each test because statics survive between tests.
 * getErrorMessage turns a registration or server status code into the text shown to the user.
 */
package com.selsafen.ui2.generic;

import android.media.AudioManager;

import com.threevays.service.SipEngineService;
import com.threevays.stack.threevaysUA;

public class AppConfig {
    // Servers: settings, pointed at this machine
    public static String baseUrl = "http://127.0.0.1:8080/";
    public static String opcodeServer = "127.0.0.1:9090";
    public static String opcodeRetryServer = "127.0.0.1:9091";
    public static String opcodePrefix = "OP";

    // Broadcast actions
    public static String udpAction = "com.bitcompro.app.UDP";
    public static String statusAction = "com.bitcompro.app.STATUS";
    // Held only by apps signed as this one: no other app can send the actions above
    public static String broadcastPermission = "com.bitcompro.app.permission.BROADCAST";

    // Preference keys
    public static String phoneNumberKey = "phonenumber";
    /**
     * Same key as phoneNumberKey, so the display name and the phone number are one preference;
     * after provisioning, MainTest finds the full number as the toolbar title.
     */
    public static String displayNameKey = phoneNumberKey;
    public static String otpKey = "otp";
    public static String userIpKey = "user_host";
    public static String userNameKey = "userName_preference";
    public static String passwordKey = "userName_password";
    public static String sipPortKey = "userName_port";
    public static String outboundHostKey = "outbound_host";
    public static String outboundPortKey = "outbound_port";
    public static String opcodeKey = "opcode";
    public static String headerKey = "header";
    public static String footerKey = "footer";
    public static String balanceKey = "balance";
    public static String autoLoginKey = "autologin";
    public static String platinumKey = "platinum";
    public static String bgColorKey = "bgColor";
    public static String settingsKey = "settings";
    public static String signedInKey = "signedin";
    public static String authTokenKey = "auth_token";
    public static String userIdKey = "user_id";
    public static String userEmailKey = "user_email";
    public static String rememberMeKey = "remember_me";
    public static String notificationsKey = "notifications";
    public static String headerColorKey = "header_color";
    public static String menuHeaderColorKey = "menu_header_color";
    public static String callButtonColorKey = "call_button_color";
    public static String dialPadColorKey = "dial_pad_color";

    public static boolean debug = false;

    public static int offscreenPageLimit = 1;

    // SIP stack state
    public static threevaysUA sipStack = new threevaysUA();
    public static String stackConfig = "udp";
    /**
     * Null until set; SessionManager.start and BaseActivity.shutdown check for null before using
     * it.
     */
    public static SipEngineService sipService;
    public static boolean libInitialized = false;
    /**
     * Set by SessionManager.start after it asks to register, and cleared by stop and by
     * BaseActivity.shutdown; start skips registering while it is true.
     */
    public static boolean registered = false;
    public static boolean registrationError = false;
    public static String registrationErrorMessage;
    /**
     * True only while CallLandingActivity is between onResume and onPause.
     */
    public static boolean callScreenActive = false;
    public static AudioManager audioManager;

    public static String getErrorMessage(int code) {
        switch (code) {
            // MainTest expects this text both as a toast and as the toolbar subtitle after an
            // unknown user is refused.
            case 403:
                return "Registration refused: unknown user";
            case 408:
                return "Server not answering";
            case 500:
                return "Server error";
            case 520:
                return "Session ended, please sign in again";
            case 521:
                return "Server changed";
            case 522:
                return "Network error";
            case 2006:
                return "Registration failed";
            // Any other code reads as "Error " followed by the number; for example, 404 gives
            // "Error 404".
            default:
                return "Error " + code;
        }
    }
}
