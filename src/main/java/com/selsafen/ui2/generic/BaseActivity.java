/*
 * shutdown stops the SIP service if one is set and clears both flags, so a later
 * SessionManager.start registers again.
 */
package com.selsafen.ui2.generic;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    public static void shutdown() {
        if (AppConfig.sipService != null) {
            AppConfig.sipService.stopSelf();
        }
        AppConfig.libInitialized = false;
        AppConfig.registered = false;
    }
}
