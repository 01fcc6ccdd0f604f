/*
 * Checks the audio stream over TCP and over UDP, and its refusal while audio is disabled. The TCP
 * test reads the fixed 6-byte header and two 160-byte batches, then compares the frames' TOC
 * bytes. The UDP test sends commands to port + 1, checks the datagram size, and after a stop
 * command expects the socket to go quiet.
 */
package com.telsavia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioStreamTest extends AppFixture {

    @Test
    public void tcpStreamSendsTheHeaderThenBatchesOfOpusFrames() throws Exception {
        start();
        Socket socket = connect("CMD /v2/audio");
        // 6 + 2 × 160 = 326 bytes: the header plus two batches of five 32-byte frames.
        byte[] data = pump(() -> readFully(socket.getInputStream(), 6 + 2 * 160));
        assertArrayEquals(new byte[] {0x2D, 0x40, 0x76, 0x30, 0x32, 2}, Arrays.copyOf(data, 6));
        // 20 ms frames of 32 bytes, five to a batch: every frame starts with a TOC byte of the same configuration
        for (int frame = 6; frame < data.length; frame += 32)
            assertEquals(data[6] >> 3, data[frame] >> 3);
        // The first two frames differ, so the encoder is not repeating one fixed frame.
        assertFalse(Arrays.equals(Arrays.copyOfRange(data, 6, 38), Arrays.copyOfRange(data, 38, 70)));

        // toggleSilence returns the new state: true on the first call, false on the second, which
        // restores the starting state.
        assertTrue(service.audio.toggleSilence());
        assertFalse(service.audio.toggleSilence());
        socket.close();
    }

    @Test
    public void udpStreamAnswersTheSenderUntilStopped() throws Exception {
        // UDP needs usb_only set to false. The pair follows the fixture's default usb_only entry
        // in the settings list.
        start("usb_only", "false");
        DatagramSocket udp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        udp.setSoTimeout(8000);
        byte[] cmd = "CMD /v1/aud".getBytes();
        // The UDP listener is at port + 1, which is why the fixture advances the port by two.
        udp.send(new DatagramPacket(cmd, cmd.length, InetAddress.getByName("127.0.0.1"), port + 1));
        int size = pump(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            udp.receive(packet);
            return packet.getLength();
        });
        // Expects one datagram of 3 × 160 = 480 bytes.
        assertEquals(3 * 160, size);

        byte[] stop = "CMD /v1/stop".getBytes();
        udp.send(new DatagramPacket(stop, stop.length, InetAddress.getByName("127.0.0.1"), port + 1));
        assertTrue(until(() -> !service.audio.isThreadAlive()));
        // With a 500 ms timeout, any of the four receives timing out returns true. Up to three
        // datagrams already on their way before the stop are tolerated; a fourth fails the test.
        udp.setSoTimeout(500);
        boolean quiet = pump(() -> {
            try {
                for (int i = 0; i < 4; i++)
                    udp.receive(new DatagramPacket(new byte[1024], 1024));
                return false;
            } catch (SocketTimeoutException e) {
                return true;
            }
        });
        assertTrue(quiet);
        udp.close();
    }

    @Test
    public void audioRequestIsRefusedWhenAudioIsDisabled() throws Exception {
        start();
        service.encoder.setAudioEnabled(false);
        // The server closes the connection without sending anything, so readAll returns an empty
        // array and no audio thread starts.
        assertEquals(0, pump(() -> readAll(connect("CMD /v1/audio"))).length);
        assertFalse(service.audio.isThreadAlive());
    }
}
