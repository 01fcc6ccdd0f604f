/*
 * End-to-end checks of the activity's status display, the restart button, server errors, the HTTP
 * camera controls, the battery endpoint and log sharing. Each test boots a fresh app with start.
 * Control tests start the preview first. They then send a request and poll the matching
 * CameraState field with until, instead of checking it once right after the answer arrives.
 */
package com.telsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.telsavia.droidcamx.CameraHandler;
import com.telsavia.droidcamx.MainActivity;
import com.telsavia.droidcamx.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class AppTest extends AppFixture {

    @Test
    public void appStartsWithTheServiceBoundAndShowsItsStatus() throws Exception {
        start();
        MainActivity main = activity.get();
        assertTrue(main.connection.isConnected());
        assertEquals(View.VISIBLE, main.layout2.getVisibility());
        assertEquals("Usb only", main.status.getText().toString());
        // port here is the value read back from the service in start.
        assertEquals("DroidCam Port: " + port, main.note.getText().toString());

        // the button restarts the servers with fresh settings
        Object server = service.usb;
        main.button.performClick();
        // The replacement servers must come back on the same port.
        assertTrue(until(() -> listening(port)));
        assertTrue(server != service.usb);
    }

    @Test
    public void theStatusShowsDisconnectedOnceTheServiceIsGone() throws Exception {
        start();
        MainActivity main = activity.get();
        // The callback is invoked directly with a null name. Handler message 30 is then sent and
        // the looper idled, so the UI update has run before the checks.
        main.connection.serviceConnection.onServiceDisconnected(null);
        main.connection.handler.sendEmptyMessage(30);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disconnected", main.status.getText().toString());
        assertEquals(View.GONE, main.button.getVisibility());
    }

    @Test
    public void aServerErrorShowsTheServiceStoppedWithTheRestartButton() throws Exception {
        // Holds a loopback port 50 above the counter, well clear of the next start's +2. Passing
        // it as the TLS web_port makes the server's bind fail. try-with-resources keeps the port
        // taken until the assertions are done.
        try (ServerSocket taken = new ServerSocket(nextPort + 50, 8, InetAddress.getByName("127.0.0.1"))) {
            start("use_tls", "true", "web_port", Integer.toString(taken.getLocalPort()));
            // stopped is set as a result of the failed start, so it is polled rather than read
            // once.
            assertTrue(until(() -> service.stopped));
            MainActivity main = activity.get();
            assertEquals("Stopped", main.note.getText().toString());
            assertEquals(View.VISIBLE, main.button.getVisibility());
        }
    }

    /** Starts the camera preview that the control requests act on. */
    CameraHandler startPreview() {
        CameraHandler camera = service.encoder.camera;
        // 0 is success. A failure gives a string resource id such as R.string.err_camera_open, as
        // CameraHandlerTest shows.
        assertEquals(0, service.encoder.startPreview());
        return camera;
    }

    @Test
    public void controlRequestsReachTheCamera() throws Exception {
        start();
        CameraHandler camera = startPreview();
        CameraHandler.CameraState state = service.encoder.config.cameraStates[0];
        // Raising the maximum puts one zoomin step (level 1) within range.
        state.maxZoomLevel = 10;

        assertTrue(request("GET /cam/1/zoomin HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 200 OK"));
        assertTrue(until(() -> state.zoomLevel == 1));

        // Reset to 0 so that reaching 5 can only come from the set_wb request.
        state.whiteBalanceIndex = 0;
        request("GET /cam/1/set_wb/daylight HTTP/1.1\r\n\r\n");
        assertTrue(until(() -> state.whiteBalanceIndex == 5));
        assertEquals("daylight", camera.camera.getParameters().getWhiteBalance());

        Camera.Parameters params = camera.camera.getParameters();
        // The shadow camera now reports the exposure lock as supported, so the set_exposure_lock
        // request can change autoExposureLockState.
        params.set("auto-exposure-lock-supported", "true");
        camera.camera.setParameters(params);
        request("GET /cam/1/set_exposure_lock HTTP/1.1\r\n\r\n");
        assertTrue(until(() -> state.autoExposureLockState == 1));
    }

    @Test
    public void ledToggleNeedsTorchSupport() throws Exception {
        start();
        CameraHandler camera = startPreview();
        CameraHandler.CameraState state = service.encoder.config.cameraStates[0];
        request("GET /cam/1/led_toggle HTTP/1.1\r\n\r\n");
        // until(() -> true) never calls PhoneHost.run. It only idles the main looper once, so the
        // first toggle is handled before flashState is read.
        until(() -> true);
        assertEquals(0, state.flashState);

        Camera.Parameters params = camera.camera.getParameters();
        // Torch is listed among the supported flash modes and torchSupported is set. With both,
        // the second toggle can move the camera from OFF to TORCH and flashState to 1.
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.camera.setParameters(params);
        state.torchSupported = true;
        request("GET /cam/1/led_toggle HTTP/1.1\r\n\r\n");
        assertTrue(until(() -> state.flashState == 1));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.camera.getParameters().getFlashMode());
    }

    @Test
    public void batteryAnswersTheLevelAndUnknownPathsGet400() throws Exception {
        start();
        // The body after the blank line must be exactly 87, and any other path must get a 400.
        assertTrue(request("GET /battery HTTP/1.1\r\n\r\n").endsWith("\r\n\r\n87"));
        assertTrue(request("GET /nothing HTTP/1.1\r\n\r\n").startsWith("HTTP/1.1 400 Bad Request"));
    }

    @Test
    public void sendLogsHandsTheGzipCaptureToTheChooserThroughTheProvider() throws Exception {
        start();
        // The logged line must appear in the capture, which shows that sendLogs includes lines
        // written through Util.log.
        Util.log("a line for the capture");
        Util.sendLogs(activity.get());
        // The started activity is the chooser. The sharing intent sits inside it as EXTRA_INTENT,
        // and that intent carries the stream URI.
        Intent chooser = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = email.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.telsavia.droidcamx.provider/logcat", uri.toString());
        // Reading through the content resolver makes the provider serve the data, which is then
        // gunzipped.
        try (InputStream in = new GZIPInputStream(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri))) {
            assertTrue(new String(in.readAllBytes()).contains("a line for the capture"));
        }
    }

    @Test
    public void anEmptyCaptureIsReported() throws Exception {
        start();
        // Truncates the log file named by the environment variable to zero bytes, so the next
        // capture comes out empty and sendLogs shows the error toast.
        new FileOutputStream(System.getenv("DROIDCAM_LOG")).close();
        Util.sendLogs(activity.get());
        assertEquals("Error: Got an empty log capture", ShadowToast.getTextOfLatestToast());
    }
}
