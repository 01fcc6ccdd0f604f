package com.telsavia;

import java.io.IOException;
import java.io.InputStream;

import javax.media.Time;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

//IMPORTANT: THIS CLASS' getStreams METHOD RETURNS AN ARRAY WITH SIZE 1.
//  THE ROUTINES TO HANDLE MULTIPLE STREAMS ARE NOT IMPLEMENTED WHICH IS FINE
//  BECAUSE ONLY ONE STREAM IS NEEDED FOR THIS DROIDCAM CLIENT.

public class MyPushBufferDataSource extends PushBufferDataSource {
    //Class variables
    MyPushBufferStream[] streams;
    protected Object[] controls = new Object[0];
    protected boolean started = false;

    //Constructor
    public MyPushBufferDataSource(InputStream videostream) {
        streams = new MyPushBufferStream[1];
        streams[0] = new MyPushBufferStream(videostream);
    }

    public PushBufferStream[] getStreams() {
        return streams;
    }

    public void connect() throws IOException {}

    public void disconnect() {
        if (started){
            try { stop(); }
            catch (IOException e) {}
        }
    }

    public String getContentType() {
        //This is a raw stream
        return "raw";
    }

    public Object getControl(String type) {
        try {
            Object[] cs = getControls();
            for (int index = 0, len = cs.length; index < len; index++)
                if (Class.forName(type).isInstance(cs[index]))
                    return cs[index];
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    public Object[] getControls() {
        return controls;
    }

    public Time getDuration() {
        return DURATION_UNKNOWN;
    }

    public void start() throws IOException {
        if (started)
            return;
        started = true;

        //To specify which streams to start, do it here
        streams[0].start(true);
    }

    public void stop() throws IOException {
        started = false;

        //To specify which streams to stop, do it here
        streams[0].start(false);
    }
}
