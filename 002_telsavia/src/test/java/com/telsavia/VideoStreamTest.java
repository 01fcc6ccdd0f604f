/*
 * Drives each kind of video stream: the videre applet stream, the v3 JPEG and AVC streams, MJPEG
 * over HTTP and the one-shot frame.jpg. Every decoded frame is checked against the four-bar test
 * pattern at the expected size. readJpeg copies bytes up to the JPEG end marker and assertPattern
 * decodes them with ImageIO. Several tests end the stream with /override or by closing the socket,
 * then poll until the stream is disconnected and camera.camera is null.
 */
package com.telsavia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telsavia.droidcamx.StreamController;
import com.telsavia.host.PhoneHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class VideoStreamTest extends AppFixture {

    /** Reads one JPEG (SOI to EOI) from the stream. */
    static byte[] readJpeg(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // prev starts at 0, so the first byte can never complete the marker. The stream must
        // already be at the start of a JPEG, because bytes are copied from wherever it stands.
        int prev = 0;
        for (int b; (b = in.read()) >= 0; prev = b) {
            out.write(b);
            // Stops at the first FF D9 pair. JPEG byte stuffing keeps that pair out of
            // entropy-coded scan data.
            if (prev == 0xFF && b == 0xD9)
                return out.toByteArray();
        }
        // EOF before the end marker means the frame was cut short.
        throw new java.io.EOFException();
    }

    /** The image has the stream's size and shows the four bars of the test pattern. */
    static void assertPattern(byte[] jpeg, int width, int height) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        Set<String> colours = new HashSet<>();
        // Samples every 8th pixel from x = 4 along the middle row; a 640-wide frame gives 80
        // samples. The loose thresholds tolerate JPEG colour error, and pixels matching none of
        // the four colours, such as bar edges, add nothing.
        for (int x = 4; x < width; x += 8) {
            int rgb = image.getRGB(x, height / 2);
            int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
            if (r > 200 && g > 200 && b > 200) colours.add("white");
            else if (r > 200 && g < 60 && b < 60) colours.add("red");
            else if (g > 200 && r < 60 && b < 60) colours.add("green");
            else if (b > 200 && r < 60 && g < 60) colours.add("blue");
        }
        // There are only four labels, so a set of size 4 means every bar was seen.
        assertEquals(4, colours.size());
    }

    @Test
    public void appletStreamSendsTheHeaderThenJpegFramesEachWithAFillerByte() throws Exception {
        start();
        Socket socket = connect("COMMAND /videre");
        byte[][] frames = pump(() -> {
            InputStream in = socket.getInputStream();
            byte[] header = readFully(in, 5);
            byte[] first = readJpeg(in);
            // Each JPEG is followed by one filler byte, read and dropped so the next readJpeg
            // starts at the next frame.
            in.read();
            byte[] second = readJpeg(in);
            in.read();
            return new byte[][] {header, first, second};
        });
        // The fixed 5-byte stream header is compared byte for byte.
        assertArrayEquals(new byte[] {2, (byte) 0x80, 1, (byte) 0xE0, 0}, frames[0]);
        assertPattern(frames[1], 640, 480);
        assertPattern(frames[2], 640, 480);
        assertTrue(service.encoder.isStreamConnected());

        // a control command on the stream socket
        service.encoder.config.cameraStates[0].maxZoomLevel = 10;
        // Commands can also arrive on the stream socket itself. This one must take the zoom level
        // to 1.
        socket.getOutputStream().write("CMD /v1/ctl?6".getBytes());
        assertTrue(until(() -> service.encoder.config.cameraStates[0].zoomLevel == 1));

        // the client goes away: the stream ends and the camera is free
        socket.close();
        assertTrue(until(() -> !service.encoder.isStreamConnected() && service.encoder.camera.camera == null));
    }

    @Test
    public void v3JpegStreamSendsFramesWithoutAHeader() throws Exception {
        start();
        Socket socket = connect("CMD /v3/video/jpg/320x240");
        byte[] frame = pump(() -> readJpeg(socket.getInputStream()));
        assertPattern(frame, 320, 240);
        assertEquals(StreamController.STATE_RUNNING, service.encoder.getStreamState());
        // /override arrives on a separate connection and ends the running stream.
        request("GET /override HTTP/1.1\r\n\r\n");
        assertTrue(until(() -> !service.encoder.isStreamConnected() && service.encoder.camera.camera == null));
        socket.close();
    }

    @Test
    public void mjpegAnswersMultipartAndFrameJpgOneImage() throws Exception {
        start();
        Socket socket = connect("GET /video HTTP/1.1\r\n\r\n");
        String head = pump(() -> {
            InputStream in = socket.getInputStream();
            StringBuilder sb = new StringBuilder();
            // Reads one char at a time until Content-Length has been seen and the text ends in a
            // blank line. That covers the response headers and the first part's headers, leaving
            // the stream at that part's JPEG.
            while (sb.indexOf("Content-Length") < 0 || !sb.toString().endsWith("\r\n\r\n"))
                sb.append((char) in.read());
            return sb.toString();
        });
        assertTrue(head.startsWith("HTTP/1.1 200 OK"));
        assertTrue(head.contains("Content-Type: multipart/x-mixed-replace;boundary="));
        assertTrue(head.contains("Content-Type: image/jpeg"));
        assertPattern(pump(() -> readJpeg(socket.getInputStream())), 640, 480);

        // frame.jpg while the stream runs
        String answer = request("GET /cam/1/frame.jpg HTTP/1.1\r\n\r\n");
        assertTrue(answer.startsWith("HTTP/1.1 200 OK"));
        // The body starts after the first blank line. The ISO-8859-1 round trip restores the exact
        // JPEG bytes.
        byte[] jpeg = answer.substring(answer.indexOf("\r\n\r\n") + 4).getBytes("ISO-8859-1");
        assertPattern(jpeg, 640, 480);
        socket.close();
    }

    @Test
    public void frameJpgStartsTheCameraForOneImageAndFreesIt() throws Exception {
        start();
        String answer = request("GET /cam/1/frame.jpg HTTP/1.1\r\n\r\n");
        assertTrue(answer.contains("Content-Type: image/jpeg"));
        byte[] jpeg = answer.substring(answer.indexOf("\r\n\r\n") + 4).getBytes("ISO-8859-1");
        assertPattern(jpeg, 640, 480);
        // A frame.jpg request with no stream running must release the camera afterwards.
        assertTrue(until(() -> service.encoder.camera.camera == null));
    }

    @Test
    public void avcStreamRunsOnTheCodecAndEndsCleanly() throws Exception {
        start();
        Socket socket = connect("CMD /v3/video/avc/640x480");
        assertTrue(until(() -> service.encoder.isEncoderRunning()));
        assertTrue(service.encoder.videoEncoder instanceof com.telsavia.dc.AvcEncoder);
        request("GET /override HTTP/1.1\r\n\r\n");
        // After /override, the server closes the AVC socket and nothing must have been sent on it.
        assertEquals(0, pump(() -> readAll(socket)).length);
        assertTrue(until(() -> !service.encoder.isStreamConnected() && service.encoder.camera.camera == null));
        // videoEncoder must be cleared once the stream has ended.
        assertNull(service.encoder.videoEncoder);
    }
}
