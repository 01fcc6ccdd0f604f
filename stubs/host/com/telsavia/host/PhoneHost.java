/*
 * Stand-in for the phone: Robolectric is Android here, and this launcher does what the phone's
 * system and devices would. It gives the app a back camera (ShadowCamera) whose preview delivers
 * a moving NV21 test pattern, a microphone (ShadowAudioRecord) that gives a 440 Hz tone, a
 * battery and the app's permissions; it sets the settings, creates DroidCamService and hands its
 * binder to bindService, starts MainActivity and keeps the main looper running.
 * Not part of the test run: mvn -pl 002_telsavia test -Dtest=PhoneHost -Dhost.seconds=300
 */
package com.telsavia.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.telsavia.dc.DroidCamService;
import com.telsavia.droidcamx.CameraHandler;
import com.telsavia.droidcamx.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class PhoneHost {
    public static final int FRAME_MS = 66;
    public static final int TONE_HZ = 440;
    public static final int TONE_RATE = 44100;
    // the pattern's bars as Y, U, V: red, green, blue, white
    public static final int[][] BARS = {{82, 90, 240}, {145, 54, 34}, {41, 240, 110}, {235, 128, 128}};

    public static int frameNo;
    public static Camera fedCamera;
    public static int nextBuffer;
    public static long nextFrameAt;

    /** Installs the devices and the settings, given as name, value pairs ("true"/"false" for switches). */
    public static void installDevices(String... settings) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String log = System.getenv("DROIDCAM_LOG");
        if (log != null)
            ShadowLog.stream = new PrintStream(new FileOutputStream(log, true), true);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long sample;

            @Override
            public int readInShortArray(short[] buf, int offset, int len, boolean blocking) {
                for (int i = 0; i < len; i++, sample++)
                    buf[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * TONE_HZ * sample / TONE_RATE));
                try {
                    Thread.sleep(len * 1000L / TONE_RATE);
                } catch (InterruptedException e) {
                    return 0;
                }
                return len;
            }
        });
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 87).putExtra(BatteryManager.EXTRA_SCALE, 100));
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit();
        for (int i = 0; i + 1 < settings.length; i += 2) {
            if (settings[i + 1].equals("true") || settings[i + 1].equals("false"))
                prefs.putBoolean(settings[i], Boolean.parseBoolean(settings[i + 1]));
            else
                prefs.putString(settings[i], settings[i + 1]);
        }
        prefs.commit();
    }

    /** Creates the service, hands its binder to bindService and starts the launcher activity. */
    public static ActivityController<MainActivity> startApp() {
        Application app = RuntimeEnvironment.getApplication();
        DroidCamService service = Robolectric.setupService(DroidCamService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DroidCamService.class), service.onBind(null));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Delivers a test pattern frame to the camera's preview callback, in the next buffer the app queued. */
    public static boolean feedFrame(CameraHandler handler) {
        Camera camera = handler.camera;
        if (camera == null || !handler.previewRunning)
            return false;
        if (camera != fedCamera) {
            fedCamera = camera;
            nextBuffer = 0;
        }
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        if (nextBuffer >= buffers.size())
            return false;
        byte[] buf = buffers.get(nextBuffer++);
        fillPattern(buf, handler.previewWidth, handler.previewHeight, frameNo++);
        shadowOf(camera).invokePreviewCallback(buf);
        return true;
    }

    /** Four vertical bars (red, green, blue, white) that move right by 8 pixels a frame. */
    public static void fillPattern(byte[] nv21, int width, int height, int frame) {
        int bar = Math.max(1, width / BARS.length);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int[] c = BARS[((x + frame * 8) / bar) % BARS.length];
                nv21[y * width + x] = (byte) c[0];
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    nv21[uv] = (byte) c[2];
                    nv21[uv + 1] = (byte) c[1];
                }
            }
        }
    }

    /** Runs the main looper and the camera for ms milliseconds. */
    public static void run(long ms, CameraHandler camera) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() >= nextFrameAt && feedFrame(camera))
                nextFrameAt = System.currentTimeMillis() + FRAME_MS;
            Thread.sleep(5);
        }
    }

    @Test
    public void serve() throws Exception {
        installDevices("port", System.getProperty("host.port", "4747"), "usb_only", System.getProperty("host.usb_only", "true"));
        ActivityController<MainActivity> activity = startApp();
        DroidCamService service = activity.get().connection.service;
        System.out.println("serving on 127.0.0.1:" + service.port);
        run(Long.getLong("host.seconds", 60) * 1000, service.encoder.camera);
        activity.stop();
        service.onDestroy();
    }
}
