/*
 * Runs a small blocking TCP server on a background thread. It reads the first chunk of each
 * connection and sorts it, by text matching, into streaming commands, camera-control requests and
 * web assets, passing the work to the app through an Android Handler. Streaming sockets are
 * wrapped in Streamer objects or posted directly, so the receiving side owns them and the loop
 * does not close them; other connections are answered and closed in the loop. Unless bound to
 * loopback only, a UDP socket on port+1 is polled once per loop pass for short command datagrams.
 * startRequestThread fills the thread's fields and sets the shared running flag before starting
 * it, and stop clears that flag, which the loop checks between 50 ms accept timeouts.
 */
package com.telsavia.droidcamx;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedList;

import javax.net.ServerSocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class HttpServer {
  /**
   * Configured by startRequestThread before start(); its fields are then read only from this
   * thread's loop.
   */
  public class RequestThread extends Thread {
    public String authToken;
    public boolean webDisabled;

    public int port;
    public int batteryLevel;

    /**
     * One 600-byte array shared by the HTTP read, the UDP packet and sendFile's chunk copies, so
     * only one of them may use it at a time.
     */
    public byte[] buffer;
    /**
     * Built lazily by replaceStrings the first time an .htm page is sent.
     */
    public LinkedList<Placeholder> placeholders;
    public UdpHolder udp;

    public String keyStoreUri;

    public boolean secure;

    // extra response header lines of the current request
    public String[] extraHeaders;

    @Override
    public void run() {
      placeholders = null;
      udp = null;
      // Allocated before createUdpSocket because the DatagramPacket wraps this same array, and
      // receiveUdp inspects the bytes here directly.
      buffer = new byte[600];

      ServerSocket ss = createServerSocket();
      // Without a server socket the loop never runs and no UDP socket is created.
      if (ss == null) {
        running = false;
      } else {
        if (!localOnly)
          udp = createUdpSocket();
        Util.log("Server start..");
      }

      // Each pass polls UDP for up to 50 ms, then waits up to 50 ms in accept; an accept timeout
      // throws and restarts the pass, which keeps the running check frequent.
      while (running) {
        extraHeaders = null;
        if (udp != null)
          receiveUdp();

        Socket socket;
        try {
          socket = ss.accept();
          // A 5 s read timeout keeps a silent client from holding the single-threaded loop
          // indefinitely.
          socket.setSoTimeout(5000);
          socket.setKeepAlive(true);
          socket.setTcpNoDelay(true);
        } catch (Exception e) {
          continue;
        }

        int ret;

        try {
          // Only one read is made, so the whole request line and any token must arrive within the
          // first 600 bytes; anything later is ignored.
          ret = socket.getInputStream().read(buffer);
        } catch (Exception e) {
          postMessage(0, "Read Error: " + e.getMessage());
          closeSocket(socket);
          continue;
        }

        // A negative count means the peer closed before sending anything.
        if (ret < 0) {
          closeSocket(socket);
          continue;
        }

        if (ret > buffer.length) {
          ret = buffer.length;
        }

        String request = new String(buffer, 0, ret);

        // Sockets posted to the handler are not closed here, since the receiver now owns them.
        if (request.contains("CMD /v1/video") || request.contains("COMMAND /videre")) {
          Streamer streamer = new Streamer();
          streamer.socket = socket;
          postMessage(3, streamer);
          continue;
        }

        if (request.contains("CMD /v2/video")) {
          Streamer streamer = new Streamer();
          // Size defaults to 640x480 when the request carries none.
          int[] pars = Util.parseSize(request, 640, 480);
          streamer.width = pars[0];
          streamer.height = pars[1];
          streamer.socket = socket;
          try {
            socket.setSendBufferSize(1024 * 256);
          } catch (Exception e) {
            Util.log(e.toString());
          }

          // Only the video.3 and video.4 variants get JPEG mode and message 22; the rest go out as
          // message 3 with mode left at 0.
          if (request.contains("video.4") || request.contains("video.3")) {
            streamer.mode = StreamController.MODE_JPEG;
            postMessage(22, streamer);
            continue;
          }

          postMessage(3, streamer);
          continue;
        }

        // Unlike v1 and v2, this needs the command at the very start of the data; an unknown
        // format leaves mode 0 and falls through to the web handling below, where, if the token
        // check passes, it ends as 400 Bad Request.
        if (request.startsWith("CMD /v3/video")) {
          Streamer streamer = new Streamer();
          int[] pars = Util.parseSize(request, 640, 480);
          streamer.width = pars[0];
          streamer.height = pars[1];
          streamer.socket = socket;

          if (request.contains("/jpg/")) {
            streamer.mode = StreamController.MODE_JPEG;
          } else if (request.contains("/avc/")) {
            streamer.mode = StreamController.MODE_AVC;
          } else {
            Util.log("invalid request:");
            Util.log(request);
            streamer.mode = 0;
          }

          if (streamer.mode > 0) {
            try {
              socket.setSendBufferSize(1024 * 256);
            } catch (Exception e) {
              Util.log(e.toString());
            }

            postMessage(22, streamer);
            continue;
          }
        } else if (request.contains("COMMAND /audire")) {
          postMessage(2, socket);
          continue;
        } else if (request.contains("CMD /v1/audio")) {
          postMessage(17, socket);
          continue;
        } else if (request.contains("CMD /v2/audio")) {
          postMessage(26, socket);
          continue;
        } else if (request.contains("GET /battery")) {
          // The message is only enqueued, so the reply carries whatever value batteryLevel holds
          // right now; while it is still the initial 0, the connection is closed with no response
          // at all.
          handler.sendEmptyMessage(24);
          if (batteryLevel > 0) {
            sendResponse(null, null, Integer.toString(batteryLevel), socket);
          }
          closeSocket(socket);
          continue;
        } else if (request.startsWith("GET /v") &&
            (
                request.startsWith("GET /v1/video") ||
                    request.startsWith("GET /v2/video") ||
                    request.startsWith("GET /v3/video") ||
                    request.startsWith("GET /v4/video")
            )
        ) {
          // Plain HTTP GETs of the streaming paths post message 40 and are closed unanswered.
          handler.sendEmptyMessage(40);
          closeSocket(socket);
          continue;
        } else if (request.startsWith("CMD /v")) {
          Util.log("invalid request: " + request);
          closeSocket(socket);
          continue;
        }

        // webDisabled starts false; when set, every request that is not a stream or audio command
        // is dropped without a reply.
        if (webDisabled) {
          closeSocket(socket);
          continue;
        }

        // These defaults survive only where a branch leaves them, e.g. GET / while a stream is
        // connected keeps busy.htm.
        String htmlStatus = null;
        String htmlFile = "busy.htm";
        String contentType = "text/css";

        // when set, every request has to contain this token
        if (authToken == null || authToken.length() == 0 || request.contains(this.authToken)) {

          // The trailing space makes this match only the root path, not "/cam/...". While a stream
          // is connected the busy page is served instead.
          if (request.contains("GET / ")) {
            if (!iStreamer.isStreamConnected()) {
              String pkg = context.getPackageName();
              htmlFile = pkg.contains("droidcamx") ? "droidcamx.htm" : "droidcam.htm";
            }
            contentType = null;
          } else if (request.contains("GET /override")) {
            handler.sendEmptyMessage(5);
            try {
              // The loop blocks here for 1024 ms, during which no other connection or datagram is
              // served, before the redirect to / is sent.
              Thread.sleep(1024);
            } catch (InterruptedException ignored) {
            }
            extraHeaders = new String[]{"Location: /"};
            htmlFile = "empty";
            htmlStatus = "302 Moved Temporarily";
            contentType = null;
          } else if (request.contains("GET /cam/1/set_exposure_lock")) {
            // arg1 carries 1 to lock and 0 to unlock.
            handler.obtainMessage(20, 1, 0, null).sendToTarget();
            htmlFile = "empty";
            contentType = null;
          } else if (request.contains("GET /cam/1/unset_exposure_lock")) {
            handler.obtainMessage(20, 0, 0, null).sendToTarget();
            htmlFile = "empty";
            contentType = null;
          } else if (request.contains("GET /cam/1/set_wb/")) {
            // 7 is the length of "set_wb/"; the value runs to the next space. For "GET
            // /cam/1/set_wb/auto HTTP/1.1" that gives "auto", whose parsed id goes out as arg1 of
            // message 9.
            int start = request.indexOf("set_wb/") + 7;
            if (start > 0) {
              int end = request.indexOf(" ", start);
              if (end > 0) {
                String wb = request.substring(start, end);
                int wbid = CameraHandler.parseWhiteBalance(wb);
                handler.obtainMessage(9, wbid, 0, null).sendToTarget();
              }
            }
            htmlFile = "empty";
            contentType = null;
          } else if (request.contains("GET /cam/1/led_toggle")) {
            handler.sendEmptyMessage(14);
            htmlFile = "empty";
            contentType = null;
          } else if (request.contains("GET /cam/1/af")) {
            handler.sendEmptyMessage(13);
            htmlFile = "empty";
            contentType = null;
          } else if (request.contains("GET /cam/1/zoomin")) {
            handler.sendEmptyMessage(11);
            htmlFile = "empty";
            contentType = null;
          } else if (request.contains("GET /cam/1/zoomout")) {
            handler.sendEmptyMessage(12);
            htmlFile = "empty";
            contentType = null;
          } else if (request.contains("GET /cam/1/takepic")) {
            // From Android Q on no permission check is made; on older releases permissionsGranted
            // must be true or the 515 status is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || iStreamer.permissionsGranted) {
              handler.sendEmptyMessage(15);
              htmlFile = "empty";
              htmlStatus = "200 OK";
            } else {
              htmlFile = "empty";
              htmlStatus = "515 Permissions Error";
            }
            contentType = null;
          } else if (request.contains("GET /cam/1/frame.jpg")) {
            // The socket is handed to the streamer and left open here.
            iStreamer.attachSocket(socket);
            continue;
          } else if (request.contains("GET /cam/1/fpslimit")) {
            iStreamer.restartStream();
            htmlFile = "empty";
            htmlStatus = "200 OK";
            contentType = null;
          } else if (request.contains("GET /video") || request.contains("GET /mjpegfeed")) {
            if (iStreamer.isStreamConnected()) {
              if (request.contains("force")) {
                handler.sendEmptyMessage(5);
                try {
                  Thread.sleep(1024);
                } catch (Exception ignored) {
                }
                htmlFile = null;
              }
            } else {
              htmlFile = null;
            }

            if (htmlFile == null) {
              Streamer streamer = new Streamer();
              int[] pars = Util.parseSize(request, 640, 480);
              streamer.width = pars[0];
              streamer.height = pars[1];
              streamer.socket = socket;
              postMessage(6, streamer);
              continue;
            }
            contentType = null;
          } else if (request.contains("GET /favicon.ico")) {
            htmlFile = "favicon.ico";
            contentType = "image/ico";
          } else if (request.contains("GET /fullscreen.htm")) {
            htmlFile = "fullscreen.htm";
            contentType = null;
            // bootstrap styles
          } else if (request.contains("GET /css/bootstrap.min.css")) {
            // Public paths map to differently named files in the asset folder.
            htmlFile = "css/bootstrap.3.3.5.min.css";
            contentType = "text/css";
          } else if (request.contains("GET /css/bootstrap-theme.min.css")) {
            htmlFile = "css/bootstrap-theme.3.3.5.min.css";
            contentType = "text/css";
          } else if (request.contains("GET /fonts/glyphicons-halflings-regular.woff2")) {
            // The woff2 test must precede the woff one, because the woff pattern is a prefix of
            // the woff2 path and would match it too.
            htmlFile = "fonts/glyphicons-halflings-regular.woff2";
            contentType = "application/octet-stream";
          } else if (request.contains("GET /fonts/glyphicons-halflings-regular.woff")) {
            htmlFile = "fonts/glyphicons-halflings-regular.woff";
            contentType = "application/octet-stream";
          } else if (request.contains("GET /fonts/glyphicons-halflings-regular.ttf")) {
            htmlFile = "fonts/glyphicons-halflings-regular.ttf";
            contentType = "application/octet-stream";
            // bootstrap ui js
          } else if (request.contains("GET /js/jquery.min.js")) {
            htmlFile = "js/jquery-3.4.1.min.js";
            contentType = "application/javascript";
          } else if (request.contains("GET /js/bootstrap.min.js")) {
            htmlFile = "js/bootstrap.3.3.5.min.js";
            contentType = "application/javascript";
          } else if (request.contains("GET /js/ie10-viewport-bug-workaround.js")) {
            htmlFile = "js/ie10-viewport-bug-workaround.js";
            contentType = "application/javascript";
            // icons and images
          } else if (request.contains("GET /ic_expand.png")) {
            htmlFile = "ic_expand.png";
            contentType = "image/png";
          } else if (request.contains("GET /vlc-example.png")) {
            htmlFile = "vlc-example.png";
            contentType = "image/png";
          } else {
            // Unknown paths get the "empty" asset with status 400.
            htmlFile = "empty";
            htmlStatus = "400 Bad Request";
            contentType = null;
          }
        } else {
          // return auth header
          htmlFile = "auth.htm";
          htmlStatus = "401 Not Authorized";
          contentType = null;
          extraHeaders = new String[]{"WWW-Authenticate: Basic realm=\"DroidCam\""};
        }

        // sendFile never closes the socket itself, so closing it here ends every web exchange.
        sendFile(htmlFile, htmlStatus, contentType, extraHeaders, socket);
        closeSocket(socket);
      }

      // Reached once running is false; releases both listening sockets.
      if (ss != null) {
        try {
          ss.close();
        } catch (Exception ignored) {
        }
      }

      if (udp != null && udp.socket != null) {
        udp.socket.close();
      }
    }

    public void postMessage(int what, Object obj) {
      // Message.obtain reuses a pooled message instead of allocating one.
      Message msg = Message.obtain();
      msg.what = what;
      msg.obj = obj;
      handler.sendMessage(msg);
    }

    // replaces the #key# placeholders of a page with the localized strings
    public final String replaceStrings(StringBuilder sb) {
      if (placeholders == null) {
        placeholders = new LinkedList<Placeholder>();
        placeholders.add(new Placeholder("#web_refresh_hint#", R.string.web_refresh_hint));
        placeholders.add(new Placeholder("#web_req_sent#", R.string.web_req_sent));
        placeholders.add(new Placeholder("#web_limit_fps#", R.string.web_limit_fps));
        placeholders.add(new Placeholder("#web_save_photo_here#", R.string.web_save_photo_here));
        placeholders.add(new Placeholder("#web_save_photo_there#", R.string.web_save_photo_there));
        placeholders.add(new Placeholder("#web_dir_link_hint_1#", R.string.web_dir_link_hint_1));
        placeholders.add(new Placeholder("#web_dir_link_hint_2#", R.string.web_dir_link_hint_2));

        placeholders.add(new Placeholder("#fullscreen#", R.string.fullscreen));
        placeholders.add(new Placeholder("#autofocus#", R.string.autofocus));
        placeholders.add(new Placeholder("#toggle_led#", R.string.toggle_led));
        placeholders.add(new Placeholder("#zoom_in#", R.string.zoom_in));
        placeholders.add(new Placeholder("#zoom_out#", R.string.zoom_out));
        placeholders.add(new Placeholder("#size#", R.string.size));
        placeholders.add(new Placeholder("#help#", R.string.help));

        placeholders.add(new Placeholder("#web_busy_hint_1#", R.string.web_busy_hint_1));
        placeholders.add(new Placeholder("#web_busy_hint_2#", R.string.web_busy_hint_2));

        // white balance options
        placeholders.add(new Placeholder("#wb_auto#", R.string.opt_wb_auto));
        placeholders.add(new Placeholder("#wb_incandescent#", R.string.opt_wb_incandescent));
        placeholders.add(new Placeholder("#wb_fluorescent_warm#", R.string.opt_wb_fluorescent_warm));
        placeholders.add(new Placeholder("#wb_twilight#", R.string.opt_wb_twilight));
        placeholders.add(new Placeholder("#wb_fluorescent#", R.string.opt_wb_fluorescent));
        placeholders.add(new Placeholder("#wb_daylight#", R.string.opt_wb_daylight));
        placeholders.add(new Placeholder("#wb_daylight_cloudy#", R.string.opt_wb_daylight_cloudy));
        placeholders.add(new Placeholder("#wb_shade#", R.string.opt_wb_shade));
        placeholders.add(new Placeholder("#exposure_lock#", R.string.opt_exposure));
        placeholders.add(new Placeholder("#white_balance#", R.string.opt_wb));
      }

      boolean changed;
      int maxLoop = 5000;

      do {
        changed = false;
        for (int i = 0; i < placeholders.size(); i++) {
          Placeholder item = placeholders.get(i);
          int idx = sb.indexOf(item.placeholder);
          while (idx > -1) {
            if (--maxLoop <= 0) {
              break;
            }
            sb.replace(idx, idx + item.placeholder.length(), context.getString(item.stringRes));
            changed = true;
            idx = sb.indexOf(item.placeholder);
          }
        }
      } while (changed && --maxLoop > 0);

      return sb.toString();
    }

    // sends an asset from www/ with chunked transfer encoding
    public void sendFile(String file, String status, String contentType, String[] headers, Socket socket) {
      InputStream isource = null;
      try {
        isource = context.getAssets().open("www/" + file);
      } catch (Exception e) {
        Util.log("File not found: " + "www/" + file);
      }

      StringBuilder sb = new StringBuilder();
      sb.append("HTTP/1.1 ");
      if (status != null) {
        sb.append(status);
      } else if (isource != null) {
        sb.append("200 OK");
      } else {
        sb.append("404 Not Found");
      }

      if (headers != null) {
        for (int i = 0; i < headers.length; i++) {
          sb.append("\r\n");
          sb.append(headers[i]);
        }
      }

      sb.append("\r\nTransfer-Encoding: chunked");
      sb.append("\r\nConnection: close");
      sb.append("\r\nContent-Type: ");
      if (contentType != null) sb.append(contentType);
      else sb.append("text/html");
      sb.append("\r\n\r\n");

      try {
        OutputStream os = socket.getOutputStream();
        os.write(sb.toString().getBytes());

        sb.setLength(0);
        int ret;
        // Only pages ending in .htm get placeholder substitution; other assets are copied byte for
        // byte.
        boolean replaceString = file.endsWith(".htm");

        while ((isource != null) && (isource.available() > 0)) {
          // Reading at most length-2 (598) bytes leaves room to append the chunk's CRLF in place;
          // a full read sends "256\r\n" and then 600 bytes.
          ret = isource.read(buffer, 0, buffer.length - 2);
          if (ret > 0) {
            if (replaceString) {
              // Each read is decoded separately with the platform default charset before
              // substitution.
              sb.append(new String(buffer, 0, ret));
              continue;
            }

            os.write(String.format("%x\r\n", ret).getBytes());

            buffer[ret++] = '\r';
            buffer[ret++] = '\n';
            os.write(buffer, 0, ret);
          } else {
            break;
          }
        } // while

        if (isource != null) {
          isource.close();
        }

        if (replaceString) {
          // The chunk size is the encoded byte count in hex, e.g. a 1200-byte page is announced as
          // "4b0".
          byte[] page = replaceStrings(sb).getBytes();
          os.write(String.format("%x\r\n", page.length).getBytes());
          os.write(page);

          // add delim
          buffer[0] = '\r';
          buffer[1] = '\n';
          os.write(buffer, 0, 2);
        }

        // end delim
        buffer[0] = '0';
        buffer[1] = '\r';
        buffer[2] = '\n';
        buffer[3] = '\r';
        buffer[4] = '\n';
        os.write(buffer, 0, 5);
      } catch (Exception e) {
        // Errors are reported through the handler; the caller still closes the socket.
        postMessage(0, "Error: " + e.toString());
        try {
          if (isource != null) isource.close();
        } catch (Exception ignored) {
        }
      }
    }

    public void closeSocket(Socket socket) {
      try {
        socket.close();
      } catch (Exception ignored) {
      }
    }

    /**
     * Binds to loopback when localOnly is set, otherwise to all interfaces, with a backlog of 8.
     * In secure mode the PKCS12 key store comes from the user-chosen URI if one is set, or the
     * bundled server.p12 asset otherwise. Any failure is posted as message 0 and yields null.
     */
    public ServerSocket createServerSocket() {
      ServerSocket ss = null;
      try {
        InetAddress ia = InetAddress.getByName(localOnly ? "127.0.0.1" : "0.0.0.0");

        if (secure) {
          Util.log("TLS Server");

          InputStream keyStoreInputStream =
                  (keyStoreUri == null || keyStoreUri.equals("")) ?
                          context.getAssets().open("server.p12") :
                          context.getContentResolver().openInputStream(Uri.parse(keyStoreUri));

          SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
          KeyStore keyStore = KeyStore.getInstance("PKCS12");
          keyStore.load(keyStoreInputStream, "KEYSTORE_PASSWORD".toCharArray());
          KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
          kmf.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());
          sslContext.init(kmf.getKeyManagers(), null, null);

          ServerSocketFactory serverSocketFactory = sslContext.getServerSocketFactory();
          ss = serverSocketFactory.createServerSocket(port, 8, ia);
        } else {
          ss = new ServerSocket(port, 8, ia);
        }

        // The 50 ms accept timeout is what lets the loop poll UDP and notice running going false.
        ss.setSoTimeout(50);
      } catch (Exception e) {
        Util.log("error creating server");
        Util.log(e.toString());
        postMessage(0, "Server Error: " + e.getMessage());
        ss = null;
      }

      return ss;
    }

    /**
     * Opens UDP on port+1 with a 50 ms receive timeout; on failure null is returned and the loop
     * simply skips UDP.
     */
    public UdpHolder createUdpSocket() {
      UdpHolder holder = new UdpHolder();

      try {
        holder.socket = new DatagramSocket(port + 1);
        holder.socket.setSoTimeout(50);
        holder.packet = new DatagramPacket(buffer, buffer.length);
      } catch (Exception e) {
        Util.log("error creating UDP server");
        Util.log(e.toString());
        holder = null;
      }

      return holder;
    }

    /**
     * Called once per loop pass; a timeout just returns. Datagrams shorter than 8 bytes are
     * ignored. The rest are matched at fixed offsets: byte 6 is the version digit and bytes 8..10
     * the verb start. So "CMD /v1/audio" posts 16 and "CMD /v2/audio" posts 27, both with the
     * holder, while "CMD /vN/sto..." with any digit posts message 5.
     */
    public void receiveUdp() {
      try {
        udp.socket.receive(udp.packet);
      } catch (Exception e) {
        return;
      }

      if (udp.packet.getLength() < 8) return;

      // datagrams starting with "CMD /v"
      if (buffer[0] == 'C' && buffer[1] == 'M' && buffer[2] == 'D' && buffer[5] == 'v') {
        if ((buffer[6] == '1') && (buffer[8] == 'a') && (buffer[9] == 'u') && (buffer[10] == 'd')) {
          postMessage(16, udp);
        } else if ((buffer[6] == '2') && (buffer[8] == 'a') && (buffer[9] == 'u') && (buffer[10] == 'd')) {
          postMessage(27, udp);
        } else if ((buffer[8] == 's') && (buffer[9] == 't') && (buffer[10] == 'o')) {
          handler.sendEmptyMessage(5);
        }
      }

      // The start of the shared buffer is cleared so these bytes cannot match again on a later
      // pass or leak into a following request.
      Arrays.fill(buffer, 0, 32, (byte) 0);
    }

  }

  /**
   * Carries a socket with the requested size and mode; mode stays 0 for v1 and non-JPEG v2
   * requests.
   */
  public class Streamer {
    public Socket socket;
    public int width;
    public int height;
    public int mode;
  }

  /**
   * Posted with the UDP audio messages, giving the receiver the socket together with the packet
   * that was just filled.
   */
  public class UdpHolder {
    public DatagramPacket packet;
    public DatagramSocket socket;
  }

  /**
   * Pairs a #key# marker in a page with the string resource that replaces it.
   */
  public class Placeholder {
    public Placeholder(String s, int r) {
      placeholder = s;
      stringRes = r;
    }

    public String placeholder;
    public int stringRes;
  }

  /**
   * Closes a socket on its own thread so the caller does not block on the close.
   */
  public static class SocketCloser extends Thread {
    public Socket socket;

    @Override
    public void run() {
      try {
        socket.close();
      } catch (Exception ignored) {
      }
      socket = null;
    }
  }

  public static void closeAsync(Socket socket) {
    SocketCloser sc = new SocketCloser();
    sc.socket = socket;
    sc.start();
  }

  /**
   * Writes a complete response with a Content-length, unlike sendFile's chunked bodies. The status
   * defaults to 200 when there is output and 404 otherwise, e.g. output "57" gives 200 with
   * Content-length 2. Write errors are ignored, and the socket is left open for the caller to
   * close.
   */
  public static void sendResponse(String status, String contentType, String output, Socket socket) {
    StringBuilder sb = new StringBuilder();
    sb.append("HTTP/1.1 ");

    if (status != null) sb.append(status);
    else if (output != null) sb.append("200 OK");
    else sb.append("404 Not Found");

    sb.append("\r\nConnection: close");
    sb.append("\r\nContent-Type: ");
    if (contentType != null) sb.append(contentType);
    else sb.append("text/plain");

    sb.append("\r\nContent-length: ");
    if (output != null) sb.append(output.length());
    else sb.append(0);
    sb.append("\r\n\r\n");

    try {
      OutputStream os = socket.getOutputStream();
      os.write(sb.toString().getBytes());
      if (output != null) os.write(output.getBytes());
    } catch (Exception ignored) {
    }
  }

  public StreamController iStreamer;
  /**
   * Shared between the caller's thread and RequestThread: set by startRequestThread, cleared by
   * stop or by a failed server socket.
   */
  public boolean running = false;
  public Context context;
  public Handler handler;
  public RequestThread requests;
  public boolean localOnly;

  public HttpServer(Context context, Handler handler, boolean localOnly) {

    this.context = context;
    this.handler = handler;
    this.requests = null;
    this.localOnly = localOnly;

  }

  /**
   * The loop exits at its next running check, within roughly one accept timeout unless it is busy
   * in a request; the interrupt also cuts short the 1024 ms sleeps.
   */
  public void stop() {
    running = false;
    if (requests != null && requests.isAlive()) {
      requests.interrupt();
    }
  }

  public void startRequestThread(int port, boolean secure, String authToken, String keyStoreUri) {
    // A second start while running is ignored; otherwise a fresh thread is created, since a
    // finished Thread cannot be restarted.
    if (running) return;

    requests = new RequestThread();
    requests.secure = secure;
    requests.webDisabled = false;
    requests.port = port;
    requests.batteryLevel = 0;
    requests.authToken = authToken;
    requests.keyStoreUri = keyStoreUri;

    running = true;
    requests.start();
  }

}
