/*
 * Encodes the stream as H.264 for one client socket. startEncoder sets the running flag and starts
 * the preview listener. encodeLoop configures a surface-input encoder at the settings' size, rate
 * and key-frame interval, binds GL to its input surface, and then loops while running is set and
 * commands keep coming. Each pass renders pending frames and copies one output buffer to the
 * socket. However the loop ends, the codec is released and the owner is told.
 */
package com.telsavia.dc;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.telsavia.droidcamx.StreamController;
import com.telsavia.droidcamx.Util;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * H.264 (Annex B) from MediaCodec: the camera's texture is drawn into the codec's input surface,
 * and the codec's output goes to the socket. It needs a GPU and a hardware codec.
 */
public class AvcEncoder extends VideoEncoder {
    public final StreamController owner;
    public MediaCodec codec;
    public Surface inputSurface;

    public AvcEncoder(StreamController owner) {
        this.owner = owner;
    }

    @Override
    public void startEncoder() {
        running = true;
        previewListener.start();
    }

    @Override
    public void encodeLoop() {
        byte[] cmd = new byte[256];
        try {
            MediaFormat format = MediaFormat.createVideoFormat("video/avc", settings.width, settings.height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            // settings.bitrate is in kbit/s and KEY_BIT_RATE in bit/s: StreamController's 640×480
            // at 30 fps gives 9700, so 9,700,000.
            format.setInteger(MediaFormat.KEY_BIT_RATE, settings.bitrate * 1000);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, settings.fps);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, settings.ifs);
            codec = MediaCodec.createEncoderByType("video/avc");
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface has to be created after configure and before start, as MediaCodec
            // requires.
            inputSurface = codec.createInputSurface();
            if (!initGl(inputSurface))
                throw new IllegalStateException("EGL did not initialise");
            codec.start();
            inputStream = socket.getInputStream();
            OutputStream os = socket.getOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            byte[] chunk = new byte[0];
            while (running && readCommands(cmd)) {
                renderPending(owner.paused);
                // Waits at most 10 ms (10000 µs); negative indices, meaning no output yet or a
                // format or buffer change, are skipped.
                int index = codec.dequeueOutputBuffer(info, 10000);
                if (index < 0)
                    continue;
                ByteBuffer buffer = codec.getOutputBuffer(index);
                // The copy array only grows, so it is reused once it is large enough.
                if (chunk.length < info.size)
                    chunk = new byte[info.size];
                buffer.position(info.offset);
                buffer.get(chunk, 0, info.size);
                // The buffer goes back to the codec before the socket write, so a slow client does
                // not keep hold of codec buffers.
                codec.releaseOutputBuffer(index, false);
                os.write(chunk, 0, info.size);
            }
        } catch (Exception e) {
            Util.log("avc stream ended: " + e);
        }
        releaseCodec();
        loopEnded(owner);
    }

    public void releaseCodec() {
        try {
            if (codec != null) {
                codec.stop();
                codec.release();
            }
        } catch (Exception e) {
            Util.log(e.toString());
        }
        // The fields are cleared even if stop or release threw, so a second call leaves the codec
        // alone.
        codec = null;
        if (inputSurface != null)
            inputSurface.release();
        inputSurface = null;
    }

    @Override
    public void stopEncoder() {
        stopLoop();
    }
}
