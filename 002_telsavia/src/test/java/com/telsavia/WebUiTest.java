/*
 * Checks the web UI: the main page with every placeholder filled, library files served byte for
 * byte, the busy page while a stream runs, Basic credentials, and the page served over TLS on the
 * web port. Responses use chunked encoding, so body joins the chunks before any comparison.
 */
package com.telsavia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

@RunWith(RobolectricTestRunner.class)
public class WebUiTest extends AppFixture {
    /**
     * Matches any template marker left unreplaced, such as #name#: lowercase letters, digits and
     * underscores between two hashes.
     */
    static final Pattern PLACEHOLDER = Pattern.compile("#[a-z_0-9]+#");

    /** The body of a chunked answer. */
    static byte[] body(String answer) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Parsing starts just after the blank line that ends the headers.
        int at = answer.indexOf("\r\n\r\n") + 4;
        while (true) {
            int eol = answer.indexOf("\r\n", at);
            // Each chunk is a hex size line, CRLF, the data and another CRLF; a size line of "1a"
            // means 26 bytes.
            int size = Integer.parseInt(answer.substring(at, eol), 16);
            // A zero-size chunk ends the body; any trailer after it is ignored.
            if (size == 0)
                return out.toByteArray();
            // The answer was decoded as ISO-8859-1, so getBytes with the same charset restores the
            // original bytes.
            out.write(answer.substring(eol + 2, eol + 2 + size).getBytes("ISO-8859-1"));
            // The next size line starts after this size line's CRLF, the data and the data's CRLF.
            // With eol at 100 and size 26 that is 100 + 4 + 26 = 130.
            at = eol + 4 + size;
        }
    }

    @Test
    public void pageHasEveryPlaceholderReplacedAndLibraryFilesAreServed() throws Exception {
        start();
        String page = new String(body(request("GET / HTTP/1.1\r\n\r\n")));
        assertTrue(page.contains("<img id=\"video\" class=\"img-responsive\" src=\"/video\""));
        assertTrue(page.contains("Daylight"));
        assertFalse(PLACEHOLDER.matcher(page).find());

        String css = request("GET /css/bootstrap.min.css HTTP/1.1\r\n\r\n");
        assertTrue(css.startsWith("HTTP/1.1 200 OK") && css.contains("Content-Type: text/css"));
        // The short CSS path must be served from the versioned file. The expected bytes come from
        // the built assets under target/assets.
        assertArrayEquals(Files.readAllBytes(Paths.get("target/assets/www/css/bootstrap.3.3.5.min.css")), body(css));
        String font = request("GET /fonts/glyphicons-halflings-regular.woff2 HTTP/1.1\r\n\r\n");
        assertTrue(font.contains("Content-Type: application/octet-stream"));
        assertArrayEquals(Files.readAllBytes(Paths.get("target/assets/www/fonts/glyphicons-halflings-regular.woff2")), body(font));
    }

    @Test
    public void pageIsTheBusyPageWhileAStreamRuns() throws Exception {
        start();
        Socket stream = connect("CMD /v3/video/jpg/320x240");
        // Waits for the stream to be connected so the page request sees the busy state.
        assertTrue(until(() -> service.encoder.isStreamConnected()));
        String page = new String(body(request("GET / HTTP/1.1\r\n\r\n")));
        assertTrue(page.contains("href=\"/override\""));
        assertFalse(PLACEHOLDER.matcher(page).find());
        stream.close();
    }

    @Test
    public void credentialsAreAskedForWhenSet() throws Exception {
        // With credentials configured, a request without an Authorization header must get 401 and
        // a Basic challenge.
        start("username", "user", "password", "secret");
        String refused = request("GET / HTTP/1.1\r\n\r\n");
        assertTrue(refused.startsWith("HTTP/1.1 401 Not Authorized"));
        assertTrue(refused.contains("WWW-Authenticate: Basic"));
        assertTrue(new String(body(refused)).contains("401 Not Authorized"));
        // The Basic token is the Base64 of "user:secret".
        String token = Base64.getEncoder().encodeToString("user:secret".getBytes());
        String page = request("GET / HTTP/1.1\r\nAuthorization: Basic " + token + "\r\n\r\n");
        assertTrue(page.startsWith("HTTP/1.1 200 OK") && page.contains("src=\"/video\""));
    }

    @Test
    public void tlsServerAnswersHttpsOnTheWebPort() throws Exception {
        // The web port is 100 above the counter, out of the range that start hands out.
        start("use_tls", "true", "web_port", Integer.toString(nextPort + 100));
        // Waits on the web port the service reports rather than on the requested value.
        assertTrue(until(() -> listening(service.webPort)));
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        // This trust manager accepts any chain, so the handshake goes through with whatever
        // certificate the service presents.
        tls.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) { }
            public void checkServerTrusted(X509Certificate[] chain, String type) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        String page = new String(pump(() -> {
            Socket socket = tls.getSocketFactory().createSocket("127.0.0.1", service.webPort);
            socket.setSoTimeout(10000);
            socket.getOutputStream().write("GET / HTTP/1.1\r\n\r\n".getBytes());
            return readAll(socket);
        }), "ISO-8859-1");
        assertTrue(page.startsWith("HTTP/1.1 200 OK") && page.contains("src=\"/video\""));
    }
}
