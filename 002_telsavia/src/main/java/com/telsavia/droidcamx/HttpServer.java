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
  public class CameraHandler extends Thread {
    public String pictureCallback;
    public boolean cameraId;

    public int flashOn;
    public int previewWidth;

    public byte[] cameraInfo;
    public LinkedList<Placeholder> camera;
    public UdpHolder cameraNames;

    public String previewRunning;

    public boolean secure;

    // extra response header lines of the current request
    public String[] cameraVec;

    @Override
    public void run() {
      camera = null;
      cameraNames = null;
      cameraInfo = new byte[600];

      ServerSocket ss = releaseCamera();
      if (ss == null) {
        running = false;
      } else {
        if (!localOnly)
          cameraNames = createUdpSocket();
        Util.log("Server start..");
      }

      while (running) {
        cameraVec = null;
        if (cameraNames != null)
          receiveUdp();

        Socket socket;
        try {
          socket = ss.accept();
          socket.setSoTimeout(5000);
          socket.setKeepAlive(true);
          socket.setTcpNoDelay(true);
        } catch (Exception e) {
          continue;
        }

        int ret;

        try {
          ret = socket.getInputStream().read(cameraInfo);
        } catch (Exception e) {
          postMessage(0, "Read Error: " + e.getMessage());
          closeSocket(socket);
          continue;
        }

        if (ret < 0) {
          closeSocket(socket);
          continue;
        }

        if (ret > cameraInfo.length) {
          ret = cameraInfo.length;
        }

        String request = new String(cameraInfo, 0, ret);

        if (request.contains("CMD /v1/video") || request.contains("COMMAND /videre")) {
          Streamer streamer = new Streamer();
          streamer.BITRATE_TABLE = socket;
          postMessage(3, streamer);
          continue;
        }

        if (request.contains("CMD /v2/video")) {
          Streamer streamer = new Streamer();
          int[] pars = Util.parseSize(request, 640, 480);
          streamer.SCALE_DIVISORS = pars[0];
          streamer.FRAME_RATES = pars[1];
          streamer.BITRATE_TABLE = socket;
          try {
            socket.setSendBufferSize(1024 * 256);
          } catch (Exception e) {
            Util.log(e.toString());
          }

          if (request.contains("video.4") || request.contains("video.3")) {
            streamer.STATE_IDLE = 2;
            postMessage(22, streamer);
            continue;
          }

          postMessage(3, streamer);
          continue;
        }

        if (request.startsWith("CMD /v3/video")) {
          Streamer streamer = new Streamer();
          int[] pars = Util.parseSize(request, 640, 480);
          streamer.SCALE_DIVISORS = pars[0];
          streamer.FRAME_RATES = pars[1];
          streamer.BITRATE_TABLE = socket;

          if (request.contains("/jpg/")) {
            streamer.STATE_IDLE = 2;
          } else if (request.contains("/avc/")) {
            streamer.STATE_IDLE = 3;
          } else {
            Util.log("invalid request:");
            Util.log(request);
            streamer.STATE_IDLE = 0;
          }

          if (streamer.STATE_IDLE > 0) {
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
          handler.sendEmptyMessage(24);
          if (previewWidth > 0) {
            sendResponse(null, null, Integer.toString(previewWidth), socket);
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
          handler.sendEmptyMessage(40);
          closeSocket(socket);
          continue;
        } else if (request.startsWith("CMD /v")) {
          Util.log("invalid request: " + request);
          closeSocket(socket);
          continue;
        }

        if (cameraId) {
          closeSocket(socket);
          continue;
        }

        String htmlType = null;
        String htmlFile = "busy.htm";
        String contentType = "text/css";

        // when set, every request has to contain this token
        if (pictureCallback == null || pictureCallback.length() == 0 || request.contains(this.pictureCallback)) {

          if (request.contains("GET / ")) {
            if (!iStreamer.isStreamConnected()) {
              String pkg = context.getPackageName();
              htmlFile = pkg.contains("droidcamx") ? "droidcamx.htm" : "droidcam.htm";
            }
            contentType = null;
          } else if (request.contains("GET /override")) {
            handler.sendEmptyMessage(5);
            try {
              Thread.sleep(1024);
            } catch (InterruptedException ignored) {
            }
            cameraVec = new String[]{"Location: /"};
            htmlFile = "empty";
            htmlType = "302 Moved Temporarily";
            contentType = null;
          } else if (request.contains("GET /cam/1/set_exposure_lock")) {
            handler.obtainMessage(20, 1, 0, null).sendToTarget();
            htmlFile = "empty";
            contentType = null;
          } else if (request.contains("GET /cam/1/unset_exposure_lock")) {
            handler.obtainMessage(20, 0, 0, null).sendToTarget();
            htmlFile = "empty";
            contentType = null;
          } else if (request.contains("GET /cam/1/set_wb/")) {
            int start = request.indexOf("set_wb/") + 7;
            if (start > 0) {
              int end = request.indexOf(" ", start);
              if (end > 0) {
                String wb = request.substring(start, end);
                int wbid = com.telsavia.droidcamx.CameraHandler.parseWhiteBalance(wb);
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
            if (Build.VERSION.SDK_INT >= 29 || iStreamer.permissionsGranted) {
              handler.sendEmptyMessage(15);
              htmlFile = "empty";
              htmlType = "200 OK";
            } else {
              htmlFile = "empty";
              htmlType = "515 Permissions Error";
            }
            contentType = null;
          } else if (request.contains("GET /cam/1/frame.jpg")) {
            iStreamer.attachSocket(socket);
            continue;
          } else if (request.contains("GET /cam/1/fpslimit")) {
            iStreamer.restartStream();
            htmlFile = "empty";
            htmlType = "200 OK";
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
              streamer.SCALE_DIVISORS = pars[0];
              streamer.FRAME_RATES = pars[1];
              streamer.BITRATE_TABLE = socket;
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
            htmlFile = "css/bootstrap.3.3.5.min.css";
            contentType = "text/css";
          } else if (request.contains("GET /css/bootstrap-theme.min.css")) {
            htmlFile = "css/bootstrap-theme.3.3.5.min.css";
            contentType = "text/css";
          } else if (request.contains("GET /fonts/glyphicons-halflings-regular.woff2")) {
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
            htmlFile = "empty";
            htmlType = "400 Bad Request";
            contentType = null;
          }
        } else {
          // return auth header
          htmlFile = "auth.htm";
          htmlType = "401 Not Authorized";
          contentType = null;
          cameraVec = new String[]{"WWW-Authenticate: Basic realm=\"DroidCam\""};
        }

        sendFile(htmlFile, htmlType, contentType, cameraVec, socket);
        closeSocket(socket);
      }

      if (ss != null) {
        try {
          ss.close();
        } catch (Exception ignored) {
        }
      }

      if (cameraNames != null && cameraNames.socket != null) {
        cameraNames.socket.close();
      }
    }

    public void postMessage(int what, Object obj) {
      Message msg = Message.obtain();
      msg.what = what;
      msg.obj = obj;
      handler.sendMessage(msg);
    }

    // replaces the #key# placeholders of a page with the localized strings
    public final String replaceStrings(StringBuilder sb) {
      if (camera == null) {
        camera = new LinkedList<Placeholder>();
        camera.add(new Placeholder("#web_refresh_hint#", R.string.web_refresh_hint));
        camera.add(new Placeholder("#web_req_sent#", R.string.web_req_sent));
        camera.add(new Placeholder("#web_limit_fps#", R.string.web_limit_fps));
        camera.add(new Placeholder("#web_save_photo_here#", R.string.web_save_photo_here));
        camera.add(new Placeholder("#web_save_photo_there#", R.string.web_save_photo_there));
        camera.add(new Placeholder("#web_dir_link_hint_1#", R.string.web_dir_link_hint_1));
        camera.add(new Placeholder("#web_dir_link_hint_2#", R.string.web_dir_link_hint_2));

        camera.add(new Placeholder("#fullscreen#", R.string.fullscreen));
        camera.add(new Placeholder("#autofocus#", R.string.autofocus));
        camera.add(new Placeholder("#toggle_led#", R.string.toggle_led));
        camera.add(new Placeholder("#zoom_in#", R.string.zoom_in));
        camera.add(new Placeholder("#zoom_out#", R.string.zoom_out));
        camera.add(new Placeholder("#size#", R.string.size));
        camera.add(new Placeholder("#help#", R.string.help));

        camera.add(new Placeholder("#web_busy_hint_1#", R.string.web_busy_hint_1));
        camera.add(new Placeholder("#web_busy_hint_2#", R.string.web_busy_hint_2));

        // white balance options
        camera.add(new Placeholder("#wb_auto#", R.string.opt_wb_auto));
        camera.add(new Placeholder("#wb_incandescent#", R.string.opt_wb_incandescent));
        camera.add(new Placeholder("#wb_fluorescent_warm#", R.string.opt_wb_fluorescent_warm));
        camera.add(new Placeholder("#wb_twilight#", R.string.opt_wb_twilight));
        camera.add(new Placeholder("#wb_fluorescent#", R.string.opt_wb_fluorescent));
        camera.add(new Placeholder("#wb_daylight#", R.string.opt_wb_daylight));
        camera.add(new Placeholder("#wb_daylight_cloudy#", R.string.opt_wb_daylight_cloudy));
        camera.add(new Placeholder("#wb_shade#", R.string.opt_wb_shade));
        camera.add(new Placeholder("#exposure_lock#", R.string.opt_exposure));
        camera.add(new Placeholder("#white_balance#", R.string.opt_wb));
      }

      boolean changed;
      int maxLoop = 5000;

      do {
        changed = false;
        for (int i = 0; i < camera.size(); i++) {
          Placeholder item = camera.get(i);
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
      } while (changed == true && --maxLoop > 0);

      return sb.toString();
    }

    // sends an asset from www/ with chunked transfer encoding
    public void sendFile(String pfx, String pfx2, String pfx3, String[] pfx4, Socket socket) {
      InputStream isource = null;
      try {
        isource = context.getAssets().open("www/" + pfx);
      } catch (Exception e) {
        Util.log("File not found: " + "www/" + pfx);
      }

      StringBuilder sb = new StringBuilder();
      sb.append("HTTP/1.1 ");
      if (pfx2 != null) {
        sb.append(pfx2);
      } else if (isource != null) {
        sb.append("200 OK");
      } else {
        sb.append("404 Not Found");
      }

      if (pfx4 != null) {
        for (int i = 0; i < pfx4.length; i++) {
          sb.append("\r\n");
          sb.append(pfx4[i]);
        }
      }

      sb.append("\r\nTransfer-Encoding: chunked");
      sb.append("\r\nConnection: close");
      sb.append("\r\nContent-Type: ");
      if (pfx3 != null) sb.append(pfx3);
      else sb.append("text/html");
      sb.append("\r\n\r\n");

      try {
        OutputStream os = socket.getOutputStream();
        os.write(sb.toString().getBytes());

        sb.setLength(0);
        int ret;
        boolean replaceString = pfx.endsWith(".htm");

        while ((isource != null) && (isource.available() > 0)) {
          ret = isource.read(cameraInfo, 0, cameraInfo.length - 2);
          if (ret > 0) {
            if (replaceString) {
              sb.append(new String(cameraInfo, 0, ret));
              continue;
            }

            os.write(String.format("%x\r\n", ret).getBytes());

            cameraInfo[ret++] = '\r';
            cameraInfo[ret++] = '\n';
            os.write(cameraInfo, 0, ret);
          } else {
            break;
          }
        } // while

        if (isource != null) {
          isource.close();
        }

        if (replaceString) {
          byte[] auth = replaceStrings(sb).getBytes();
          os.write(String.format("%x\r\n", auth.length).getBytes());
          os.write(auth);

          // add delim
          cameraInfo[0] = '\r';
          cameraInfo[1] = '\n';
          os.write(cameraInfo, 0, 2);
        }

        // end delim
        cameraInfo[0] = '0';
        cameraInfo[1] = '\r';
        cameraInfo[2] = '\n';
        cameraInfo[3] = '\r';
        cameraInfo[4] = '\n';
        os.write(cameraInfo, 0, 5);
      } catch (Exception e) {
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

    public ServerSocket releaseCamera() {
      ServerSocket ss = null;
      try {
        InetAddress ia = InetAddress.getByName(localOnly ? "127.0.0.1" : "0.0.0.0");

        if (secure) {
          Util.log("TLS Server");

          InputStream keyStoreInputStream =
                  (previewRunning == null || previewRunning.equals("")) ?
                          context.getAssets().open("server.p12") :
                          context.getContentResolver().openInputStream(Uri.parse(previewRunning));

          SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
          KeyStore keyStore = KeyStore.getInstance("PKCS12");
          keyStore.load(keyStoreInputStream, "KEYSTORE_PASSWORD".toCharArray());
          KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
          kmf.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());
          sslContext.init(kmf.getKeyManagers(), null, null);

          ServerSocketFactory serverSocketFactory = sslContext.getServerSocketFactory();
          ss = serverSocketFactory.createServerSocket(flashOn, 8, ia);
        } else {
          ss = new ServerSocket(flashOn, 8, ia);
        }

        ss.setSoTimeout(50);
      } catch (Exception e) {
        Util.log("error creating server");
        Util.log(e.toString());
        postMessage(0, "Server Error: " + e.getMessage());
        ss = null;
      }

      return ss;
    }

    public UdpHolder createUdpSocket() {
      UdpHolder holder = new UdpHolder();

      try {
        holder.socket = new DatagramSocket(flashOn + 1);
        holder.socket.setSoTimeout(50);
        holder.packet = new DatagramPacket(cameraInfo, cameraInfo.length);
      } catch (Exception e) {
        Util.log("error creating UDP server");
        Util.log(e.toString());
        holder = null;
      }

      return holder;
    }

    public void receiveUdp() {
      try {
        cameraNames.socket.receive(cameraNames.packet);
      } catch (Exception e) {
        return;
      }

      if (cameraNames.packet.getLength() < 8) return;

      // datagrams starting with "CMD /v"
      if (cameraInfo[0] == 'C' && cameraInfo[1] == 'M' && cameraInfo[2] == 'D' && cameraInfo[5] == 'v') {
        if ((cameraInfo[6] == '1') && (cameraInfo[8] == 'a') && (cameraInfo[9] == 'u') && (cameraInfo[10] == 'd')) {
          postMessage(16, cameraNames);
        } else if ((cameraInfo[6] == '2') && (cameraInfo[8] == 'a') && (cameraInfo[9] == 'u') && (cameraInfo[10] == 'd')) {
          postMessage(27, cameraNames);
        } else if ((cameraInfo[8] == 's') && (cameraInfo[9] == 't') && (cameraInfo[10] == 'o')) {
          handler.sendEmptyMessage(5);
        }
      }

      Arrays.fill(cameraInfo, 0, 32, (byte) 0);
    }

  }

  public class Streamer {
    public Socket BITRATE_TABLE;
    public int SCALE_DIVISORS;
    public int FRAME_RATES;
    public int STATE_IDLE;
  }

  public class UdpHolder {
    public DatagramPacket packet;
    public DatagramSocket socket;
  }

  public class Placeholder {
    public Placeholder(String s, int r) {
      placeholder = s;
      stringRes = r;
    }

    public String placeholder;
    public int stringRes;
  }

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

  public static void sendResponse(String status, String reqType, String output, Socket socket) {
    StringBuilder sb = new StringBuilder();
    sb.append("HTTP/1.1 ");

    if (status != null) sb.append(status);
    else if (output != null) sb.append("200 OK");
    else sb.append("404 Not Found");

    sb.append("\r\nConnection: close");
    sb.append("\r\nContent-Type: ");
    if (reqType != null) sb.append(reqType);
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
  public boolean running = false;
  public Context context;
  public Handler handler;
  public CameraHandler requests;
  public boolean localOnly;

  public HttpServer(Context context, Handler handler, boolean localOnly) {

    this.context = context;
    this.handler = handler;
    this.requests = null;
    this.localOnly = localOnly;

  }

  public void stop() {
    running = false;
    if (requests != null && requests.isAlive()) {
      requests.interrupt();
    }
  }

  public void startRequestThread(int port, boolean secure, String pictureCallback, String previewRunning) {
    if (running) return;

    requests = new CameraHandler();
    requests.secure = secure;
    requests.cameraId = false;
    requests.flashOn = port;
    requests.previewWidth = 0;
    requests.pictureCallback = pictureCallback;
    requests.previewRunning = previewRunning;

    running = true;
    requests.start();
  }

}
