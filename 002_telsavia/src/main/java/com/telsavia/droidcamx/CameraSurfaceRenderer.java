/*
 * Shows camera frames, which arrive on an external OES texture, as a full-screen quad drawn with a
 * shader program obtained from GlRenderer. initialize must run first: it builds the program, looks
 * up its attribute and uniform locations, creates one texture and wraps it in a SurfaceTexture
 * whose listener reports new frames. On each frame, renderFrame or drawFrame latches the newest
 * image with updateTexImage and draws it to the texture surface; renderFrame also draws it to the
 * main surface, switching contexts through GlRenderer. prepareDraw sets the clear colour, program
 * and texture binding that the draws use, and release frees the GL objects.
 */
package com.telsavia.droidcamx;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class CameraSurfaceRenderer  {

    // x, y, z, u, v per vertex of a full-screen triangle strip
    public final float triangleVertices[] = {
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 0.f,
            -1.0f, 1.0f, 0, 0.f, 1.f,
            1.0f, 1.0f, 0, 1.f, 1.f,
    };

    public FloatBuffer vertexBuffer;

    public int positionHandle;
    public int textureCoordHandle;
    public int mvpMatrixHandle;
    public int stMatrixHandle;

    public int externalTextureId;
    public float[] mvpMatrix;
    public float[] stMatrix;
    public SurfaceTexture surfaceTexture;
    // true once the view was cleared while frames are stopped
    public boolean previewCleared = false;
    public int programHandle;
    public GlRenderer glRenderer;
    public int[] textures = null;

    public CameraSurfaceRenderer(GlRenderer glRenderer) {
        this.glRenderer = glRenderer;

        // Each float takes 4 bytes, so the 20 floats need 80 bytes; GL reads the buffer outside
        // the Java heap, so it is direct and in native order.
        vertexBuffer = ByteBuffer.allocateDirect(triangleVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The position is reset after put so GL reads from the first vertex.
        vertexBuffer.put(triangleVertices).position(0);

        mvpMatrix = new float[16];
        stMatrix = new float[16];

        Matrix.setIdentityM(stMatrix, 0);
        Matrix.setIdentityM(mvpMatrix, 0);

        programHandle = 0;
        // Zero and -1 mean nothing has been created yet; release restores the same markers.
        externalTextureId = -1;
        surfaceTexture = null;
    }

    /**
     * Every step is guarded and nulls its field, so a second call does nothing; resetting
     * previewCleared makes the next stopped frame clear the view again.
     */
    public void release() {
        previewCleared = false;

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (programHandle != 0) {
            GLES20.glDeleteProgram(programHandle);
            programHandle = 0;
        }
        if (textures != null) {
            GLES20.glDeleteTextures(textures.length, textures, 0);
            externalTextureId = -1;
            textures = null;
        }
    }

    /**
     * Nearest filtering and edge clamping are set on the external target, with a GL error check
     * after the bind and again after the parameters.
     */
    public void configureTexture(int textureId) {
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GlRenderer.checkGlError("glBindTexture " + textureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlRenderer.checkGlError("glTexParameters " + textureId);
    }

    /**
     * Returns false before anything else is allocated when createProgram gives 0; width and height
     * set the size of the buffers the frame producer gets.
     */
    public boolean initialize(SurfaceTexture.OnFrameAvailableListener listener, int width, int height) {
        programHandle = glRenderer.createProgram();
        if (programHandle == 0) {
            return false;
        }
        positionHandle = GLES20.glGetAttribLocation(programHandle, "aPosition");
        textureCoordHandle = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
        mvpMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
        stMatrixHandle = GLES20.glGetUniformLocation(programHandle, "uSTMatrix");

        textures = new int[1];
        GLES20.glGenTextures(textures.length, textures, 0);
        externalTextureId = textures[0];
        configureTexture(externalTextureId);
        surfaceTexture = new SurfaceTexture(externalTextureId);
        surfaceTexture.setDefaultBufferSize(width, height);
        surfaceTexture.setOnFrameAvailableListener(listener);
        return true;
    }

    public void drawFrame(boolean stopDraw, boolean flip) {
        // The frame is latched even when makeTextureCurrent fails, so queued images are consumed
        // either way.
        surfaceTexture.updateTexImage();
        if (glRenderer.makeTextureCurrent()) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (!stopDraw) {
                drawQuad(surfaceTexture);
            }
            glRenderer.swapTextureBuffers();
        }
    }

    public void prepareDraw()
    {
        GLES20.glClearColor(0.10980392f, 0.17254902f, 0.17254902f, 1.0f);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glUseProgram(programHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, externalTextureId);
    }

    public SurfaceTexture getSurfaceTexture()
    {
        return surfaceTexture;
    }

    public final void drawQuad(SurfaceTexture st) {
        // The per-frame texture transform from SurfaceTexture is passed as uSTMatrix to map u and
        // v onto the latest image.
        st.getTransformMatrix(stMatrix);

        // positions start at offset 0, texture coordinates at offset 3
        vertexBuffer.position(0);
        // The stride is 5 floats × 4 bytes = 20 bytes, one whole vertex; offset 3 below skips x, y
        // and z to reach u and v.
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);

        vertexBuffer.position(3);
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false, 5 * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordHandle);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(stMatrixHandle, 1, false, stMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void renderFrame(boolean stopFrame, boolean flip)
    {
        surfaceTexture.updateTexImage();

        if (flip) {
            // Negating the x scale mirrors the quad horizontally: identity becomes diag(-1, 1, 1,
            // 1); the reset at the end stops a second call from undoing the mirror on the next
            // frame.
            Matrix.scaleM(mvpMatrix, 0, -1, 1, 1);
        }

        // After one clear while stopped, the texture surface is left untouched, with no further
        // clear or swap.
        if (stopFrame && previewCleared) {
            // the view stays cleared, and the main surface keeps the last frame (below)
        }
        else if (glRenderer.makeTextureCurrent()) {
            if (stopFrame) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                previewCleared = true;
            }
            else {
                if (previewCleared) {
                    previewCleared = false;
                }
                // The preview viewport applies only to this draw; makeCurrent and applyViewport
                // after the swap switch back so the draw below targets the main surface.
                glRenderer.applyPreviewViewport();
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                drawQuad(surfaceTexture);
            }
            glRenderer.swapTextureBuffers();
            glRenderer.makeCurrent();
            glRenderer.applyViewport();
        }

        // While frames are stopped the main surface gets no new frame and keeps the last one.
        if (!stopFrame) {
            // The same stMatrix and mvpMatrix as the preview draw are used, so both surfaces show
            // the same image and mirroring.
            drawQuad(surfaceTexture);
            glRenderer.swapBuffers();
        }
        if (flip) {
            Matrix.setIdentityM(mvpMatrix, 0);
        }
    }
}
