/*
 * Wraps the legacy android.hardware.Camera API: it opens a camera by index, picks a preview size
 * and frame rate, starts a preview with no display surface, and applies user controls such as
 * zoom, exposure, focus, white balance, antibanding, torch and auto-exposure lock, plus still
 * capture. Each camera's capabilities and current settings live in a CameraState held in
 * conf.cameraStates at position cameraId. startPreview creates that array and fills it through
 * queryCameraCaps. The control setters return without acting until previewRunning is true and that
 * array exists. releaseCamera stops the preview and frees the device, and pictureCallback saves
 * captured JPEGs.
 */
package com.telsavia.droidcamx;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class CameraHandler {
	/**
	 * Used for localized strings, toasts and the content resolver when saving pictures.
	 */
	public Context context;
	/**
	 * Index into cameraNames and conf.cameraStates; openCamera resets it to 0 when the device has
	 * fewer cameras than this.
	 */
	public int cameraId;
	/**
	 * One localized back/front label per camera; its length also sizes conf.cameraStates and
	 * bounds cameraId in startPreview.
	 */
	public String[] cameraNames = null;
	/**
	 * Reused scratch object: after the constructor it holds the last camera's info, and openCamera
	 * refreshes it for cameraId.
	 */
	public Camera.CameraInfo cameraInfo;
	public boolean frontFacing = false;
	/**
	 * Number of frame buffers startPreview queues on the camera for non-AVC stream modes.
	 */
	public static int bufferCount = 4;
	/**
	 * Gate for every control method; set only after startPreview succeeds and cleared by
	 * stopPreview.
	 */
	public boolean previewRunning = false;
	/**
	 * Taken from the parameters the camera reports after setPreviewSize, so it is the size
	 * actually applied; 0 means no size was chosen.
	 */
	public int previewWidth;
	public int previewHeight;
	public boolean flashSupported;
	/**
	 * Count of integer EV steps between the min and max compensation, or 0 when the camera has no
	 * usable range.
	 */
	public int exposureSteps;
	public boolean focusSupported;
	public boolean whiteBalanceSupported;
	public boolean antibandingSupported;

	/**
	 * The file name has one-second resolution, so two captures within the same second get the same
	 * name. The stream is closed whether or not the write succeeded, and the preview is restarted
	 * because taking a picture stops it.
	 */
	public final Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] bytes, Camera camera) {
			String fileName = String.format("IMG-%s.jpg", new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()));
			OutputStream os = null;
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					os = openMediaStoreStream(fileName);
				} else {
					os = openFileStream(fileName);
				}
				// openOutputStream may return null, so this turns that into the same error path as
				// a thrown exception.
				if (os == null)
					throw new Exception("failed getting output stream");
				os.write(bytes);
				Toast.makeText(context, fileName +" saved", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Util.log("ERROR SAVING FILE:");
				Util.log(e.toString());
			}
			// Runs outside the first try so the stream is closed even after a failed write.
			try{ if (os != null) os.close(); } catch (Exception ignored) { }
			camera.startPreview();
		}

		@TargetApi(Build.VERSION_CODES.Q)
		public OutputStream openMediaStoreStream(String fileName) throws Exception {
			// A relative path under the shared Pictures collection; MediaStore creates the folder
			// as needed.
			String relativeLocation = Environment.DIRECTORY_PICTURES + File.separator + "DroidCamX";
			ContentValues contentValues = new ContentValues();
			contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
			contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
			contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);
			ContentResolver resolver = context.getContentResolver();
			// Creates the media row first; the returned Uri is then opened for writing the JPEG
			// bytes.
			Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
			if(imageUri == null)
				throw new Exception("MediaStore insert fails");
			return resolver.openOutputStream(imageUri);
		}

		// Pre-Q path: writes straight to a folder under the external storage root and creates the
		// folder on first use.
		public OutputStream openFileStream(String fileName) throws Exception {
			File saveImagePath = new File(
				Environment.getExternalStorageDirectory() + File.separator +
					"DroidCamX" + File.separator + "images"
			);
			// A failed mkdirs throws, which the caller's catch turns into a logged error.
			if(!saveImagePath.exists())
				if(!saveImagePath.mkdirs())
					throw new Exception("saveImagePath fails");
			File imageFile = new File(saveImagePath.getAbsolutePath() + File.separator + fileName);
			return new FileOutputStream(imageFile);
		}
	};

	public Camera camera = null;

	/**
	 * Per-camera record of capabilities and current settings. The index fields hold -1 when a
	 * control is unsupported. cameraIndex starts at -1, so startPreview queries capabilities the
	 * first time a record is used.
	 */
	public class CameraState {
		public int minExposureCompensation;
		public int maxExposureCompensation;
		public int exposureCompensation;
		public int maxZoomLevel;
		public int zoomLevel;
		public boolean torchSupported;
		/**
		 * 0 means torch off and 1 means torch on, as written by toggleFlash and queryCameraCaps.
		 */
		public int flashState;
		public int autoExposureLockState;
		public int cameraIndex=-1;
		/**
		 * setFocusMode stores 0 for auto and 3 for continuous video, and queryCameraCaps stores -1
		 * when focus cannot be controlled.
		 */
		public int focusModeIndex;
		public int whiteBalanceIndex;
		public int antibandingIndex;
	}

	/**
	 * Builds the camera labels but does not open a camera. With zero cameras reported, the count
	 * is raised to 1 so the array is never empty; getCameraInfo for that slot then fails, and the
	 * label falls back to back.
	 */
	public CameraHandler(Context context, int cameraId) {
		previewRunning = false;
		this.cameraId = cameraId;
		cameraInfo = new Camera.CameraInfo();
		this.context = context;
		int numberOfCameras = Camera.getNumberOfCameras();
		if (numberOfCameras == 0) {
			numberOfCameras = 1;
		}

		cameraNames = new String[numberOfCameras];

		for (int i=0; i<numberOfCameras; i++) {
			try{
				Camera.getCameraInfo(i, cameraInfo);
			} catch (Exception e) {
				Util.log("CameraHandler error");
				Util.log(e.toString());
				// Lets a failed query still produce a label instead of reusing the previous
				// camera's facing.
				cameraInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
			}
			cameraNames[i] = context.getString(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? R.string.back : R.string.front);
		}
	}

	/**
	 * Skips cameras without antibanding choices (-1) and repeated requests. On failure the stored
	 * index stays unchanged and the user sees a toast.
	 */
	public void setAntibanding(int state, CameraSettings.Config conf) {
		if (!previewRunning || conf.cameraStates == null)
			return;
		CameraState cameraState = conf.cameraStates[cameraId];
		if (cameraState.antibandingIndex < 0 || state == cameraState.antibandingIndex)
			return;
		try {
			Camera.Parameters params = camera.getParameters();
			params.setAntibanding(antibandingName(state));
			camera.setParameters(params);
			cameraState.antibandingIndex = state;
		} catch (Exception e) {
			Util.log("setAntibanding failed");
			Toast.makeText(context, R.string.e_not_supported, Toast.LENGTH_SHORT).show();
		}
	}

	// focus mode indexes 0 and 1 allow a manual autofocus trigger
	public static boolean isAutoFocusMode(int focusModeIndex) {
		return focusModeIndex == 0 || focusModeIndex == 1;
	}

	/**
	 * Maps 1 to 50 Hz, 2 to 60 Hz and 3 to off; 0 and any other value give auto.
	 */
	public static String antibandingName(int state) {
		switch (state) {
			case 1:
				return Camera.Parameters.ANTIBANDING_50HZ;
			case 2:
				return Camera.Parameters.ANTIBANDING_60HZ;
			case 3:
				return Camera.Parameters.ANTIBANDING_OFF;
			default:
				return Camera.Parameters.ANTIBANDING_AUTO;
		}
	}

	/**
	 * Always releases the current camera first. If opening by index fails, it falls back to
	 * Camera.open(), which opens the first back-facing camera. frontFacing is refreshed only when
	 * some camera opened.
	 */
	public final void openCamera() {
		Util.log("open camera: " + cameraId);
		releaseCamera();
		if (cameraId >= Camera.getNumberOfCameras()){
			cameraId = 0;
		}
		Util.log("opening camera " + cameraId);
		try {
			camera = Camera.open(cameraId);
		} catch (Exception e) {
			camera = null;
			Util.log("Camera.open( " + cameraId + " ) error: " + e.toString());
		}

		if (camera == null) {
			Util.log("trying default camera");
			try {
				camera = Camera.open();
			} catch (Exception e) {
				camera = null;
				Util.log("opening default camera failed" + e.toString());
			}
		}

		if (camera != null){
			try {
				Camera.getCameraInfo(cameraId, cameraInfo);
				frontFacing = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Same guards as setAntibanding: unsupported (-1) or unchanged indexes return early, and
	 * failures leave the stored index as it was.
	 */
	public void setWhiteBalance(int index, CameraSettings.Config conf ) {
		if (!previewRunning || conf.cameraStates == null)
			return;
		CameraState cameraState = conf.cameraStates[cameraId];
		if (cameraState.whiteBalanceIndex < 0 || index == cameraState.whiteBalanceIndex)
			return;
		try {
			Camera.Parameters params = camera.getParameters();
			params.setWhiteBalance(whiteBalanceName(index));
			camera.setParameters(params);
			cameraState.whiteBalanceIndex = index;
		} catch (Exception e) {
			Util.log("setWhiteBalance failed");
			Toast.makeText(context, R.string.e_not_supported, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Inverse of whiteBalanceName for 1 to 7; auto and any unknown name give 0. A null argument
	 * throws, as any string switch does.
	 */
	public static int parseWhiteBalance(String str) {
		switch (str) {
			case Camera.Parameters.WHITE_BALANCE_INCANDESCENT:
				return 1;
			case Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT:
				return 2;
			case Camera.Parameters.WHITE_BALANCE_TWILIGHT:
				return 3;
			case Camera.Parameters.WHITE_BALANCE_FLUORESCENT:
				return 4;
			case Camera.Parameters.WHITE_BALANCE_DAYLIGHT:
				return 5;
			case Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT:
				return 6;
			case Camera.Parameters.WHITE_BALANCE_SHADE:
				return 7;
		}
		return 0;
	}

	/**
	 * Maps 1 to 7 to the named presets; 0 and any other value give auto.
	 */
	public static String whiteBalanceName(int state) {
		switch (state) {
			case 1:
				return Camera.Parameters.WHITE_BALANCE_INCANDESCENT;
			case 2:
				return Camera.Parameters.WHITE_BALANCE_WARM_FLUORESCENT;
			case 3:
				return Camera.Parameters.WHITE_BALANCE_TWILIGHT;
			case 4:
				return Camera.Parameters.WHITE_BALANCE_FLUORESCENT;
			case 5:
				return Camera.Parameters.WHITE_BALANCE_DAYLIGHT;
			case 6:
				return Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT;
			case 7:
				return Camera.Parameters.WHITE_BALANCE_SHADE;
			default:
				return Camera.Parameters.WHITE_BALANCE_AUTO;
		}
	}

	/**
	 * Takes a 0 to 99 value and maps it onto the camera's integer EV range, writing only when the
	 * result differs from the stored value.
	 */
	public void setExposureCompensation(int value, CameraSettings.Config conf) {
		if (!previewRunning || conf.cameraStates == null)
			return;
		CameraState cameraState = conf.cameraStates[cameraId];
		// exposureSteps is set in startPreview. With 0 there is no usable EV range, so nothing is
		// changed.
		if (exposureSteps <= 0) return;
		// Inputs outside the range are pinned, so -5 becomes 0 and 150 becomes 99.
		if (value < 0) {
			value = 0;
		} else if(value > 99) {
			value = 99;
		}
		// map 0..99 onto the camera's exposure compensation range
		value = value * exposureSteps / 100;
		// With EV range [-12, 12], exposureSteps is 25. Input 50 gives 50*25/100 = 12, then -12 → 0.
		// Input 99 gives 24 - 12 = 12, the maximum.
		value += cameraState.minExposureCompensation;
		// The mapped value already lies within min and max, but these bounds keep it valid
		// whatever the stored limits hold.
		if(value < cameraState.minExposureCompensation)
			value = cameraState.minExposureCompensation;
		if( value > cameraState.maxExposureCompensation )
			value = cameraState.maxExposureCompensation;

		// Avoids a setParameters round trip when the slider moves within one EV step.
		if (value == cameraState.exposureCompensation)
			return;
		try {
			Camera.Parameters params = camera.getParameters();
			params.setExposureCompensation(value);
			camera.setParameters(params);
			cameraState.exposureCompensation = value;
		} catch (Exception e) {
			Util.log("setExposureCompensation failed");
		}
	}

	/**
	 * Returns 0 on success or a string resource id describing the failure. The order matters:
	 * open, size, buffers, frame rate, state, then start.
	 */
	public int startPreview(CameraSettings.Config conf) {
		if (previewRunning){
			Util.log("error: trying to start camera while its running");
			return R.string.e_internal;
		}
		if (camera == null)
			openCamera();
		// A cameraId past the known labels would index past conf.cameraStates later on.
		if (camera == null || cameraId >= cameraNames.length)
			return R.string.err_camera_open;
		try {
			setPreviewSize(conf.requestedWidth, conf.requestedHeight);
		} catch (Exception ex){
			Util.log("warn: setting preview size on camera failed:");
			Util.log(ex.toString());
		}
		// Zero means setPreviewSize found no size or threw before assigning one, and a zero size
		// would make zero-length buffers.
		if (previewWidth == 0 || previewHeight == 0) {
			Util.log("warn: failed to choose a preview size");
			return R.string.cam_start_fail;
		}

		// NV21 frame size
		int bufSize = previewWidth * previewHeight * 3 / 2;

		// Each queued buffer holds one frame, e.g. 640x480 needs 460800 bytes. No buffers are
		// queued here for the AVC stream mode.
		if (conf.streamMode != StreamController.MODE_AVC) {
			// The camera is fed here directly because this class's addCallbackBuffer ignores calls
			// until previewRunning is set.
			for (int i=0; i<bufferCount; i++)
				camera.addCallbackBuffer(new byte[bufSize]);
		}
		try{
			// A failure here is only logged; the preview starts at the camera's default rate.
			setPreviewFpsRange(conf.previewFps);
		}catch (Exception ex){
			Util.log("warn: setting camera fps failed:");
			Util.log(ex.toString());
		}
		// Failures are ignored because the hint is optional.
		if (conf.recordingHint) {
			try {
				Camera.Parameters params = camera.getParameters();
				params.setRecordingHint(true);
				camera.setParameters(params);
			} catch (Exception ignored) {
			}
		}
		// Replaced when missing or when the camera count no longer matches, which discards any
		// earlier per-camera settings.
		if (conf.cameraStates == null || conf.cameraStates.length != cameraNames.length){
			conf.cameraStates = new CameraState[cameraNames.length];
			for (int i=0; i<cameraNames.length; i++)
				conf.cameraStates[i] = new CameraState();
		}
		CameraState cameraState = conf.cameraStates[cameraId];
		// A record filled for another camera index, or never filled, is queried fresh; otherwise
		// saved settings such as zoom are kept.
		if (cameraState.cameraIndex != cameraId){
			if (!queryCameraCaps(cameraState)){
				Util.log("get camera caps failed");
				return R.string.cam_start_fail;
			}
		}

		Util.log("EV [ "+cameraState.minExposureCompensation + ", " + cameraState.maxExposureCompensation +" ]");
		// With EV [-2, 2] this gives 2 - (-2) + 1 = 5 steps. Equal bounds, or a max of 0, give 0,
		// which disables setExposureCompensation.
		exposureSteps = cameraState.minExposureCompensation != cameraState.maxExposureCompensation && cameraState.maxExposureCompensation != 0 ? cameraState.maxExposureCompensation - cameraState.minExposureCompensation + 1 : 0;
		flashSupported = cameraState.torchSupported;
		focusSupported = cameraState.focusModeIndex >= 0;
		whiteBalanceSupported = cameraState.whiteBalanceIndex >= 0;
		antibandingSupported = cameraState.antibandingIndex >= 0;
		Util.log("Limit-FPS "+conf.limitFps+" Flash "+flashSupported+" Focus "+ focusSupported +" WB "+whiteBalanceSupported+" AB "+antibandingSupported);

		try {
			// Starts the preview with no display target; a texture can be attached later through
			// setPreviewTexture.
			camera.setPreviewTexture(null);
			camera.startPreview();
			previewRunning = true;
		} catch (Exception e){
			Util.log("camera start failed: " + e.toString());
			return R.string.cam_start_fail;
		}
		Util.log("camera ready!");
		return 0;
	}

	/**
	 * Does nothing when no preview is running, so it is safe to call from releaseCamera.
	 */
	public void stopPreview() {
		if (previewRunning) {
			camera.stopPreview();
			previewRunning = false;
		}
	}

	/**
	 * No shutter or raw callbacks are passed; only the JPEG reaches pictureCallback.
	 */
	public void takePicture() {
		if (!previewRunning || camera == null)
			return;
		camera.takePicture(null, null, pictureCallback );
	}

	/**
	 * Stores 3 for continuous video and 0 for auto, and checks the supported list before applying
	 * so unsupported modes give a toast rather than an exception.
	 */
	public void setFocusMode(boolean continuous, CameraSettings.Config conf ) {
		if (!previewRunning || conf.cameraStates == null)
			return;
		CameraState cameraState = conf.cameraStates[cameraId];
		if (cameraState.focusModeIndex < 0)
			return;
		String name = continuous ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO : Camera.Parameters.FOCUS_MODE_AUTO;
		int val = continuous ? 3 : 0;
		if (val == cameraState.focusModeIndex)
			return;
		Camera.Parameters params;
		List<String> supportedModes;
		try {
			params = camera.getParameters();
			supportedModes = params.getSupportedFocusModes();
		}catch (Exception e) {
			Util.log("getParams failed AF");
			Toast.makeText(context, R.string.e_not_supported, Toast.LENGTH_SHORT).show();
			return;
		}

		if (supportedModes == null || !supportedModes.contains(name)){
			Toast.makeText(context, R.string.e_not_supported, Toast.LENGTH_SHORT).show();
			return;
		}

		try {
			params.setFocusMode(name);
			camera.setParameters(params);
			cameraState.focusModeIndex = val;
		} catch (Exception e) {
			Util.log("setFocusMode failed");
		}
	}

	/**
	 * A state of 1 locks exposure and any other value unlocks it. The state is stored as given,
	 * with no unchanged check.
	 */
	public void setAutoExposureLock(int state, CameraSettings.Config conf) {
		if (!previewRunning || conf.cameraStates == null)
			return;
		CameraState cameraState = conf.cameraStates[cameraId];
		Camera.Parameters params;
		try {
			params = camera.getParameters();
			if (!params.isAutoExposureLockSupported()){
				Toast.makeText(context, R.string.e_not_supported, Toast.LENGTH_SHORT).show();
				return;
			}
			params.setAutoExposureLock(state == 1);
			camera.setParameters(params);
			cameraState.autoExposureLockState = state;
		} catch (Exception e) {
			Util.log("setAutoExposureLock failed");
		}
	}

	/**
	 * Flips between torch and off based on the camera's current flash mode and returns whether the
	 * stored state is now on. Unsupported cameras return false.
	 */
	public boolean toggleFlash(CameraSettings.Config conf) {
		if (!previewRunning || conf.cameraStates == null)
			return false;
		CameraState cameraState = conf.cameraStates[cameraId];
		if (!cameraState.torchSupported)
			return false;
		try {
			Camera.Parameters params = camera.getParameters();
			if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				cameraState.flashState = 0;
			} else {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				cameraState.flashState = 1;
			}
			camera.setParameters(params);
		} catch (Exception e) {
			Util.log("getParams failed AF");
			Toast.makeText(context, R.string.e_not_supported, Toast.LENGTH_SHORT).show();
		}
		return cameraState.flashState != 0;
	}

	/**
	 * Only acts in focus modes 0 and 1. A running focus pass is cancelled before a new one starts,
	 * and no completion callback is used.
	 */
	public void autoFocus(CameraSettings.Config conf) {
		if (!previewRunning || conf.cameraStates == null)
			return;
		if (!isAutoFocusMode(conf.cameraStates[cameraId].focusModeIndex))
			return;
		try {
			camera.cancelAutoFocus();
			camera.autoFocus(null);
		} catch (Exception ignored) {
		}
	}

	/**
	 * Unlike the setters this accepts a null conf, returning 0 then or when no states exist.
	 */
	public int getZoom(CameraSettings.Config conf) {
		if (conf != null && conf.cameraStates != null)
			return conf.cameraStates[cameraId].zoomLevel;
		return 0;
	}

	/**
	 * Sets an absolute level; applyZoom clamps it to [0, maxZoomLevel].
	 */
	public void setZoom(int index, CameraSettings.Config conf) {
		if (!previewRunning || conf.cameraStates == null)
			return;
		CameraState cameraState = conf.cameraStates[cameraId];
		if(cameraState.maxZoomLevel <= 0)
			return;
		cameraState.zoomLevel = index;
		applyZoom(cameraState);
	}

	/**
	 * Relative zoom: with level 28, max 30 and step 5, zooming in gives 33, which applyZoom clamps
	 * to 30.
	 */
	public void changeZoom(int step, boolean zoomIn, CameraSettings.Config conf) {
		if (!previewRunning || conf.cameraStates == null)
			return;
		CameraState cameraState = conf.cameraStates[cameraId];
		if(cameraState.maxZoomLevel <= 0)
			return;
		if (zoomIn)
			cameraState.zoomLevel += step;
		else
			cameraState.zoomLevel -= step;
		applyZoom(cameraState);
	}

	/**
	 * Clamps the stored level in place before applying, so the record matches what the camera was
	 * given even if setParameters then fails.
	 */
	public final void applyZoom(CameraState cameraState) {
		if (cameraState.zoomLevel > cameraState.maxZoomLevel)
			cameraState.zoomLevel = cameraState.maxZoomLevel;
		if (cameraState.zoomLevel < 0)
			cameraState.zoomLevel = 0;
		try {
			Camera.Parameters params = camera.getParameters();
			params.setZoom(cameraState.zoomLevel);
			camera.setParameters(params);
		} catch (Exception e) {
			Util.log("setZoom failed");
		}
	}

	/**
	 * Resets the session-only settings and records limits from the camera's parameters. Returns
	 * false only when the parameters cannot be read.
	 */
	public boolean queryCameraCaps(CameraState cameraState) {
		cameraState.cameraIndex = cameraId;
		cameraState.autoExposureLockState = 0;
		cameraState.zoomLevel = 0;
		cameraState.exposureCompensation = 0;
		Camera.Parameters params;
		try {
			params = camera.getParameters();
		} catch (Exception e) {
			return false;
		}
		cameraState.maxZoomLevel = params.isZoomSupported() ? params.getMaxZoom() : 0;
		cameraState.minExposureCompensation = params.getMinExposureCompensation();
		cameraState.maxExposureCompensation = params.getMaxExposureCompensation();

		List<String> flashModes = null;
		try {
			flashModes = params.getSupportedFlashModes();
		} catch (Exception ignored) {
		}
		cameraState.flashState = 0;
		cameraState.torchSupported = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);

		List<String> antibandingModes = null;
		try {
			antibandingModes = params.getSupportedAntibanding();
		} catch (Exception ignored) {
		}
		// A control counts as adjustable only with at least two modes; index 0 matches the auto
		// entry of the name mappings.
		cameraState.antibandingIndex = antibandingModes != null && antibandingModes.size() >= 2 ? 0 : -1;

		List<String> whiteBalanceModes = null;
		try {
			whiteBalanceModes = params.getSupportedWhiteBalance();
		} catch (Exception ignored) {
		}
		cameraState.whiteBalanceIndex = whiteBalanceModes != null && whiteBalanceModes.size() >= 2 ? 0 : -1;

		List<String> focusModes = null;
		try {
			focusModes = params.getSupportedFocusModes();
		} catch (Exception ignored) {
		}
		// a single "fixed" focus mode means focus cannot be controlled
		cameraState.focusModeIndex = focusModes == null || focusModes.size() == 0
				|| focusModes.size() == 1 && focusModes.get(0).equals(Camera.Parameters.FOCUS_MODE_FIXED) ? -1 : 0;
		return true;
	}

	/**
	 * Stops the preview before release so previewRunning does not stay true for a freed camera.
	 */
	public void releaseCamera() {
		Util.log("camera release..");
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Requires an open camera; camera is null before openCamera or after releaseCamera.
	 */
	public void setPreviewTexture(SurfaceTexture texture) throws IOException {
		camera.setPreviewTexture(texture);
	}

	/**
	 * Swaps the request to landscape, then searches in two passes. First it takes sizes whose
	 * ratio is within 0.001 of the request, ranking by width distance and then height distance;
	 * failing that it takes the closest size of any ratio. A null size list throws, which
	 * startPreview logs.
	 */
	public final void setPreviewSize(int width, int height) {
		Camera.Parameters params = camera.getParameters();
		List<Camera.Size> sizes = params.getSupportedPreviewSizes();
		if (width < height) {
			int tmp = height;
			height = width;
			width = tmp;
		}
		// A 720x1280 request becomes 1280x720 with ratio 1.7778, so 1920x1080 qualifies and
		// 640x480 (1.3333) does not.
		float ratio = (float) width / height;
		int fallbackIndex = 9999;
		int bestIndex = 9999;
		int bestWidthDiff = 9999;
		int bestHeightDiff = 9999;
		// first pass: only sizes with the requested aspect ratio
		for (int i = 0; i < sizes.size(); i++) {
			Camera.Size size = sizes.get(i);
			if (!(Math.abs((float) size.width / size.height - ratio) > 0.001F)) {
				int widthDiff = Util.distance(size.width, width);
				int heightDiff = Util.distance(size.height, height);
				if (widthDiff < bestWidthDiff || widthDiff == bestWidthDiff && heightDiff < bestHeightDiff) {
					bestIndex = i;
					bestHeightDiff = heightDiff;
					bestWidthDiff = widthDiff;
				}
			}
		}
		// Any index below the list size means the first pass found a match; 9999 is the not-found
		// marker.
		if (bestIndex < sizes.size()) {
			Util.log("try1: camera preview = " + sizes.get(bestIndex).width + "x" + sizes.get(bestIndex).height);
			params.setPreviewSize(sizes.get(bestIndex).width, sizes.get(bestIndex).height);
			camera.setParameters(params);
			previewWidth = params.getPreviewSize().width;
			previewHeight = params.getPreviewSize().height;
			return;
		}
		// second pass: closest size regardless of aspect ratio
		int closestWidthDiff = 9999;
		int closestHeightDiff = 9999;
		for (int i = 0; i < sizes.size(); i++) {
			Camera.Size size = sizes.get(i);
			int widthDiff = Util.distance(size.width, width);
			int heightDiff = Util.distance(size.height, height);
			if (widthDiff < closestWidthDiff || widthDiff == closestWidthDiff && heightDiff < closestHeightDiff) {
				fallbackIndex = i;
				closestHeightDiff = heightDiff;
				closestWidthDiff = widthDiff;
			}
		}
		if (fallbackIndex < sizes.size()) {
			Util.log("try2: camera preview = " + sizes.get(fallbackIndex).width + "x" + sizes.get(fallbackIndex).height);
			params.setPreviewSize(sizes.get(fallbackIndex).width, sizes.get(fallbackIndex).height);
			camera.setParameters(params);
			previewWidth = params.getPreviewSize().width;
			previewHeight = params.getPreviewSize().height;
			return;
		}
		// Reached only with an empty size list, so startPreview sees the zero and reports failure.
		previewWidth = 0;
		previewHeight = 0;
	}

	/**
	 * Ranges are in frames per second times 1000. It takes each range's larger bound, keeps only
	 * bounds above 5000 and up to 99000, and picks the one closest to fps*1000, preferring a
	 * higher max on ties. For fps 30, ranges [15000,30000] and [30000,30000] tie with equal max,
	 * so the first listed is kept.
	 */
	public final void setPreviewFpsRange(int fps) {
		Camera.Parameters params = camera.getParameters();
		List<int[]> ranges = params.getSupportedPreviewFpsRange();
		if (ranges != null && ranges.size() != 0) {
			int bestIndex = 256;
			int bestDiff = 100000;
			int bestMax = 0;
			for (int i = 0; i < ranges.size(); i++) {
				int[] range = ranges.get(i);
				Util.log("fps: " + range[0] + " - " + range[1]);
				int max;
				if (range[0] > range[1]) {
					max = range[0];
				} else {
					max = range[1];
				}
				// ranges are scaled by 1000
				if (max > 5000 && max <= 99000) {
					int diff = Util.distance(max, fps * 1000);
					if (diff < bestDiff || diff == bestDiff && max > bestMax) {
						bestIndex = i;
						bestMax = max;
						bestDiff = diff;
					}
				}
			}
			// 256 is the not-found marker, so when no range qualified the camera's rate is left
			// unchanged.
			if (bestIndex < 128) {
				int[] range = ranges.get(bestIndex);
				Util.log("-> fps: " + range[0] + "-" + range[1]);
				params.setPreviewFpsRange(range[0], range[1]);
				camera.setParameters(params);
			}
		}
	}

	/**
	 * Frames arrive only in buffers queued through addCallbackBuffer, including those queued by
	 * startPreview.
	 */
	public void setPreviewCallback(Camera.PreviewCallback callback) {
		camera.setPreviewCallbackWithBuffer(callback);
	}

	/**
	 * Returns a buffer to the camera's queue for reuse; buffers handed back while stopped or
	 * released are dropped.
	 */
	public void addCallbackBuffer(byte[] buffer) {
		if (previewRunning && camera != null)
			camera.addCallbackBuffer(buffer);
	}
}
