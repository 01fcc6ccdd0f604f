/*
 * Runs the phone side as an Android service. onCreate builds a main-looper handler that routes
 * every message to handle, builds the camera, the stream controller and the audio handler from the
 * stored preferences, then starts the servers. The servers and the controller post numbered
 * messages to that handler: stream and audio requests, camera controls, battery and status
 * updates, and errors. handle turns each message into a call on the controller, the camera or the
 * audio handler. startServers makes new server objects each time; reset pairs it with stopServers
 * so that a restart reads fresh settings.
 */
package com.telsavia.dc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Toast;

import com.telsavia.droidcamx.CameraHandler;
import com.telsavia.droidcamx.HttpServer;
import com.telsavia.droidcamx.R;
import com.telsavia.droidcamx.StreamController;
import com.telsavia.droidcamx.Util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.Collections;

/**
 * The phone app's service: the main server (usb) and, with use_tls, the web server
 * (webServer), the camera and its stream controller (encoder), and the audio stream.
 */
@SuppressWarnings("deprecation")
public class DroidCamService extends Service {
    /**
     * Lets a bound activity in the same process reach this service object directly.
     */
    public class ServiceBinder extends Binder {
        public DroidCamService getService() {
            return DroidCamService.this;
        }
    }

    public final IBinder binder = new ServiceBinder();
    /**
     * Set by a bound client; it receives message 30 whenever the status may have changed.
     */
    public Handler clientHandler;
    public Handler handler;
    /**
     * STATE_RUNNING from the end of startServers until stopServers, STATE_IDLE otherwise.
     */
    public int state = StreamController.STATE_IDLE;
    /**
     * Set when a logged message starts with "Server Error"; cleared by startServers.
     */
    public boolean stopped;
    public StreamController encoder;
    public boolean previewReady;
    public int wifiIp;
    public HttpServer usb;
    public HttpServer webServer;
    /**
     * 1 when usb_only is set, else 0.
     */
    public int connectionMode;
    public AudioHandler3 audio;
    public int port;
    public int webPort;

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper, so handle and every controller call it makes run on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                handle(msg);
            }
        };
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // List preferences store strings, hence the parse; a non-numeric value throws
        // NumberFormatException here.
        CameraHandler camera = new CameraHandler(this, Integer.parseInt(prefs.getString("camera", "0")));
        encoder = new StreamController(this, handler, camera);
        audio = new AudioHandler3((AudioManager) getSystemService(Context.AUDIO_SERVICE), handler,
                prefs.getBoolean("bth_sco_link", false), Integer.parseInt(prefs.getString("audio_source", "0")),
                prefs.getBoolean("noise_suppress", false));
        startServers();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stopServers();
        // The recorder is released last, after stopServers has already stopped audio streaming.
        audio.releaseRecorder();
        super.onDestroy();
    }

    /** Reads the settings and starts the servers on them. */
    public void startServers() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        port = Integer.parseInt(prefs.getString("port", "4747"));
        webPort = Integer.parseInt(prefs.getString("web_port", "4848"));
        boolean usbOnly = prefs.getBoolean("usb_only", false);
        String user = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        // Builds the user:password token in Base64 without line breaks, as "a" and "b" give
        // "YTpi"; the token is empty when either part is empty.
        String token = user.isEmpty() || password.isEmpty() ? ""
                : Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
        encoder.camera.cameraId = Integer.parseInt(prefs.getString("camera", "0"));
        connectionMode = usbOnly ? 1 : 0;
        stopped = false;

        usb = new HttpServer(this, handler, usbOnly);
        usb.iStreamer = encoder;
        // The plain server always starts on port; the TLS server below starts only with use_tls,
        // on webPort with the stored keystore.
        usb.startRequestThread(port, false, token, null);
        if (prefs.getBoolean("use_tls", false)) {
            webServer = new HttpServer(this, handler, usbOnly);
            webServer.iStreamer = encoder;
            webServer.startRequestThread(webPort, true, token, prefs.getString("tls_keystore", ""));
        }

        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // WifiManager reports the address as one int; it is 0 when the Wi-Fi service is missing.
        wifiIp = wifi != null ? wifi.getConnectionInfo().getIpAddress() : 0;
        // Room for at most eight addresses; any further ones are dropped.
        byte[][] addr = new byte[8][];
        int num = getLocalAddresses(addr);
        encoder.state.streamUrls = new String[num];
        for (int i = 0; i < num; i++)
            encoder.state.streamUrls[i] = "http://" + (addr[i][0] & 0xff) + "." + (addr[i][1] & 0xff) + "."
                    + (addr[i][2] & 0xff) + "." + (addr[i][3] & 0xff) + ":" + port + "/video";
        state = StreamController.STATE_RUNNING;
        // Message 24 refreshes the battery level on the server; 30 tells the client that the
        // status changed.
        handler.sendEmptyMessage(24);
        handler.sendEmptyMessage(30);
    }

    /** Stops the streams and the servers, and waits for the servers to close their ports. */
    public void stopServers() {
        // stopStream closes the stream socket and frees the camera before the servers go down.
        encoder.stopStream();
        audio.stop();
        for (HttpServer server : new HttpServer[] {usb, webServer}) {
            // Servers never started, or left without a request thread, are skipped.
            if (server == null || server.requests == null)
                continue;
            server.stop();
            try {
                // Waits at most one second per server for its request thread to end; an interrupt
                // only cuts the wait short.
                server.requests.join(1000);
            } catch (InterruptedException ignored) {
            }
        }
        // webServer is cleared so that a later start without use_tls leaves it null; usb is
        // replaced by the next startServers.
        webServer = null;
        state = StreamController.STATE_IDLE;
    }

    /** Restarts the servers with fresh settings. */
    public void reset() {
        stopServers();
        startServers();
    }

    /** Fills addr with the IPv4 addresses of the interfaces that are up and not loopback; returns their count. */
    public int getLocalAddresses(byte[][] addr) {
        int num = 0;
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback())
                    continue;
                for (InetAddress ia : Collections.list(ni.getInetAddresses())) {
                    // Only IPv4 addresses are kept, and filling stops at addr.length.
                    if (ia instanceof Inet4Address && num < addr.length)
                        addr[num++] = ia.getAddress();
                }
            }
        } catch (Exception e) {
            // A failure while enumerating is logged, and the count found so far is returned.
            Util.log(e.toString());
        }
        return num;
    }

    public void notifyClient() {
        // True only while an encoder exists and its renderer has a texture surface for the
        // preview.
        previewReady = encoder.videoEncoder != null && encoder.videoEncoder.glRenderer.hasTextureSurface();
        if (clientHandler != null)
            clientHandler.sendEmptyMessage(30);
    }

    public void startAudio(Socket socket, HttpServer.UdpHolder udp, int frameMode) {
        // startStreaming is not tried when audio is disabled. A refused socket request is closed;
        // a UDP request has no socket to close.
        if (!encoder.audioEnabled || !audio.startStreaming(socket, udp, frameMode)) {
            Util.log("audio request refused");
            if (socket != null)
                HttpServer.closeAsync(socket);
        }
    }

    public void handle(Message msg) {
        CameraHandler camera = encoder.camera;
        // Codes without a case are ignored.
        switch (msg.what) {
            case 0:
                Util.log(String.valueOf(msg.obj));
                // Only messages starting with "Server Error" mark the service stopped and refresh
                // the client; the rest are just logged.
                if (String.valueOf(msg.obj).startsWith("Server Error")) {
                    stopped = true;
                    notifyClient();
                }
                break;
            case 2:
                // Codes 2, 17 and 26 carry a TCP socket, with frame modes 0, 1 and 2; codes 16 and
                // 27 carry a UDP holder, with modes 1 and 2.
                startAudio((Socket) msg.obj, null, 0);
                break;
            case 17:
                startAudio((Socket) msg.obj, null, 1);
                break;
            case 26:
                startAudio((Socket) msg.obj, null, 2);
                break;
            case 16:
                startAudio(null, (HttpServer.UdpHolder) msg.obj, 1);
                break;
            case 27:
                startAudio(null, (HttpServer.UdpHolder) msg.obj, 2);
                break;
            case 3:
            case 6:
            case 22: {
                HttpServer.Streamer s = (HttpServer.Streamer) msg.obj;
                // Code 3 forces the applet mode, 6 forces MJPEG, and 22 takes the mode from the
                // request.
                int mode = msg.what == 3 ? StreamController.MODE_APPLET
                        : msg.what == 6 ? StreamController.MODE_MJPEG : s.mode;
                encoder.startStream(s.socket, s.width, s.height, mode);
                break;
            }
            case 5:
                // Ends both the video and the audio of the client.
                encoder.stopStream();
                audio.stop();
                break;
            case 9:
                // arg1 carries the value of the camera setting for codes 9, 10, 20 and 32.
                camera.setWhiteBalance(msg.arg1, encoder.config);
                break;
            case 10:
                camera.setZoom(msg.arg1, encoder.config);
                break;
            case 11:
            case 12:
                // Moves one step, with the direction flag true for code 11 and false for 12.
                camera.changeZoom(1, msg.what == 11, encoder.config);
                break;
            case 13:
                camera.autoFocus(encoder.config);
                break;
            case 14:
                camera.toggleFlash(encoder.config);
                break;
            case 15:
                camera.takePicture();
                break;
            case 20:
                camera.setAutoExposureLock(msg.arg1, encoder.config);
                break;
            case 32:
                camera.setExposureCompensation(msg.arg1, encoder.config);
                break;
            case 24: {
                // With a null receiver the call only fetches the sticky battery intent and
                // registers nothing.
                Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                // Scales the level to a percentage: level 45 of scale 50 gives 90; a missing level
                // reads as 0.
                if (battery != null && usb.requests != null)
                    usb.requests.batteryLevel = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100
                            / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                break;
            }
            case 40:
                Toast.makeText(this, R.string.client_old, Toast.LENGTH_LONG).show();
                break;
            case 30:
            // 196 is handled the same as 30.
            case 196:
                notifyClient();
                break;
        }
    }
}
