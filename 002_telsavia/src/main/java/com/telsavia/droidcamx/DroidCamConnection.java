/*
 * Wraps a bound DroidCamService for client screens. startAndBind starts and binds the service, the
 * ServiceConnection callback stores it and hands it the client Handler, and unbind detaches that
 * Handler before releasing the binding. Most getters and commands first check isConnected, which
 * needs both a successful bind and a live service reference, and return fixed defaults otherwise.
 * Commands reach the service as messages on its handler or as direct calls on its encoder.
 * updateStatus builds the status text, settings button and connection icon from these same
 * getters.
 */
package com.telsavia.droidcamx;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telsavia.dc.DroidCamService;

import java.util.Locale;

public class DroidCamConnection
{
    /**
     * Client Handler given to the service on connect, also used here to report a failed start.
     */
    public Handler handler;
    public DroidCamService service = null;
    /**
     * Result of the last bindService call; cleared only by unbind.
     */
    public boolean bound = false;

    /* * * * * * * * * * Constructor * * * * * * * * * * */
    public DroidCamConnection(Handler handler) {
        this.handler = handler;
    }

    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((DroidCamService.ServiceBinder) binder).getService();
            // The Handler is installed before sending message 30, so the service can message this
            // client from then on.
            service.clientHandler = handler;
            service.clientHandler.sendEmptyMessage(30);
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bound stays true here, so isConnected turns false while unbind still knows to call
            // unbindService.
            service = null;
        }
    };


    // * * * * * * * * * * Connection Setup * * * * * * * * * * *
    public int getServiceState()
    {
        // Returns -1 when not connected.
        return (isConnected() ? service.state : -1);
    }

    /**
     * No connection check: service must be set, which updateStatus ensures by reaching this only
     * after hasUsbPort returned true.
     */
    public boolean isServiceStopped() { return service.stopped; }

    public void startAndBind(Intent startIntent, Context ctx)
    {
        Util.log("bind");

        // Guard keeps repeated calls from starting and binding a second time while a binding is
        // held.
        if (!bound) {
            try {
                ctx.startService(startIntent);
                // Flags of 0 do not create the service on bind, so the startService call above is
                // what brings it up.
                bound = ctx.bindService(startIntent, serviceConnection, 0);

            } catch (Exception e) {
                Util.log("Service Start failed:");
                Util.log(e.toString());

                // Sends the same message as a successful connect, so the client Handler is
                // notified either way.
                handler.sendEmptyMessage(30);
            }
        }
    }

    public void stopServiceWith(Intent stopIntent, Context ctx) { ctx.stopService(stopIntent); }

    public void unbind(Context ctx)
    {
        if (service != null) {
            // make sure not to get messages while unbinding
            service.clientHandler = null;
        }

        // Skipping this when not bound avoids unbinding a connection that was never registered.
        if (bound) {
            ctx.unbindService(serviceConnection);
            bound = false;
        }
    }

    // * * * * * * * * * * UI Helper calls * * * * * * * * * *
    public boolean isConnected() { return (bound && service != null); }
    public void resetService() {
        if (isConnected())
            service.reset();
    }
    public void sendMessage(int msg) {
        if (isConnected())
            service.handler.sendEmptyMessage(msg);
    }
    public void postMessage(int msg, int arg1, int arg2, Object obj) {
        if (isConnected())
            service.handler.obtainMessage(msg, arg1, arg2, obj).sendToTarget();
    }

    public boolean isEncoderRunning()
    {
        // Unlike isPreviewRunning, this does not check encoder for null.
        return (isConnected() && service.encoder.isEncoderRunning());
    }

    public void configureStream(int res_mode) {
        if (isConnected()) {
            service.encoder.configure(res_mode, false);
        }
    }

    public void setAudioEnabled(boolean aud) {
        if (isConnected())
            service.encoder.setAudioEnabled(aud);
    }
    public void attachPreview(TextureView preview) {
        // No isConnected check: calling this before the service is bound dereferences a null
        // service.
        service.encoder.attachPreview(preview);
    }
    public void setFrameRate(int rate) {
        if (isConnected())
            service.encoder.setFrameRate(rate);
    }
    public boolean isPreviewRunning()
    {
        return (isConnected()
                && service.encoder != null
                && service.encoder.state.previewRunning);
    }
    public boolean isPreviewReady() {
        return (isConnected() && service.previewReady);
    }
    public boolean isEncoderActive() {
        return (isConnected()
                && service.encoder != null
                && service.encoder.state.streaming);
    }


    /* * * * * * * * * * Client Gets * * * * * * * * * * */
    public boolean isSessionStarted() {
        return (isConnected() && service.encoder.isSessionStarted());
    }
    public boolean isSessionConnected() {
        return (isConnected() && service.encoder.isSessionConnected());
    }
    public boolean isSessionReady() {
        return (isConnected() && service.encoder.isSessionReady());
    }

    public int getStreamState()
    {
        // Falls back to 0 when not connected or no encoder exists.
        return (isConnected() && service.encoder != null
                ? (service.encoder.getStreamState()) : 0);
    }
    public int getWifiIp() {
        return (isConnected() ? service.wifiIp : 0);
    }
    /**
     * Like hasUsbPort, this is false when not connected. isHttpsEnabled reads service directly
     * and needs it to be set.
     */
    public boolean isUsbMode() {
        return (isConnected() && service.usb.localOnly);
    }
    public boolean isHttpsEnabled() {
        return (service.webServer != null
                && service.webServer.requests.secure);
    }
    public boolean hasUsbPort() {
        return (isConnected() && service.usb.running);
    }


    public int getConnectionMode() {
        // Falls back to 3 when not connected.
        return (isConnected() ? service.connectionMode : 3);
    }
    public String[] getStreamUrls() {
        return (isConnected() && service.encoder != null
                ? (service.encoder.state.streamUrls) : null);
    }

    /**
     * Same call as configureStream except that the second argument to configure is true.
     */
    public void configureMode(int resmode) {
        if (isConnected())
            service.encoder.configure(resmode, true);
    }


    public void setPaused(boolean paused)
    {
        if (isConnected() && service.encoder != null)
            service.encoder.setPaused(paused);
    }

    /* * * * * * * * * * Msgs for Up Status Update * * * * * * * * * * */
    public void updateStatus(Context ctx, Button sett, TextView note, TextView status, ImageView ic_status, View layout2, BitmapFactory.Options bmopt, int devport, int webport)
    {
        StringBuilder msg = new StringBuilder();
        // num is the count of entries getLocalAddresses filled, and only those are read below; it
        // is 0 when not connected.
        byte[][] addr = new byte[8][];
        int num = isConnected() ? service.getLocalAddresses(addr) : 0;
        int wifiIp = getWifiIp();
        String proto = "http";


        // Branches are tested in order and the first match wins. hasUsbPort is true only when
        // connected, so every later branch may read service directly.
        if (!hasUsbPort()) {
            msg.append(ctx.getString(R.string.disconnected));
            status.setText(R.string.disconnected);
            sett.setVisibility(View.GONE);
        }

        else if (isServiceStopped()) {
            status.setText(R.string.disconnected);
            msg.append(ctx.getString(R.string.stopped));
            sett.setText(R.string.re_start);
            sett.setVisibility(View.VISIBLE);
        }

        else if (isUsbMode()) {
            sett.setVisibility(View.GONE);
            status.setText(R.string.opt_usb_only);
            msg.append(String.format(Locale.US, "DroidCam Port: %d", devport));
        }

        // No USB and no LAN
        else if (num == 0) {
            status.setText(R.string.disconnected);
            sett.setText("WiFi " + ctx.getString(R.string.settings));
            sett.setVisibility(View.GONE);

            msg.append(String.format(Locale.US, "DroidCam Port: %d", devport));
        }

        // LAN and no USB
        else {
            sett.setVisibility(View.GONE);

            // A wifiIp of 0 means no WiFi address, so no address is labelled WiFi and no IP Cam
            // URLs are added.
            if (wifiIp != 0) {
                for (int i = 0; i < num; i++) {
                    byte[] ip = addr[i];

                    // wifiIp packs an IPv4 address with the first octet in the low byte, so
                    // 0x0100A8C0 reads as 192.168.0.1.
                    if ((ip[0] & 0xff) == (wifiIp & 0xff) &&
                        (ip[1] & 0xff) == ((wifiIp >>  8) & 0xff) &&
                        (ip[2] & 0xff) == ((wifiIp >> 16) & 0xff) &&
                        (ip[3] & 0xff) == ((wifiIp >> 24) & 0xff)) {

                        // Print LAN IP
                        msg.append(String.format(Locale.US,"WiFi IP: %1$d.%2$d.%3$d.%4$d\n",
                                ip[0] & 0xff, ip[1] & 0xff, ip[2] & 0xff, ip[3] & 0xff));
                        ip[0] = 0;
                        ip[1] = 0;
                        ip[2] = 0;
                        ip[3] = 0;
                    }
                }
                status.setText("WiFi");
            }
            else {
                status.setText("");
            }

            // Lists every remaining address, skipping those zeroed above as well as any that are
            // already 0.0.0.0.
            for (int i = 0; i < num; i++) {
                byte[] ip = addr[i];
                if (ip[0] == 0 && ip[1] == 0 && ip[2] == 0 && ip[3] == 0)
                    continue;
                msg.append(String.format(Locale.US, "Device IP: %1$d.%2$d.%3$d.%4$d\n",
                        ip[0] & 0xff, ip[1] & 0xff, ip[2] & 0xff, ip[3] & 0xff));
            }
            msg.append(String.format(Locale.US, "DroidCam Port: %d", devport));

            if (wifiIp != 0)
            {
                int port = devport;
                if (isHttpsEnabled()) {
                    proto = "https";
                    port = webport;
                }

                msg.append("\n\nIP Cam Access:");
                msg.append(String.format(Locale.US,  "\n %s://%d.%d.%d.%d:%d/",
                        proto,
                        (wifiIp & 0xff),
                        ((wifiIp >>  8) & 0xff),
                        ((wifiIp >> 16) & 0xff),
                        ((wifiIp >> 24) & 0xff), port));

                msg.append(String.format(Locale.US, "\n %s://%d.%d.%d.%d:%d/video",
                        proto,
                        (wifiIp & 0xff),
                        ((wifiIp >>  8) & 0xff),
                        ((wifiIp >> 16) & 0xff),
                        ((wifiIp >> 24) & 0xff), port));

                msg.append("\n");
            }
        }

        // The note is set once from the whole built string, after whichever branch ran.
        note.setText(msg.toString());

        // The USB icon appears only in USB mode (usb.localOnly). Every other state, including
        // disconnected, shows the WiFi icon.
        Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(),
                (isUsbMode() ? R.drawable.ic_connection_sm : R.drawable.ic_wifi_sm),
                bmopt);
        ic_status.setImageBitmap(bm);

        // The layout is made visible in every state, including disconnected.
        layout2.setVisibility(View.VISIBLE);
    }

}
