package com.telsavia.droidcamx;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.view.TextureView;

import com.telsavia.dc.AvcEncoder;
import com.telsavia.dc.JpegEncoder;
import com.telsavia.dc.VideoEncoder;

import java.net.Socket;

/**
 * Owns the camera, its settings, the running video encoder and its client socket. Stream calls
 * run on the service's handler thread; calls from the request threads are posted to it.
 */
public class StreamController {
	public static final int STATE_IDLE = 0;
	public static final int STATE_RUNNING = 1;

	// stream modes: 0 the applet's (header, JPEG + filler byte), 1 one HTTP image/jpeg answer,
	// 2 back-to-back JPEG frames, 3 H.264, 6 MJPEG over HTTP
	public static final int MODE_APPLET = 0;
	public static final int MODE_FRAME = 1;
	public static final int MODE_JPEG = 2;
	public static final int MODE_AVC = 3;
	public static final int MODE_MJPEG = 6;
	public static final int LIMITED_FPS = 15;
	public static final int[][] RESOLUTIONS = {{640, 480}, {1280, 720}, {1920, 1080}};

	public static class VideoSettings {
		public int width;
		public int height;
		public int bitrate;
		public int fps;
		public int ifs;
		public int maxq;
	}

	public static class State {
		public boolean previewRunning;
		public boolean streaming;
		public String[] streamUrls;
	}

	public final Context context;
	public final Handler handler;
	public final CameraHandler camera;
	public final CameraSettings.Config config = new CameraSettings.Config();
	public final State state = new State();
	public boolean permissionsGranted;
	public VideoEncoder videoEncoder;
	public Socket socket;
	public volatile boolean paused;
	public boolean audioEnabled = true;
	public int frameRate = 30;
	public TextureView preview;

	public StreamController(Context context, Handler handler, CameraHandler camera) {
		this.context = context;
		this.handler = handler;
		this.camera = camera;
		permissionsGranted = context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	/** Opens the camera at the requested size (0 keeps the configured one) and starts an encoder on the socket. */
	public void startStream(Socket sock, int width, int height, int mode) {
		if (isStreamConnected()) {
			Util.log("stream busy");
			HttpServer.closeAsync(sock);
			return;
		}
		if (width > 0 && height > 0) {
			config.requestedWidth = width;
			config.requestedHeight = height;
		}
		config.streamMode = mode;
		int err = startPreview();
		if (err != 0) {
			Util.log("stream start failed: " + context.getString(err));
			camera.releaseCamera();
			HttpServer.closeAsync(sock);
			return;
		}
		VideoSettings vs = new VideoSettings();
		vs.width = camera.previewWidth;
		vs.height = camera.previewHeight;
		vs.fps = config.previewFps;
		vs.bitrate = vs.width * vs.height * vs.fps / 100000 * 100 + 500;
		vs.ifs = 2;
		vs.maxq = 0;
		VideoEncoder enc = mode == MODE_AVC ? new AvcEncoder(this) : new JpegEncoder(this, mode);
		try {
			enc.configure(vs);
		} catch (Exception e) {
			Util.log(e.toString());
		}
		enc.initialize(camera, handler, sock);
		socket = sock;
		videoEncoder = enc;
		enc.startEncoder();
		if (preview != null)
			enc.attachPreview(preview);
		updateState();
	}

	public int startPreview() {
		config.previewFps = config.limitFps ? Math.min(frameRate, LIMITED_FPS) : frameRate;
		return camera.startPreview(config);
	}

	/** Ends the running stream, closes its socket and frees the camera. */
	public void stopStream() {
		VideoEncoder enc = videoEncoder;
		videoEncoder = null;
		if (enc != null)
			enc.stopEncoder();
		if (socket != null) {
			HttpServer.closeAsync(socket);
			socket = null;
		}
		camera.releaseCamera();
		updateState();
	}

	/** Called (on the handler) by an encoder whose loop has ended. */
	public void endStream(VideoEncoder enc) {
		if (enc == videoEncoder)
			stopStream();
	}

	public void updateState() {
		state.previewRunning = camera.previewRunning;
		state.streaming = videoEncoder != null;
		handler.sendEmptyMessage(30);
	}

	/** frame.jpg: the next frame of the running JPEG stream, or of a camera started for it. */
	public void attachSocket(final Socket sock) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (videoEncoder instanceof JpegEncoder)
					((JpegEncoder) videoEncoder).snapshot = sock;
				else if (videoEncoder == null)
					startStream(sock, 0, 0, MODE_FRAME);
				else
					HttpServer.closeAsync(sock);
			}
		});
	}

	/** Toggles the frame rate limit and restarts the camera of a running stream with it. */
	public void restartStream() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				config.limitFps = !config.limitFps;
				if (videoEncoder == null)
					return;
				camera.stopPreview();
				if (startPreview() != 0) {
					stopStream();
				} else {
					videoEncoder.attachCameraTexture();
				}
			}
		});
	}

	public boolean isStreamConnected() {
		return socket != null;
	}

	public boolean isEncoderRunning() {
		return videoEncoder != null && videoEncoder.running;
	}

	/** Sets the size of the next stream; with restart, a running stream ends so that its client reconnects at it. */
	public void configure(int resMode, boolean restart) {
		int[] size = RESOLUTIONS[Math.max(0, Math.min(resMode, RESOLUTIONS.length - 1))];
		config.requestedWidth = size[0];
		config.requestedHeight = size[1];
		if (restart && videoEncoder != null)
			stopStream();
	}

	public void setAudioEnabled(boolean enabled) {
		audioEnabled = enabled;
	}

	public void attachPreview(TextureView view) {
		preview = view;
		if (videoEncoder != null)
			videoEncoder.attachPreview(view);
	}

	public void setFrameRate(int rate) {
		frameRate = rate;
	}

	public int getStreamState() {
		return isEncoderRunning() ? STATE_RUNNING : STATE_IDLE;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isSessionStarted() {
		return camera.previewRunning;
	}

	public boolean isSessionConnected() {
		return isStreamConnected();
	}

	public boolean isSessionReady() {
		return isEncoderRunning();
	}
}
