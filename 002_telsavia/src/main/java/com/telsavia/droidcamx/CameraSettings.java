package com.telsavia.droidcamx;

public class CameraSettings {
	/**
	 * The camera and stream settings that CameraHandler reads. streamMode is the StreamController
	 * mode: MODE_AVC takes its frames from the GL surface, so no NV21 callback buffers are queued.
	 */
	public static class Config {
		public CameraHandler.CameraState[] cameraStates;
		public int requestedWidth = 640;
		public int requestedHeight = 480;
		public int previewFps = 30;
		public int streamMode;
		public boolean recordingHint;
		public boolean limitFps;
	}
}
