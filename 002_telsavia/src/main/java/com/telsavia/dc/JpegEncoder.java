/*
 * Streams JPEG frames from the camera's NV21 preview to one client. The camera callback queues
 * each frame while the stream runs and is not paused. encodeLoop writes the preamble of the mode,
 * then takes queued frames and encodes each into the shared out array through the native encoder.
 * It hands each camera buffer back on the handler and writes the image in the mode's framing. A
 * frame.jpg request can set snapshot, which the loop answers from the next encoded frame.
 * startEncoder sizes out and sets up the native encoder, so it has to run before the loop.
 */
package com.telsavia.dc;

import android.hardware.Camera;

import com.telsavia.droidcamx.HttpServer;
import com.telsavia.droidcamx.StreamController;
import com.telsavia.droidcamx.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Encodes the camera's NV21 preview frames to JPEG (libndk3) on the PreviewListener thread and
 * writes them to the client in the controller's stream mode.
 */
@SuppressWarnings("deprecation")
public class JpegEncoder extends VideoEncoder implements Camera.PreviewCallback {
    public static final String BOUNDARY = "dcxframe";

    public final StreamController owner;
    public final int mode;
    /**
     * Unbounded; filled by the camera callback and drained by encodeLoop.
     */
    public final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();
    /**
     * Volatile because it is set on the handler thread and taken on the encoding thread.
     */
    public volatile Socket snapshot;
    public byte[] out;

    public JpegEncoder(StreamController owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void startEncoder() {
        // Three bytes per pixel plus 1024 spare (640×480 gives 922,624); the spare also leaves
        // room for the filler byte at out[len].
        out = new byte[settings.width * settings.height * 3 + 1024];
        EncoderInit(settings.width, settings.height);
        EncoderOption(settings.maxq);
        cameraHandler.setPreviewCallback(this);
        running = true;
        previewListener.start();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Frames that are not queued go straight back to the camera, so its buffer pool is not
        // drained.
        if (running && !owner.paused)
            frames.offer(data);
        else
            cameraHandler.addCallbackBuffer(data);
    }

    @Override
    public void encodeLoop() {
        byte[] cmd = new byte[256];
        try {
            if (!initGl(null))
                Util.log("EGL did not initialise: no on-screen preview");
            inputStream = socket.getInputStream();
            OutputStream os = socket.getOutputStream();
            if (mode == StreamController.MODE_APPLET) {
                // Five-byte header: width and height as big-endian 16-bit values, then format 0
                // for JPEG.
                os.write(new byte[] {(byte) (settings.width >> 8), (byte) settings.width,
                        (byte) (settings.height >> 8), (byte) settings.height, 0});
            } else if (mode == StreamController.MODE_MJPEG) {
                os.write(("HTTP/1.1 200 OK\r\nConnection: close\r\nCache-Control: no-cache\r\n"
                        + "Content-Type: multipart/x-mixed-replace;boundary=" + BOUNDARY + "\r\n\r\n").getBytes());
            }
            while (running && readCommands(cmd)) {
                renderPending(owner.paused);
                // The 50 ms poll keeps the loop checking running, commands and preview rendering
                // when no frame arrives.
                final byte[] frame = frames.poll(50, TimeUnit.MILLISECONDS);
                if (frame == null)
                    continue;
                // A result of 0 or less counts as no image, and that frame's buffer is still
                // handed back below.
                int len = EncoderDoIt(frame, out, 0, 0);
                // addCallbackBuffer runs on the handler thread, not on the encoding one.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cameraHandler.addCallbackBuffer(frame);
                    }
                });
                if (len <= 0)
                    continue;
                // Read once into a local and cleared before answering, so one snapshot request
                // gets one image.
                Socket snap = snapshot;
                if (snap != null) {
                    snapshot = null;
                    sendImage(snap, len);
                    HttpServer.closeAsync(snap);
                }
                if (mode == StreamController.MODE_APPLET) {
                    out[len] = 0; // the filler byte that follows each frame
                    os.write(out, 0, len + 1);
                } else if (mode == StreamController.MODE_FRAME) {
                    sendImage(socket, len);
                    // One image per request: break leaves the loop, which then reaches loopEnded.
                    break;
                } else if (mode == StreamController.MODE_MJPEG) {
                    os.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + len + "\r\n\r\n").getBytes());
                    os.write(out, 0, len);
                    os.write("\r\n".getBytes());
                } else {
                    // Raw mode: JPEG frames back to back, with no separators.
                    os.write(out, 0, len);
                }
            }
        } catch (Exception e) {
            Util.log("video stream ended: " + e);
        }
        loopEnded(owner);
    }

    public void sendImage(Socket s, int len) throws IOException {
        OutputStream os = s.getOutputStream();
        os.write(("HTTP/1.1 200 OK\r\nConnection: close\r\nContent-Type: image/jpeg\r\nContent-Length: " + len + "\r\n\r\n").getBytes());
        os.write(out, 0, len);
    }

    @Override
    public void stopEncoder() {
        // The preview callback is cleared only while the camera is still open; the native encoder
        // is freed last.
        stopLoop();
        if (cameraHandler.camera != null)
            cameraHandler.setPreviewCallback(null);
        EncoderFinish();
    }
}
