/*
 * Takes a call's numeric status and its text; CallLandingActivity shows only the text.
 */
package com.selsafen.ui2.listeners;

public interface CallStatusListener {
    void onCallStatus(int callStatus, String data);
}
