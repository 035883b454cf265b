/*
 * Shows the call status in a single TextView and keeps AppConfig.callScreenActive true only
 * between onResume and onPause. Because statusText is static, onCallStatus writes into the view of
 * the most recently created instance. MainTest shows that a status reaches this screen only while
 * the screen is in front.
 */
package com.selsafen.ui2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.selsafen.ui2.generic.AppConfig;
import com.selsafen.ui2.listeners.CallStatusListener;

/** The call screen: one text with the status of the call. */
public class CallLandingActivity extends Activity implements CallStatusListener {
    static TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        statusText = new TextView(this);
        setContentView(statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppConfig.callScreenActive = true;
    }

    @Override
    protected void onPause() {
        AppConfig.callScreenActive = false;
        super.onPause();
    }

    @Override
    public void onCallStatus(int callStatus, String data) {
        statusText.setText(data);
    }
}
