/*
 * Base for a video streaming encoder, whose pixel encoding is done by the native methods at the
 * end. The steps run in order: configure stores the settings and creates a PreviewListener,
 * initialize stores the camera, handler and socket, and initGl builds EGL and the camera-surface
 * renderer and then posts the camera texture hookup to the handler. The PreviewListener object
 * fills three roles. It is the thread whose run calls the subclass's encodeLoop, the frame
 * listener that raises pendingFrames, and the TextureView listener that adds an on-screen preview
 * surface. renderPending draws the counted frames, and stopLoop and loopEnded end the loop and
 * release GL. Commands read from the socket become handler messages.
 */
package com.telsavia.dc;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.TextureView;

import com.telsavia.droidcamx.CameraHandler;
import com.telsavia.droidcamx.GlRenderer;
import com.telsavia.droidcamx.CameraSurfaceRenderer;
import com.telsavia.droidcamx.Util;
import com.telsavia.droidcamx.StreamController;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Locale;

public abstract class VideoEncoder {

    public GlRenderer glRenderer = null;

    public CameraSurfaceRenderer renderer = null;

    public TextureView previewView = null;
    public PreviewListener previewListener = null;

    public Handler       handler;

    public Socket        socket;
    public StreamController.VideoSettings settings;
    public InputStream   inputStream;

    public boolean       surfaceReady = false;
    public boolean       running = false;
    public CameraHandler cameraHandler;

    /**
     * Starts at STATE_RUNNING and is set to STATE_IDLE only by initGl; the preview callbacks
     * create a surface only in the idle state.
     */
    public int expectedState = StreamController.STATE_RUNNING;
    public int previewState;
    /**
     * Counts camera frames not yet drawn: onFrameAvailable adds one and renderPending takes one,
     * both through adjustPendingFrames.
     */
    public int pendingFrames;

    public VideoEncoder() {
        glRenderer = new GlRenderer();
        renderer = new CameraSurfaceRenderer(glRenderer);
    }


    /**
     * Must run before attachPreview, initGl and stopLoop, which dereference previewListener and
     * settings; each call makes a new, unstarted listener thread and clears socket.
     */
    public void configure(StreamController.VideoSettings config) throws IOException {
        settings = config;
        socket = null;
        previewListener = new PreviewListener();

        Util.log(String.format(Locale.US,"video: %dx%d %d kbps, %d fps, %d ifs, %d maxq",
                settings.width,
                settings.height,
                settings.bitrate,
                settings.fps,
                settings.ifs,
                settings.maxq));
    }

    public void initialize(CameraHandler cam, Handler  handler, Socket sock) {
        this.handler = handler;
        this.cameraHandler = cam;
        this.socket = sock;
        pendingFrames = 0;
        previewState = 0;
    }

    public void attachPreview(TextureView tv){
        Util.log("set preview: hp? " + glRenderer.hasTextureSurface() + " tv? " + (previewView!=null));
        // Does nothing if a texture surface is already attached or if configure has not yet
        // created the listener.
        if (glRenderer.hasTextureSurface() || previewListener == null) return;

        previewView = tv;
        SurfaceTexture st = tv.getSurfaceTexture();
        // A TextureView whose surface already exists does not fire onSurfaceTextureAvailable
        // again, so the callback is invoked directly before registering the listener for later
        // changes.
        if (st != null)
            previewListener.onSurfaceTextureAvailable(st,
                    previewView.getWidth(),
                    previewView.getHeight());
        previewView.setSurfaceTextureListener(previewListener);
    }


    /**
     * The renderer is released before EGL; if renderer.release throws, releaseEgl is skipped and
     * the exception is only logged.
     */
    public static void closeQuietly(CameraSurfaceRenderer renderer, GlRenderer glRenderer) {
        try {
            renderer.release();
            glRenderer.releaseEgl();
        } catch (Exception e) {
            Util.log(e.toString());
        }
    }


    public void handleCommand(String cmd) {
        // Keys are tested with contains in the order below and the first match wins; a command
        // with the prefix but no known key sends nothing.
        if (!cmd.startsWith("CMD /v1/ctl?")) return;

        // dispatch control commands to the handler
       if (cmd.contains("?8")) {
            handler.sendEmptyMessage(13);
        } else if (cmd.contains("?6")) {
            handler.sendEmptyMessage(11);
        } else if (cmd.contains("?7")) {
            handler.sendEmptyMessage(12);
        } else if (cmd.contains("?9")) {
            handler.sendEmptyMessage(14);
        } else if (cmd.contains("?1")) {
            handler.obtainMessage(20, 0, 0, null).sendToTarget();
        } else if (cmd.contains("?2")) {
            handler.obtainMessage(20, 1, 0, null).sendToTarget();
        } else if (cmd.contains("?3=")) {
            // The value runs from after "?3=" to the end of the string, trailing newline included,
            // and parseWhiteBalance's result becomes arg1 of message 9.
            String md = cmd.substring(cmd.indexOf("?3=") + 3,cmd.length());
            int wbi = CameraHandler.parseWhiteBalance(md);
            handler.obtainMessage(9, wbi, 0, null).sendToTarget();
        } else if (cmd.contains("?4=")) {
            sendParsedInt(cmd, "?4=", 32);
        } else if (cmd.contains("?5=")) {
            sendParsedInt(cmd, "?5=", 10);
        } else if (cmd.contains("?X=")) {
            EncoderOption(0);
        }
    }

    /**
     * Sends message id with arg1 set to the integer between key and the first newline. Example:
     * "CMD /v1/ctl?4=25\n" with key "?4=" parses "25", so message 32 gets arg1 25. With no newline
     * nothing is sent; a non-numeric value or a newline before the key throws, and the exception
     * is swallowed.
     */
    public void sendParsedInt(String full, String key, int id) {
        int le = full.indexOf("\n");
        if (le <= 0) return;
        int val;
        int ks = full.indexOf(key) + key.length();

        try {
            val = Integer.parseInt(full.substring(ks, le));
            handler.obtainMessage(id, val, 0, null).sendToTarget();
        } catch (Exception e) {}
    }

    /**
     * Synchronized so that increments from onFrameAvailable and decrements from renderPending do
     * not interleave mid-update.
     */
    public synchronized void adjustPendingFrames(boolean increase) {
        if (increase) pendingFrames++;
        else pendingFrames--;
    }

    /**
     * Sets up EGL (on the window surface, or a pbuffer without one) and the renderer, and hands
     * the renderer's texture to the camera. Without a GPU EGL does not initialise: false.
     */
    public boolean initGl(android.view.Surface surface) {
        // Any failed step returns false before expectedState changes, so the preview callbacks
        // keep ignoring surfaces.
        if (!glRenderer.initEgl(null, surface)) return false;
        glRenderer.makeCurrent();
        if (!renderer.initialize(previewListener, settings.width, settings.height)) return false;
        renderer.prepareDraw();
        glRenderer.computeViewport(settings.width, settings.height, settings.width, settings.height);
        // From here the preview callbacks may build the on-screen surface, because EGL now exists.
        expectedState = StreamController.STATE_IDLE;
        // The camera call is posted to the handler, so it runs on that handler's thread rather
        // than inline.
        handler.post(new Runnable() {
            @Override
            public void run() {
                attachCameraTexture();
            }
        });
        return true;
    }

    public void attachCameraTexture() {
        try {
            cameraHandler.setPreviewTexture(renderer.getSurfaceTexture());
        } catch (Exception e) {
            Util.log("preview texture: " + e);
        }
    }

    /** Draws the frames the camera has delivered to the GL surfaces. */
    public void renderPending(boolean paused) {
        // Frames that arrive while the loop runs are drawn in the same call, since the count is
        // rechecked after each draw.
        while (pendingFrames > 0) {
            adjustPendingFrames(false);
            glRenderer.makeCurrent();
            glRenderer.applyViewport();
            renderer.renderFrame(paused, false);
        }
    }

    /** After the encode loop: frees the GL objects and tells the controller that the stream has ended. */
    public void loopEnded(final StreamController owner) {
        running = false;
        // GL objects are released on the calling thread before endStream is posted to run on the
        // handler's thread.
        closeQuietly(renderer, glRenderer);
        handler.post(new Runnable() {
            @Override
            public void run() {
                owner.endStream(VideoEncoder.this);
            }
        });
    }

    /** Ends the encode loop and waits for its thread. */
    public void stopLoop() {
        running = false;
        // The interrupt wakes the thread if it is blocked; join waits at most 1000 ms, and an
        // interrupt of the caller ends the wait without error.
        previewListener.interrupt();
        try {
            previewListener.join(1000);
        } catch (InterruptedException ignored) {
        }
    }

    /** Hands a control command that the client sent on the stream socket to handleCommand; false once the client has closed it. */
    public boolean readCommands(byte[] buf) throws IOException {
        // available() keeps the call from blocking when no command is waiting; read returning -1
        // means end of stream, which yields false.
        if (inputStream.available() <= 0) return true;
        int n = inputStream.read(buf);
        if (n > 0) handleCommand(new String(buf, 0, n));
        return n >= 0;
    }


    /**
     * Serves as both the encode thread and the listener; stopLoop interrupts and joins it.
     */
    public class PreviewListener extends Thread
            implements SurfaceTexture.OnFrameAvailableListener, TextureView.SurfaceTextureListener {

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
            Util.log("preview available");
            if (expectedState == StreamController.STATE_IDLE) {
                // The layout is derived from the view's size and the camera preview size before
                // the texture surface is created on st.
                glRenderer.computePreviewLayout(width, height,
                        cameraHandler.previewWidth, cameraHandler.previewHeight);
                glRenderer.createTextureSurface(st);
                previewState = 3;
            }
        }

        @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
            Util.log("preview changed: s=" + expectedState);
            if (expectedState == StreamController.STATE_IDLE) {
                previewState = 3;
            }
        }

        @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            Util.log("preview destroyed");
            glRenderer.destroyTextureSurface();
            return true;   // caller will release it
        }

        @Override public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            // nop
        }

        @Override
        public void run() {
            encodeLoop();
        }

        @Override
        public void onFrameAvailable(SurfaceTexture sSurfaceTexture) {
            // previewListener is passed to renderer.initialize in initGl; each delivered frame
            // adds one pending frame for renderPending to draw.
            adjustPendingFrames(true);
        }
    }


    /**
     * Subclasses supply the encoder's start, stop and the loop that the listener thread runs.
     */
    public abstract void stopEncoder();
    public abstract void encodeLoop();
    public abstract void startEncoder();

    static { System.loadLibrary("ndk3"); }

    /**
     * Bodies live in the native library loaded in the static block when the class is initialised.
     */
    public native int  EncoderInit(int w, int h);
    public native int  EncoderDoIt(byte[] data, byte[] out, int start, int format);
    public native void SetOverlayText(byte[] text);
    public native void EncoderOption(int data);
    public native void EncoderFinish();
}
