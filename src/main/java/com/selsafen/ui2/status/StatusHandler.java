/*
 * Writes each status as the subtitle of MainActivity.instance's action bar, read on every call, so
 * that activity must already exist.
 */
package com.selsafen.ui2.status;

import com.selsafen.ui2.MainActivity;
import com.selsafen.ui2.listeners.StatusListener;

/** Shows the registration and call status as the main toolbar's subtitle. */
public class StatusHandler implements StatusListener {
    @Override
    public void showStatus(String status) {
        MainActivity.instance.getSupportActionBar().setSubtitle(status);
    }
}
