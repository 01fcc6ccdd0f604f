package com.telsavia;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.H263Format;
import javax.media.format.JPEGFormat;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferStream;
import javax.swing.JOptionPane;

public class MyPushBufferStream implements PushBufferStream, Runnable {
    protected Thread thread = null;
    protected VideoFormat format;
    protected BufferTransferHandler transferHandler;
    protected InputStream input;
    protected int width;
    protected int height;
    protected int fmt;
    protected int maxDataLength;
    protected int readSize;
    protected boolean started = false;
    protected int jpegBackBufSize;
    protected byte[] jpegBackBuf;

    //Constructor
    public MyPushBufferStream(InputStream input) {
        byte[] head = new byte[8];

        this.input = input;

        //Read stream header
        try {
            this.input.read(head, 0, 5);
        }catch(IOException e) {
            JOptionPane.showMessageDialog(null, "Video not available. DroidCam is probably busy with another client");
            return;
        }

        //Parse width
        width |= head[0] & 0xff;
        width <<= 8;
        width |= head[1] & 0xff;

        //Parse height
        height |= head[2] & 0xff;
        height <<= 8;
        height |= head[3] & 0xff;

        //Parse stream format
        fmt = head[4];
        fmt %= 3;

        System.out.println(width + ", " + height + ", " + fmt);

        //Frame buffers are sized from the header, so the dimensions must fit in an array
        if (width <= 0 || height <= 0 || (long) width * height * 3 > Integer.MAX_VALUE) {
            JOptionPane.showMessageDialog(null, "Unsupported video size: " + width + "x" + height);
            return;
        }

        //Set format and buffer info based on stream format
        switch (fmt) {
        case 0:
            fmt = 3;
            System.out.println("Fmt C");
            maxDataLength = width * height * 3 / 4;
            jpegBackBuf = new byte[maxDataLength];
            jpegBackBufSize = 0;
            format = new JPEGFormat(new Dimension(width, height), maxDataLength, Format.byteArray, -1, -1, -1);
            break;
        case 1:
            System.out.println("Fmt A");
            maxDataLength = width * height * 3 / 2;
            format = new RGBFormat(new Dimension(width, height),  width * height * 3, Format.byteArray, -1, 24, 1, 2, 3, 3, width * 3, 0, 1);
            break;
        case 2:
            System.out.println("Fmt B");
            maxDataLength = 32000;
            format = new H263Format(new Dimension(width, height), maxDataLength, Format.byteArray, -1, -1, -1, -1, 0, -1, -1);
            break;
        }
        readSize = maxDataLength;
    }

    public Format getFormat() {
        return format;
    }

    public void start(boolean started) {
        //If the start variable is true, this routine starts the thread that reads the inputstream
        //  and hands it on as video data. If false, stop all video stream transfer (Not the thread)

        if (thread == null)
            thread = new Thread(this);

        synchronized (this) {
            this.started = started;
            if (started && !thread.isAlive()) {
                thread.start();
            }
            notifyAll();
        }
    }

    public void run() {
        int watchdog = 0;

        //Pushes frames to the transfer handler until the stream stalls or fails
        try {
        getDataWhileDone:
        while (true) {
            if (started && transferHandler != null) {
                    if (fmt < 3) {
                        //Only transfer once a whole frame is buffered
                        if (input.available() >= maxDataLength) {
                            transferHandler.transferData(this);
                            watchdog = 0;
                        }
                    } else if(input.available() >= 4096) {
                        //Reads into the back buffer and scans it for the JPEG end-of-image marker (FF D9)
                        int jpeg_i = jpegBackBufSize;
                        jpegBackBufSize += input.read(jpegBackBuf, jpeg_i, maxDataLength - jpeg_i); //CAN ONLY GET AS MUCH AS maxDataLength
                        //Scans from the start: a marker may be split across reads, and bytes left from the last frame are not scanned yet
                        jpeg_i = 1;
                        //SCAN LOOP
                        for (; jpeg_i < jpegBackBufSize; jpeg_i ++) {
                            if (jpegBackBuf[jpeg_i] == -39 && jpegBackBuf[jpeg_i - 1] == -1) {
                                readSize = jpeg_i + 2;
                                transferHandler.transferData(this);
                                watchdog = 0;
                                jpegBackBufSize -= readSize;
                                if(jpegBackBufSize < 0){
                                    //Skips one byte of the InputStream
                                    input.read(jpegBackBuf, 0, 1);
                                    jpegBackBufSize = 0;
                                } else if (jpegBackBufSize > 0) {
                                    //Moves the leftover bytes of the next frame to the front of the buffer
                                    System.arraycopy(jpegBackBuf, readSize, jpegBackBuf, 0, jpegBackBufSize);
                                }
                                break;
                            }
                        }
                    }
            }
            
            //A stopped (paused) stream does not count as stalled, but ends once its input is closed
            if (started)
                watchdog ++;
            else
                input.available(); //throws on a closed input
            Thread.sleep(40);

            if (watchdog > 50) {
                System.out.println("Stalled!");
                
                break getDataWhileDone;
            }
        }//getDataWhileDone
        } catch (Exception e){
            System.out.println(e.getMessage());
        }
        
        //The stream has stalled or failed
        try{input.close();} catch(IOException e){}
        JOptionPane.showMessageDialog(null, "Connection Lost");
        thread = null;
    }

    //UTILITY METHOD FOR THE READ METHOD BELOW
    //Converts a YUV 4:2:0 semi-planar frame (V before U) to packed 24-bit RGB
    private byte[] Decode420SP(byte[] yuv420sp) {
        final int frameSize = width * height;
        int lumIndex = 0;
        int chromaIndex = frameSize;
        int outIndex = 0;
        int lineEnd = width;
        final byte[] outByte = new byte[width * height * 3];

        while (true) {
            if (lumIndex == lineEnd) {
                if (lumIndex == frameSize)
                    return outByte;
                //Every two luminance lines share one chroma line
                chromaIndex = frameSize + (lumIndex >> 1) / width * width;
                lineEnd += width;
            }
            int y1 = yuv420sp[lumIndex++] & 0xff;
            int y2 = yuv420sp[lumIndex++] & 0xff;
            int cr = (yuv420sp[chromaIndex++] & 0xff) - 128;
            int cb = (yuv420sp[chromaIndex++] & 0xff) - 128;

            int b = y1 + (454 * cb >> 8);
            if (b < 0) b = 0;
            else if (b > 255) b = 255;
            int g = y1 - (88 * cb + 183 * cr >> 8);
            if (g < 0) g = 0;
            else if (g > 255) g = 255;
            int r = y1 + (359 * cr >> 8);
            if (r < 0) r = 0;
            else if (r > 255) r = 255;
            outByte[outIndex++] = (byte) r;
            outByte[outIndex++] = (byte) g;
            outByte[outIndex++] = (byte) b;

            b = y2 + (454 * cb >> 8);
            if (b < 0) b = 0;
            else if (b > 255) b = 255;
            g = y2 - (88 * cb + 183 * cr >> 8);
            if (g < 0) g = 0;
            else if (g > 255) g = 255;
            r = y2 + (359 * cr >> 8);
            if (r < 0) r = 0;
            else if (r > 255) r = 255;
            outByte[outIndex++] = (byte) r;
            outByte[outIndex++] = (byte) g;
            outByte[outIndex++] = (byte) b;
        }
    }

    public void read(Buffer buffer) throws IOException {
        //Reads one frame from the InputStream (or takes it from the JPEG back buffer)
        //  and fills the buffer with it and its metadata
        synchronized (this) {
            if(fmt != 3){
            byte[] tempData;
            byte[] data = new byte[readSize];
            int off = 0;
            while(off < readSize) //read may return fewer bytes than asked for
                off += input.read(data, off, readSize - off);
            if(fmt == 1)
                tempData = Decode420SP(data);
            else
                tempData = data;
            buffer.setData(tempData);
            buffer.setLength(tempData.length);
            } else {
            buffer.setData(Arrays.copyOf(jpegBackBuf, readSize));
            buffer.setLength(readSize);
            }
            buffer.setFormat(format);
            buffer.setTimeStamp(0);
            buffer.setSequenceNumber(0);
            buffer.setFlags(Buffer.FLAG_LIVE_DATA | Buffer.FLAG_NO_SYNC);
            buffer.setHeader(null);
        }
    }

    public void setTransferHandler(BufferTransferHandler transferHandler) {
        synchronized (this) {
            this.transferHandler = transferHandler;
            notifyAll();
        }
    }

    public boolean endOfStream() {
        return false;
    }

    public ContentDescriptor getContentDescriptor() {
        return new ContentDescriptor("raw");
    }

    public long getContentLength() {
        return -1L;
    }

    public Object getControl(String type) {
        return null;
    }

    public Object[] getControls() {
        return null;
    }
}
