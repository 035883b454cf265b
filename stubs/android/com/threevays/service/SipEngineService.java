/*
 * Replacement for the threevays SIP engine service, which no registry serves: it registers the stored
 * account with one SIP REGISTER over UDP and reports the answer as the real stack does.
 */
package com.threevays.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.selsafen.ui2.generic.AppConfig;
import com.threevays.stack.threevaysUA;

public class SipEngineService extends Service {
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public SipEngineService getService() {
            return SipEngineService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void init_lib() {
        threevaysUA.context = getApplicationContext();
    }

    /** Registers the stored user at the SIP host (through the outbound proxy when one is set). */
    public void register(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String user = prefs.getString(AppConfig.userNameKey, "");
                String host = prefs.getString(AppConfig.userIpKey, "");
                String port = prefs.getString(AppConfig.sipPortKey, "5060");
                String sendHost = prefs.getString(AppConfig.outboundHostKey, host);
                String sendPort = prefs.getString(AppConfig.outboundPortKey, port);
                int code = 408;
                String reason = "Request Timeout";
                try {
                    String answer = threevaysUA.exchange(sendHost, Integer.parseInt(sendPort),
                            "REGISTER sip:" + host + " SIP/2.0\r\n"
                                    + "Via: SIP/2.0/UDP " + host + ";branch=z9hG4bK" + System.nanoTime() + "\r\n"
                                    + "From: <sip:" + user + "@" + host + ">;tag=" + System.nanoTime() + "\r\n"
                                    + "To: <sip:" + user + "@" + host + ">\r\n"
                                    + "Call-ID: " + System.nanoTime() + "@" + host + "\r\n"
                                    + "CSeq: 1 REGISTER\r\n"
                                    + "Contact: <sip:" + user + "@" + host + ">\r\n"
                                    + "Expires: 3600\r\n"
                                    + "Content-Length: 0\r\n\r\n");
                    String[] status = answer.substring(0, answer.indexOf("\r\n")).split(" ", 3);
                    code = Integer.parseInt(status[1]);
                    reason = status[2];
                } catch (Exception e) {
                }
                context.sendBroadcast(new Intent(AppConfig.statusAction)
                        .putExtra("from", "REG").putExtra("statusCode", code).putExtra("data", reason));
            }
        }).start();
    }
}
