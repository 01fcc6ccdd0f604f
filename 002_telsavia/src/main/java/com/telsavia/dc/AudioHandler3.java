/*
 * Captures microphone audio with AudioRecord, encodes it through native methods and streams the
 * encoded bytes over either a TCP socket or a UDP datagram socket. startStreaming calls
 * initRecorder when no recorder exists; initRecorder probes audio sources and sample rates and
 * initializes the encoder. startStreaming then sizes the buffers, picks the transport and starts
 * AudioSendThread. The thread shares recorder, socket, handler, running and vadEnabled with the
 * outer object. stop ends the thread, stops recording and closes the socket, while releaseRecorder
 * frees the recorder and encoder and turns Bluetooth SCO off.
 */
package com.telsavia.dc;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.telsavia.droidcamx.HttpServer;
import com.telsavia.droidcamx.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.Locale;

public class AudioHandler3 {

	/**
	 * The constructor and initRecorder index this with sourceIndex without a bounds check, so
	 * sourceIndex must be 0 to 3.
	 */
	public static int[] audioSources = new int[] {
		MediaRecorder.AudioSource.DEFAULT,
		MediaRecorder.AudioSource.MIC,
		MediaRecorder.AudioSource.CAMCORDER,
		MediaRecorder.AudioSource.VOICE_COMMUNICATION
	};

	/**
	 * Only these two sources let the constructor and initRecorder route capture through Bluetooth
	 * SCO.
	 */
	public static boolean isCommunicationSource(int audioSource) {
		return audioSource == MediaRecorder.AudioSource.DEFAULT
			|| audioSource == MediaRecorder.AudioSource.VOICE_COMMUNICATION;
	}

	/**
	 * Fills pcmBuffer with a full frame and encodes it into byteBuffer at a running offset, then
	 * sends the accumulated bytes once they reach recvSize.
	 */
	public class AudioSendThread extends Thread {
		public int		 frameMode;
		public short[] pcmBuffer;
		public byte[]  byteBuffer;

		/**
		 * When set by toggleSilence, every pass zeroes the whole frame and treats it as full, so
		 * encoded silence keeps flowing.
		 */
		public boolean silent;

		public DatagramSocket datagramSocket;
		public DatagramPacket packet;

		@Override
		public void run() {
			byte[] header  = new byte[] { 0x2D, 0x40, 0x76, 0x30, 0x30, 0x31 };
			// Encoded bytes accumulate until they reach this threshold before one write or send;
			// frameMode 2 lowers it to 140 and changes two header bytes.
			int recvSize = 348;

			silent = false;
			Util.log("a3_thr|tcp=" + (socket != null));

			if (frameMode == 2) {
				recvSize = 70 * 2;
				header[4] = 0x32; header[5] = 2;
			}

			OutputStream os = null;

			try {
				if (socket != null) {
					os = socket.getOutputStream();
					os.write(header);
				}
			} catch (IOException e) {
			}

			handler.sendEmptyMessage(196);

			// discard the first frames
			for (int i=0; i<32; i++)
				recorder.read(pcmBuffer, 0, pcmBuffer.length);

			int totalEnc = 0;
			int totalRead = 0;

			// A read may return fewer samples than requested, so totalRead keeps the fill position
			// and the next read continues from there; a negative count ends the thread.
			while (running) {
				int samplesRead = recorder.read(pcmBuffer, totalRead, pcmBuffer.length-totalRead);
				if (samplesRead < 0)
					break;
				totalRead += samplesRead;

				if (silent) {
					for (int i = 0; i < pcmBuffer.length; i++)
						pcmBuffer[i] = 0;
					totalRead = pcmBuffer.length;
				}

				if (totalRead < pcmBuffer.length)
					continue;

				// Each call appends one encoded frame at offset totalEnc. For example, at 16000 Hz
				// in frameMode 0 the frame is 320 samples, and frames are appended until totalEnc
				// is at least 348, then written together.
				int encLen = encodeFrame(AudioHandler3.this,
					pcmBuffer, byteBuffer, pcmBuffer.length, totalEnc, vadEnabled);

				if (encLen < 0) {
					Util.log("audio encoder error");
					handler.sendEmptyMessage(5);
					break;
				}

				totalEnc += encLen;
				totalRead = 0;
				if (totalEnc < recvSize)
					continue;

				try {
					if (os != null)
						os.write(byteBuffer, 0, totalEnc);
					else {
						packet.setData(byteBuffer, 0, totalEnc);
						datagramSocket.send(packet);
					}
				} catch (IOException e) {
					Util.log("audio stream error: " + e.toString());
					handler.sendEmptyMessage(5);
					break;
				}

				// The interrupt sent by stop also lands here and ends the loop if the running
				// check has not already done so.
				try { Thread.sleep(2); }
				catch (InterruptedException e) { break; }

				totalEnc = 0;
			}

			byteBuffer = null;
			pcmBuffer = null;
		}
	}

	public AudioManager audioManager;
	public AudioRecord recorder;
	public Handler   handler;
	/**
	 * Null in UDP mode; the thread's choice between TCP and datagram output depends on it.
	 */
	public Socket    socket;
	public AudioSendThread recordThread;
	public boolean encoderReady;
	public boolean running;
	/**
	 * Passed as vadOptions with every encoded frame, holding 1 or 0.
	 */
	public int vadEnabled;
	public int sourceIndex;
	public boolean useBluetooth;
	/**
	 * initRecorder enables SCO and uses the ascending sample-rate order only when this equals 1.
	 */
	public int bluetoothScoState;

	public AudioHandler3(AudioManager audioManager, Handler handler, boolean useBluetooth, int sourceIndex, boolean useVAD) {
		this.audioManager = audioManager;
		this.handler = handler;
		socket = null;
		recordThread = null;
		encoderReady = false;
		running = false;
		vadEnabled = useVAD ? 1 : 0;
		this.sourceIndex = sourceIndex;
		this.useBluetooth = useBluetooth;
		bluetoothScoState = 0;

		// SCO is started only when Bluetooth is requested, the selected source is DEFAULT or
		// VOICE_COMMUNICATION, and the device reports SCO available off-call.
		if (useBluetooth && isCommunicationSource(audioSources[sourceIndex])) {
			try {
				if (audioManager.isBluetoothScoAvailableOffCall()) {
					Util.log("taking over bluetooth");
					audioManager.startBluetoothSco();
				}
			} catch (Exception e) {
				Util.log(e.toString());
			}
		}
	}

	/**
	 * Clearing running lets the loop exit at its next check and the interrupt breaks its sleep;
	 * join waits at most 256 ms, so the thread may still be alive after recordThread is cleared.
	 */
	public void stop() {
		Util.log("a3_stop");
		running = false;

		if (recordThread != null) {
			recordThread.interrupt();
			try { recordThread.join(256); }
			catch (InterruptedException e) {}
			recordThread = null;
		}

		// The recorder is stopped but not released, so a later startStreaming can restart it
		// without calling initRecorder again.
		if (recorder != null && recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
			try { recorder.stop(); }
			catch (Exception e) {}
		}

		if (socket != null) {
			HttpServer.closeAsync(socket);
			socket = null;
		}
	}

	public boolean isRunning() {
		return isThreadAlive() && !recordThread.silent;
	}

	public boolean isThreadAlive() {
		return recordThread != null && recordThread.isAlive();
	}

	/**
	 * Tries the selected source, then DEFAULT, and for each one the sample rates in list order,
	 * keeping the first recorder that reaches STATE_INITIALIZED. Without Bluetooth SCO the order
	 * is 44100, 16000, 32000, 8000; with it, 8000 comes first.
	 */
	public boolean initRecorder() {
		int[] ChannelConfig = new int[] {
			AudioFormat.CHANNEL_IN_MONO
		};
		int[] DefaultSampleRate = new int[] {
			44100, 16000, 32000, 8000
		};
		int[] RecordSampleRate = new int[] {
			8000, 16000, 32000, 44100
		};
		int CHANNEL_CFG = ChannelConfig[0];

		running = false;

		final int[] AudioSources = new int[] {
			audioSources[sourceIndex], MediaRecorder.AudioSource.DEFAULT
		};

		// bluetooth recordings try the lowest sample rate first, all others the highest
		if (useBluetooth && bluetoothScoState == 1 && isCommunicationSource(AudioSources[0])) {
			try {
				audioManager.setBluetoothScoOn(true);
			} catch (Exception e) { }
		}
		else {
			RecordSampleRate = DefaultSampleRate;
		}

		boolean found = false;
		int SAMPLE_RATE = 0;

		for (int s = 0; s < AudioSources.length && !found; s++) {
			recorder = null;
			for (int c = 0; c < ChannelConfig.length && !found; c++) {
				for (int i = 0; i < RecordSampleRate.length; i++) {
					CHANNEL_CFG = ChannelConfig[c];
					SAMPLE_RATE = RecordSampleRate[i];
					try {
						int min_buf = AudioRecord.getMinBufferSize(
								SAMPLE_RATE, CHANNEL_CFG, AudioFormat.ENCODING_PCM_16BIT);
						Util.log(String.format(Locale.US, "record@sampleRate=%d, channel_config=%x, source=%x, minBuf=%d",
								SAMPLE_RATE, CHANNEL_CFG, AudioSources[s], min_buf));
						recorder = new AudioRecord(AudioSources[s],
								SAMPLE_RATE, CHANNEL_CFG, AudioFormat.ENCODING_PCM_16BIT,
						min_buf * 2);
						if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
							found = true;
							break;
						}
						recorder.release();
					}
					catch (Exception ex) {
						Util.log("Error starting audio @" + SAMPLE_RATE + " e:" + ex);
					}
				}
			}
		}

		if (recorder != null
				&& recorder.getState() == AudioRecord.STATE_INITIALIZED) {

			// ChannelConfig holds only mono, so this always yields 1 here.
			int channels = (CHANNEL_CFG == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1);
			// A nonzero result from the native init marks the encoder ready; VAD is then set to 0
			// at the encoder level.
			encoderReady = (audioEncoderInit(SAMPLE_RATE, channels) != 0);

			if (encoderReady) {
				audioEncoderSetVAD(0);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the new silent state, or false when no send thread is alive.
	 */
	public boolean toggleSilence() {
		if (!isThreadAlive())
			return false;
		return (recordThread.silent = !recordThread.silent);
	}

	/**
	 * Unlike the constructor, SCO is stopped whenever useBluetooth is set, whatever source was
	 * chosen.
	 */
	public void releaseRecorder() {
		running = false;
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}

		audioEncoderFini();

		if (useBluetooth) {
			try {
				if (audioManager.isBluetoothScoAvailableOffCall()) {
					audioManager.stopBluetoothSco();
					audioManager.setBluetoothScoOn(false);
				}
			} catch (Exception e) {}
		}
	}

	public static int encodeFrame(AudioHandler3 a3, short[] pcm, byte[] encoded, int pcmLen, int encodedOfs, int vadOptions) {
		return a3.audioEncoderRun(pcm, encoded, pcmLen, encodedOfs, vadOptions);
	}

	/**
	 * Returns false if the recorder cannot be set up, the encoder is not ready, or recording is
	 * already in progress. The frame is 100 ms in frameMode 1 and 20 ms otherwise; at 16000 Hz
	 * mono these are 1600 and 320 samples.
	 */
	public boolean startStreaming(Socket socket, HttpServer.UdpHolder udpTarget, int frameMode) {

		if (recorder == null) {
			if (!initRecorder()) {
				return false;
			}
		}

		if (!encoderReady) {
			return false;
		}

		if (recorder.getState() != AudioRecord.STATE_INITIALIZED
				|| recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
			return false;

		recordThread = new AudioSendThread();
		recordThread.frameMode = frameMode;
		recordThread.byteBuffer =  new byte[1024/2];

		if (frameMode == 1)
			recordThread.pcmBuffer = new short[(100 * recorder.getSampleRate() / 1000) * recorder.getChannelCount()];
		else
			recordThread.pcmBuffer = new short[(20 * recorder.getSampleRate() / 1000) * recorder.getChannelCount()];

		// A UDP target takes precedence over the socket argument; the packet reuses the target's
		// address and port and points at byteBuffer.
		if (udpTarget != null) {
			recordThread.datagramSocket = udpTarget.socket;
			recordThread.packet = new DatagramPacket(recordThread.byteBuffer, 0,
					udpTarget.packet.getAddress(), udpTarget.packet.getPort());
			this.socket = null;
		}
		else {
			recordThread.datagramSocket = null;
			recordThread.packet = null;
			this.socket = socket;
		}

		try { recorder.startRecording(); }
		catch (Exception ex) {
			return false;
		}

		// running must be true before start, or the loop would exit on its first check.
		running = true;
		recordThread.start();
		return true;
	}

	/**
	 * Init must succeed before Run is used; releaseRecorder calls Fini.
	 */
	public final native int audioEncoderInit(int srate, int channels);
	public final native void    audioEncoderFini();
	public final native void    audioEncoderSetVAD(int vadOn);
	public final native int audioEncoderRun(short[] samples, byte[] encoded, int sampleCount, int encodedOffs, int vadOptions);

	static {
		// Loads the library backing the native encoder methods when the class is first loaded.
		System.loadLibrary("ndk2");
	}
}
