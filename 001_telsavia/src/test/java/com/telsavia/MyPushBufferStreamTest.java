/*
 * Checks MyPushBufferStream against byte streams shaped like the phone's: a five-byte header
 * followed by frame data. The header holds width and height as big-endian 16-bit values, then a
 * format byte. The tests cover the format chosen from the header, the decoding of a raw YUV420SP
 * frame to RGB, and the splitting of a live JPEG stream into one buffer per frame. Those buffers
 * are read inside the transfer handler while the stream's push thread runs.
 */
package com.telsavia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.media.Buffer;
import javax.media.format.H263Format;
import javax.media.format.JPEGFormat;
import javax.media.format.RGBFormat;

import org.junit.Test;

public class MyPushBufferStreamTest {

    /**
     * Example: 640 gives the bytes 0x02, 0x80; format 0 is JPEG, 1 raw YUV shown as RGB, 2 H.263.
     */
    static byte[] header(int width, int height, int format) {
        return new byte[] {(byte) (width >> 8), (byte) width, (byte) (height >> 8), (byte) height, (byte) format};
    }

    /**
     * Joins header and data into one array, so the stream reads them back to back from memory.
     */
    static MyPushBufferStream stream(byte[] header, byte[] data) {
        byte[] all = Arrays.copyOf(header, header.length + data.length);
        System.arraycopy(data, 0, all, header.length, data.length);
        return new MyPushBufferStream(new ByteArrayInputStream(all));
    }

    @Test
    public void headerGivesTheSizeAndFormat() {
        assertTrue(stream(header(640, 480, 0), new byte[0]).getFormat() instanceof JPEGFormat);
        assertTrue(stream(header(640, 480, 2), new byte[0]).getFormat() instanceof H263Format);
        MyPushBufferStream raw = stream(header(320, 240, 1), new byte[0]);
        assertTrue(raw.getFormat() instanceof RGBFormat);
        assertEquals(new Dimension(320, 240), ((RGBFormat) raw.getFormat()).getSize());
    }

    @Test
    public void yuv420spFrameDecodesToRgb() throws Exception {
        // 2x2: four luma samples, then one V,U pair (V first)
        MyPushBufferStream raw = stream(header(2, 2, 1), new byte[] {(byte) 128, (byte) 128, 16, (byte) 235, (byte) 255, (byte) 128});
        Buffer buffer = new Buffer();
        raw.read(buffer);
        byte[] rgb = (byte[]) buffer.getData();
        // Four pixels at three bytes each make 12.
        assertEquals(12, buffer.getLength());
        // y 128, cr 127, cb 0: r clamps at 255, g = 128 - 183*127/256, b = 128
        assertArrayEquals(new byte[] {(byte) 255, 38, (byte) 128}, Arrays.copyOfRange(rgb, 0, 3));
        assertArrayEquals(new byte[] {(byte) 194, 0, 16}, Arrays.copyOfRange(rgb, 6, 9));
    }

    @Test
    public void jpegFramesAreSplitOnTheEndMarkerAndHandedOnIntact() throws Exception {
        Random random = new Random(7);
        List<byte[]> sent = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            byte[] frame = new byte[5000 + random.nextInt(1000)];
            // Bytes come from nextInt(0xFF), so they range over 0..254: no 0xFF can sit inside a
            // frame, and the FF D9 end marker appears only at the end.
            for (int j = 0; j < frame.length; j++)
                frame[j] = (byte) random.nextInt(0xFF);
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xD8;
            frame[frame.length - 2] = (byte) 0xFF;
            frame[frame.length - 1] = (byte) 0xD9;
            sent.add(frame);
        }
        PipedOutputStream wire = new PipedOutputStream();
        // The 1 MiB pipe buffer holds all eight frames, so the writes never wait on a slow reader.
        PipedInputStream input = new PipedInputStream(wire, 1 << 20);
        // The header goes on the wire first, ahead of any frame.
        wire.write(header(640, 480, 0));
        final MyPushBufferStream jpeg = new MyPushBufferStream(input);
        final List<Buffer> received = new ArrayList<>();
        // Each push reads one buffer on the stream's thread; a read error is rethrown unchecked.
        jpeg.setTransferHandler(s -> {
            try {
                Buffer buffer = new Buffer();
                jpeg.read(buffer);
                received.add(buffer);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        jpeg.start(true);
        // as the phone sends them: a frame, then its filler byte (for odd frames, a little later)
        for (int i = 0; i < sent.size(); i++) {
            wire.write(sent.get(i));
            if (i % 2 == 1)
                Thread.sleep(60);
            wire.write(0);
            wire.flush(); // wakes the reader
            Thread.sleep(100);
        }
        // Waits up to 50 × 40 ms = 2 s for all the frames, then stops the push thread.
        for (int i = 0; i < 50 && received.size() < sent.size(); i++)
            Thread.sleep(40);
        jpeg.start(false);
        assertEquals(sent.size(), received.size());
        for (int i = 0; i < sent.size(); i++) {
            Buffer buffer = received.get(i);
            // The buffer's array can be longer than the frame, so only the frame's own length is
            // compared.
            byte[] frame = Arrays.copyOf((byte[]) buffer.getData(), sent.get(i).length);
            assertArrayEquals("frame " + i, sent.get(i), frame);
            // The reported length is one more than the frame: the filler byte stays in the buffer.
            assertEquals(sent.get(i).length + 1, buffer.getLength());
        }
    }
}
