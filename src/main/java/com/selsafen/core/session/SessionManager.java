/*
 * Registers the SIP service once: start acts only when a service exists and the flag is false;
 * stop clears the flag so start registers again.
 */
package com.selsafen.core.session;

import com.selsafen.ui2.generic.AppConfig;

public class SessionManager {
    public static void start() {
        if (AppConfig.sipService != null && !AppConfig.registered) {
            AppConfig.sipService.register(AppConfig.sipService);
            AppConfig.registered = true;
        }
    }

    public static void stop() {
        AppConfig.registered = false;
    }
}
