/*
 * Replacement for the threevays SIP stack's user agent, which no registry serves: the members the app
 * calls, done over plain UDP. It places no calls.
 */
package com.threevays.stack;

import android.content.Context;
import android.content.Intent;

import com.selsafen.ui2.generic.AppConfig;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class threevaysUA {
    private static final int TIMEOUT_MILLIS = 3000;
    /** Where the stack broadcasts; SipEngineService.init_lib hands it in. */
    public static Context context;

    /** Sends the opcode to "host:port" and broadcasts the answer, or 408 when none comes. */
    public static void fetchOpcode(final String server, final String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = 408;
                String response = "";
                try {
                    response = exchange(server.split(":")[0], Integer.parseInt(server.split(":")[1]), code);
                    status = 200;
                } catch (IOException e) {
                }
                context.sendBroadcast(new Intent(AppConfig.udpAction)
                        .putExtra("udpstatus", status).putExtra("udpresponse", response));
            }
        }).start();
    }

    /** Sends one datagram and waits for one answer. */
    public static String exchange(String host, int port, String message) throws IOException {
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setSoTimeout(TIMEOUT_MILLIS);
            byte[] out = message.getBytes("UTF-8");
            socket.send(new DatagramPacket(out, out.length, InetAddress.getByName(host), port));
            DatagramPacket in = new DatagramPacket(new byte[8192], 8192);
            socket.receive(in);
            return new String(in.getData(), 0, in.getLength(), "UTF-8");
        } finally {
            socket.close();
        }
    }

    /** The replacement keeps no socket between requests, so a restart has nothing to reopen. */
    public static void stackRestart(String name, String config) {
    }

    public int isActiveCall() {
        return 0;
    }
}
