/*
 * Boots the app under Robolectric with the given settings and then talks to it over real loopback
 * sockets. start builds the settings list, installs it with PhoneHost, starts the activity, takes
 * the service the activity bound to and that service's port, and waits until a TCP connect
 * succeeds. Socket I/O runs on the io pool through pump. Meanwhile the test thread keeps stepping
 * the main looper and the service's camera handler with PhoneHost.run, so the app makes progress
 * while the client side blocks. tearDown stops the activity, destroys the service and shuts the
 * pool down.
 */
package com.telsavia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telsavia.dc.DroidCamService;
import com.telsavia.droidcamx.MainActivity;
import com.telsavia.host.PhoneHost;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Starts the app as PhoneHost does, on a port of its own, and talks to it over real sockets. */
public abstract class AppFixture {
    /**
     * Static, so the counter carries across every test in the JVM. Each start adds 2 before use:
     * the first test gets 5102, the next 5104. That leaves port + 1 free for the UDP listener the
     * audio test sends to.
     */
    static int nextPort = 5100;

    /**
     * A cached pool gives each pump call its own thread, even when an earlier task is still
     * blocked on a socket.
     */
    public final ExecutorService io = Executors.newCachedThreadPool();
    public ActivityController<MainActivity> activity;
    public DroidCamService service;
    public int port;

    public void start(String... settings) throws Exception {
        port = nextPort += 2;
        // The four defaults come first and the caller's name/value pairs are copied after them,
        // starting at index 4.
        String[] all = new String[settings.length + 4];
        all[0] = "port";
        all[1] = Integer.toString(port);
        all[2] = "usb_only";
        all[3] = "true";
        System.arraycopy(settings, 0, all, 4, settings.length);
        PhoneHost.installDevices(all);
        activity = PhoneHost.startApp();
        service = activity.get().connection.service;
        // Reread from the service so every later connect goes to the port the service actually
        // reports.
        port = service.port;
        // This polls through until rather than in a plain loop, so start-up work posted to the
        // looper or camera can run between probes.
        until(() -> listening(port));
    }

    /**
     * The probe is a full connect-and-close, so the server sees and accepts a real connection each
     * time. Any exception, such as a refused connection, counts as not yet listening.
     */
    public static boolean listening(int port) {
        try {
            new Socket("127.0.0.1", port).close();
            return true;
        } catch (Exception notYet) {
            return false;
        }
    }

    @After
    public void tearDown() {
        // activity is null when start never got as far as startApp; service is then unset too, so
        // both calls are skipped.
        if (activity != null) {
            activity.stop();
            service.onDestroy();
        }
        // Interrupts tasks still running on the pool and drops queued ones.
        io.shutdownNow();
    }

    /** Runs the I/O on another thread while the main looper and the camera run here. */
    public <T> T pump(Callable<T> call) throws Exception {
        Future<T> result = io.submit(call);
        // The 15 s cap only ends the stepping. result.get then waits with the looper idle, so a
        // socket timeout or the server closing must end the task. get rethrows a task failure
        // wrapped in ExecutionException.
        long end = System.currentTimeMillis() + 15000;
        while (!result.isDone() && System.currentTimeMillis() < end)
            PhoneHost.run(5, service.encoder.camera);
        return result.get();
    }

    /** Runs the looper until the condition holds (or 10 s pass). */
    public boolean until(Callable<Boolean> condition) throws Exception {
        // The 10 s cap ends polling without throwing, so a condition that never holds returns
        // false for the caller to assert on.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end)
            PhoneHost.run(5, service.encoder.camera);
        // Messages posted to the main looper during the last pass run before the final check.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.call();
    }

    public Socket connect(String request) throws Exception {
        Socket socket = new Socket("127.0.0.1", port);
        // With a 10 s read timeout, a read on a silent server throws SocketTimeoutException
        // instead of holding up pump's get forever.
        socket.setSoTimeout(10000);
        // Only the request is written. The caller owns the returned socket and reads and closes
        // it.
        socket.getOutputStream().write(request.getBytes());
        return socket;
    }

    /** Sends one request and returns the whole answer. */
    public String request(final String request) throws Exception {
        // ISO-8859-1 maps each byte to one char, so callers can cut a binary body out of the
        // string and get identical bytes back with getBytes("ISO-8859-1").
        return new String(pump(() -> readAll(connect(request))), "ISO-8859-1");
    }

    public static byte[] readAll(Socket socket) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = socket.getInputStream();
        byte[] buf = new byte[8192];
        // Returns only once the server closes its side (read gives -1) or the read timeout throws.
        // If it throws, the socket is not closed here.
        for (int n; (n = in.read(buf)) >= 0; )
            out.write(buf, 0, n);
        socket.close();
        return out.toByteArray();
    }

    public static byte[] readFully(InputStream in, int length) throws Exception {
        byte[] data = new byte[length];
        // A read may return fewer bytes than asked, so this loops and adds each pass's count to
        // off. EOF before length bytes throws EOFException. A length of 0 returns an empty array
        // without reading.
        for (int off = 0, n; off < length; off += n)
            if ((n = in.read(data, off, length - off)) < 0)
                throw new java.io.EOFException();
        return data;
    }
}
