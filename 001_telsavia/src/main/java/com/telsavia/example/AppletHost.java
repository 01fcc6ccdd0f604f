/*
 * Runs DroidCamApplet outside a browser. main builds a stub that reports the one URL as both
 * document base and code base and gives no parameters. It places the applet in a frame, drives the
 * applet's life cycle by hand with init and start, and ends the process once the window has
 * closed.
 */
package com.telsavia.example;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JFrame;

import com.telsavia.DroidCamApplet;

/**
 * Does the applet host's part: shows DroidCamApplet in a window, with the phone app's address as
 * its code base. Usage: AppletHost http://127.0.0.1:4747/
 */
public class AppletHost {
    public static void main(String[] args) throws Exception {
        // With no argument the local address on port 4747 is used; a malformed argument throws
        // MalformedURLException out of main.
        final URL codeBase = new URL(args.length > 0 ? args[0] : "http://127.0.0.1:4747/");
        final DroidCamApplet applet = new DroidCamApplet();
        applet.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return codeBase; }
            public URL getCodeBase() { return codeBase; }
            public String getParameter(String name) { return null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        });
        JFrame frame = new JFrame("DroidCam " + codeBase);
        // DISPOSE_ON_CLOSE lets windowClosed fire, where the applet is stopped before the exit.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                applet.stop();
                System.exit(0);
            }
        });
        frame.add(applet);
        frame.setSize(660, 520);
        frame.setVisible(true);
        // init and start run only after the frame is shown; validate then lays out whatever init
        // added.
        applet.init();
        applet.start();
        frame.validate();
    }
}
