/*
 * Takes one status line as text; StatusHandler puts it in the toolbar.
 */
package com.selsafen.ui2.listeners;

public interface StatusListener {
    void showStatus(String status);
}
