/*
 * Unit tests of CameraHandler against Robolectric's shadow camera. They cover preview size and fps
 * choice, the capability query for controls with a single option, zoom clamping, exposure mapping,
 * the white balance name/index round trip, and the error when no camera opens. setUp registers one
 * back-facing camera as id 0 and opens it, so handler.camera is set in each test except under
 * RefusedCamera.
 */
package com.telsavia.droidcamx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@SuppressWarnings("deprecation")
@RunWith(RobolectricTestRunner.class)
public class CameraHandlerTest {
    CameraHandler handler;
    /**
     * JUnit makes a new instance for each test, so every test starts with a fresh Config.
     */
    CameraSettings.Config conf = new CameraSettings.Config();

    @Before
    public void setUp() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Must be registered before the handler is built and opened, so that camera 0 exists.
        ShadowCamera.addCameraInfo(0, info);
        handler = new CameraHandler(RuntimeEnvironment.getApplication(), 0);
        handler.openCamera();
    }

    void sizes(int... wh) {
        Camera.Parameters params = handler.camera.getParameters();
        // The listed sizes are added to the parameters and written back with setParameters, so
        // startPreview reads them from the camera.
        shadowOf(params).initSupportedPreviewSizes();
        for (int i = 0; i < wh.length; i += 2)
            shadowOf(params).addSupportedPreviewSize(wh[i], wh[i + 1]);
        handler.camera.setParameters(params);
    }

    @Test
    public void startPreviewPicksTheNearestSizeOfTheRatioThenAnyAndTheFpsRange() {
        sizes(320, 240, 1280, 720, 1920, 1080);
        // A portrait 720×1280 request gets 1280×720, the 16:9 size nearest in area. The chosen fps
        // range must top out at 30000, which is 30 fps in Android's per-1000 units.
        conf.requestedWidth = 720;
        conf.requestedHeight = 1280;
        assertEquals(0, handler.startPreview(conf));
        assertEquals(1280, handler.previewWidth);
        assertEquals(720, handler.previewHeight);
        int[] fps = new int[2];
        handler.camera.getParameters().getPreviewFpsRange(fps);
        assertEquals(30000, fps[1]);

        // 1500×1500 is square, and neither 4:3 nor 16:9 matches, so the choice falls back to any
        // size; 1920 is expected.
        handler.openCamera();
        sizes(320, 240, 1920, 1080);
        conf.requestedWidth = 1500;
        conf.requestedHeight = 1500;
        assertEquals(0, handler.startPreview(conf));
        assertEquals(1920, handler.previewWidth);
    }

    @Test
    public void singleModeControlsAreUnsupported() {
        Camera.Parameters params = handler.camera.getParameters();
        // Focus and white balance each offer a single option and get index -1, meaning
        // unsupported. Antibanding offers two and gets index 0.
        shadowOf(params).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_FIXED);
        params.set("whitebalance-values", "auto");
        params.set("antibanding-values", "auto,50hz");
        handler.camera.setParameters(params);
        CameraHandler.CameraState state = handler.new CameraState();
        assertTrue(handler.queryCameraCaps(state));
        assertEquals(-1, state.focusModeIndex);
        assertEquals(-1, state.whiteBalanceIndex);
        assertEquals(0, state.antibandingIndex);
    }

    @Test
    public void zoomClampsAndExposureMapsOntoTheCameraRange() {
        assertEquals(0, handler.startPreview(conf));
        CameraHandler.CameraState state = conf.cameraStates[0];
        state.maxZoomLevel = 5;
        // 9 exceeds the maximum of 5, so the level stops at 5.
        handler.setZoom(9, conf);
        assertEquals(5, state.zoomLevel);
        // With false, a change of 7 from level 5 must end at 0 rather than -2.
        handler.changeZoom(7, false, conf);
        assertEquals(0, state.zoomLevel);

        int min = state.minExposureCompensation, max = state.maxExposureCompensation;
        // 99 must land on the camera's maximum and -5 on its minimum. 50 maps to min + 50 ×
        // exposureSteps / 100 in integer math: with min -12 and 24 steps, that is 12 - 12 = 0.
        handler.setExposureCompensation(99, conf);
        assertEquals(max, handler.camera.getParameters().getExposureCompensation());
        handler.setExposureCompensation(-5, conf);
        assertEquals(min, state.exposureCompensation);
        handler.setExposureCompensation(50, conf);
        assertEquals(50 * handler.exposureSteps / 100 + min, state.exposureCompensation);
    }

    @Test
    public void whiteBalanceNamesAndIndexesRoundTrip() {
        // Indexes 0 to 7 each map to a name and back to the same index.
        for (int i = 0; i <= 7; i++)
            assertEquals(i, CameraHandler.parseWhiteBalance(CameraHandler.whiteBalanceName(i)));
        // An unknown name parses to 0, and an out-of-range index such as 42 gives the auto name.
        assertEquals(0, CameraHandler.parseWhiteBalance("unknown"));
        assertEquals(Camera.Parameters.WHITE_BALANCE_AUTO, CameraHandler.whiteBalanceName(42));
    }

    /** A camera that the system refuses to open. */
    @Implements(Camera.class)
    public static class RefusedCamera extends ShadowCamera {
        /**
         * Both open overloads throw, the no-argument one by delegating to open(0). So setUp's
         * openCamera leaves handler.camera null when this shadow is active.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }

        @Implementation
        protected static Camera open() {
            return open(0);
        }
    }

    @Test
    @Config(shadows = RefusedCamera.class)
    public void noCameraGivesTheOpenError() {
        assertEquals(null, handler.camera);
        // startPreview returns the string resource id err_camera_open instead of 0.
        assertEquals(R.string.err_camera_open, handler.startPreview(conf));
    }
}
