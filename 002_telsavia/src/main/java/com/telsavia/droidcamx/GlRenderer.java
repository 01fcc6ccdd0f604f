/*
 * Wraps one EGL display, one OpenGL ES 2.0 context and two surfaces, along with the GLES helpers
 * that draw with them. initEgl sets up the display, an RGBA8888 ES2 context and a main surface,
 * and can also add a window surface over a SurfaceTexture; releaseEgl tears all of this down.
 * Either surface can be made current and swapped, and a one-permit semaphore stops the texture
 * surface from being destroyed while it is being made current. computeViewport and
 * computePreviewLayout store aspect-fitted rectangles, which applyViewport and
 * applyPreviewViewport pass to glViewport, and createProgram builds the shader program that
 * samples an external OES texture.
 */
package com.telsavia.droidcamx;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class GlRenderer {

    /**
     * Output of computeViewport and input of applyViewport. After a fit, frameWidth and
     * frameHeight hold the fitted size, not the size that was passed in.
     */
    public int viewportX, viewportY;
    public int frameWidth, frameHeight;
    /**
     * Output of computePreviewLayout and input of applyPreviewViewport.
     */
    public int previewX, previewY;
    public int previewWidth, previewHeight;

    /**
     * textureEglSurface is a window surface over a SurfaceTexture and is swapped by
     * swapTextureBuffers. eglSurface is the main surface used by makeCurrent and swapBuffers.
     * EGL_NO_SURFACE marks either one as absent.
     */
    public EGLSurface textureEglSurface;
    public EGLSurface eglSurface;
    public EGLConfig eglConfig = null;
    public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;

    /**
     * One permit, which lets destroyTextureSurface and makeTextureCurrent take turns on
     * textureEglSurface.
     */
    public Semaphore frameSemaphore;
    /**
     * When set, the two fitting methods swap width and height before comparing, as if the image
     * were rotated by a quarter turn.
     */
    public boolean swapSize = false;

    public GlRenderer() {
        textureEglSurface = eglSurface = EGL14.EGL_NO_SURFACE;
        frameSemaphore = new Semaphore(1);
    }

    /**
     * Reads and clears the pending EGL error. It logs the error in hex and returns false, or
     * returns true if there was none.
     */
    public static boolean checkEglError(String op) {
        int error;
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            Util.log(op + ": EGL14 error: 0x" + Integer.toHexString(error));
            return false;
        }
        return true;
    }

    public static boolean checkGlError(String op) {
        int error;
        if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Util.log(op + ": GLES20 error: 0x" + Integer.toHexString(error));
            return false;
        }
        return true;
    }

    public void applyViewport() {
        GLES20.glViewport(viewportX, viewportY, frameWidth, frameHeight);
    }

    // Fits a w x h image into the frame, keeping the aspect ratio and centering it.
    public void computeViewport(int w, int h, int frameWidth, int frameHeight) {
        // In this method the image size is swapped, while computePreviewLayout swaps the frame
        // size instead.
        if (swapSize) {
            int t = w;
            w = h;
            h = t;
        }
        // Ratios within 0.001 of each other count as equal, so the whole frame is used and no bars
        // are added.
        if (Math.abs((float) w / (float) h - (float) frameWidth / (float) frameHeight) < 0.001f) {
            this.viewportX = 0;
            this.viewportY = 0;
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
        } else if (h - frameHeight > w - frameWidth) {
            this.frameHeight = frameHeight;
            this.frameWidth = w * frameHeight / h;
            this.viewportX = (frameWidth - this.frameWidth) / 2;
            this.viewportY = 0;
        } else {
            this.frameWidth = frameWidth;
            this.frameHeight = h * frameWidth / w;
            this.viewportX = 0;
            this.viewportY = (frameHeight - this.frameHeight) / 2;
        }
    }

    /**
     * Unbinds the context before destroying anything, so that the surfaces and the context are not
     * current while they are freed. Display and context are reset even if EGL was never
     * initialized, so repeated calls do nothing.
     */
    public void releaseEgl() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
                eglSurface = EGL14.EGL_NO_SURFACE;
            }
            if (textureEglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, textureEglSurface);
                textureEglSurface = EGL14.EGL_NO_SURFACE;
            }
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
    }

    public void swapBuffers() {
        EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    public void swapTextureBuffers() {
        EGL14.eglSwapBuffers(eglDisplay, textureEglSurface);
    }

    public void applyPreviewViewport() {
        GLES20.glViewport(previewX, previewY, previewWidth, previewHeight);
    }

    public void makeCurrent() {
        // Binds the main surface for both drawing and reading. The texture surface is bound
        // through makeTextureCurrent.
        EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
    }

    /**
     * Asks for 8 bits per RGBA channel and ES 2 rendering support. The list ends with EGL_NONE.
     */
    private static int[] configAttribs = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_NONE
    };

    /**
     * Requests an OpenGL ES 2 context.
     */
    private static int[] ctxAttribs = {
            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL14.EGL_NONE
    };

    public boolean initEgl(SurfaceTexture st, Surface surface) {
        // eglInitialize writes the EGL major version into index 0 and the minor version into index
        // 1.
        int[] version = new int[2];
        if ((eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)) == EGL14.EGL_NO_DISPLAY) {
            Util.log("unable to get EGL14 display");
            return false;
        }
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            eglDisplay = EGL14.EGL_NO_DISPLAY;
            Util.log("unable to initialize EGL14");
            return false;
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one matching config is requested, and configs[0] is used as it stands. The error
        // checks here and after eglCreateContext only log, so setup carries on.
        EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, configs.length, numConfigs, 0);
        checkEglError("eglChooseConfig");
        eglConfig = configs[0];
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT, ctxAttribs, 0);
        checkEglError("eglCreateContext");
        try {
            if (surface != null) {
                eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, NONE_ATTRIBS, 0);
            } else {
                // Without a window Surface, a 320x240 pbuffer becomes the main surface.
                // createPbufferSurface throws on failure, and the catch below turns that into
                // false.
                eglSurface = createPbufferSurface(320, 240);
            }

            if (st != null) {
                createTextureSurface(st);
            }
        } catch (Exception e) {
            Util.log(e.toString());
            return false;
        }
        // The result depends only on whether an EGL error is still pending after the surfaces are
        // created. The context is not made current here.
        return checkEglError("eglCreateWindowSurface");
    }

    public boolean makeTextureCurrent() {
        boolean result = false;
        try {
            // Waits at most 20 ms for the permit, so it fails fast while destroyTextureSurface
            // holds it. An interrupt also yields false.
            if (!frameSemaphore.tryAcquire(20, TimeUnit.MILLISECONDS))
                return false;
        } catch (Exception e) {
            return false;
        }
        if (textureEglSurface != EGL14.EGL_NO_SURFACE) {
            try {
                result = EGL14.eglMakeCurrent(eglDisplay, textureEglSurface, textureEglSurface, eglContext);
            } catch (Exception e) {
            }
        }
        // The permit is held only around eglMakeCurrent and is released whatever the result.
        frameSemaphore.release();
        return result;
    }

    public static int[] NONE_ATTRIBS = {
            EGL14.EGL_NONE
    };

    // Fits the (optionally rotated) frame into a w x h preview, keeping the aspect ratio and centering it.
    public void computePreviewLayout(int w, int h, int frameWidth, int frameHeight) {
        if (swapSize) {
            int t = frameWidth;
            frameWidth = frameHeight;
            frameHeight = t;
        }
        // Example: a 1280x720 frame with swapSize set becomes 720x1280. Its ratio of 0.5625
        // matches a 1080x1920 preview, so the preview is used in full. Without the swap the else
        // branch gives 1080 x 1080*720/1280 = 607 and previewY = (1920-607)/2 = 656.
        if (Math.abs((float) frameWidth / (float) frameHeight - (float) w / (float) h) < 0.001f) {
            this.previewX = 0;
            this.previewY = 0;
            this.previewWidth = w;
            this.previewHeight = h;
        } else if (frameHeight - h > frameWidth - w) {
            this.previewHeight = h;
            this.previewWidth = h * frameWidth / frameHeight;
            this.previewX = (w - this.previewWidth) / 2;
            this.previewY = 0;
        } else {
            this.previewWidth = w;
            this.previewHeight = w * frameHeight / frameWidth;
            this.previewX = 0;
            this.previewY = (h - this.previewHeight) / 2;
        }
    }

    public void createTextureSurface(SurfaceTexture st) {
        // Any existing texture surface is destroyed first, which can block on the semaphore. A new
        // surface is created only once initEgl has chosen a config.
        destroyTextureSurface();
        if (textureEglSurface == EGL14.EGL_NO_SURFACE && eglConfig != null && st != null) {
            textureEglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, st, NONE_ATTRIBS, 0);
        }
    }

    public void destroyTextureSurface() {
        if (textureEglSurface != EGL14.EGL_NO_SURFACE) {
            // Waits until no frame is drawn to the surface.
            frameSemaphore.acquireUninterruptibly();
            EGL14.eglDestroySurface(eglDisplay, textureEglSurface);
            textureEglSurface = EGL14.EGL_NO_SURFACE;
            frameSemaphore.release();
        }
    }

    public boolean hasTextureSurface() {
        return textureEglSurface != EGL14.EGL_NO_SURFACE;
    }

    public EGLSurface createPbufferSurface(int w, int h) {
        EGLSurface s;
        int[] surfaceAttribs = {
                EGL14.EGL_WIDTH, w,
                EGL14.EGL_HEIGHT, h,
                EGL14.EGL_NONE
        };
        // The surface is created with the config chosen in initEgl, so initEgl must run before
        // this method.
        s = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, surfaceAttribs, 0);
        if (s == null || s == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("bufferSurface failed");
        }
        return s;
    }

    /**
     * Returns the shader handle, or 0 after logging the compile info log and deleting the failed
     * shader. The type is logged as its raw GL enum number.
     */
    public final int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Util.log("Could not compile shader " + shaderType);
            Util.log("InfoLog: " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * Transforms the position by uMVPMatrix and the texture coordinate by uSTMatrix, then passes
     * the result on as a 2D varying.
     */
    static final String M_VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n" +
                    "uniform mat4 uSTMatrix;\n" +
                    "attribute vec4 aPosition;\n" +
                    "attribute vec4 aTextureCoord;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "void main() {\n" +
                    "    gl_Position = uMVPMatrix * aPosition;\n" +
                    "    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
                    "}\n";
    /**
     * samplerExternalOES needs the GL_OES_EGL_image_external extension, which is how textures
     * filled from a SurfaceTexture are sampled.
     */
    static final String M_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
                    "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform samplerExternalOES sTexture;\n" +
                    "void main() {\n" +
                    "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
                    "}\n";

    /**
     * Returns a linked program handle, or 0 if any step fails. If the fragment shader fails, the
     * vertex shader that was already compiled is deleted.
     */
    public int createProgram() {
        int program = 0;
        int vertexShader;
        if ((vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, M_VERTEX_SHADER)) == 0) {
            return 0;
        }
        int pixelShader;
        if ((pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, M_FRAGMENT_SHADER)) == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }

        program = GLES20.glCreateProgram();
        if (program == 0) {
            Util.log("Could not create program");
            return 0;
        }
        GLES20.glAttachShader(program, vertexShader);
        if (!checkGlError("glAttachVertexShader")) {
            GLES20.glDeleteProgram(program);
            return 0;
        }
        GLES20.glAttachShader(program, pixelShader);
        if (!checkGlError("glAttachFragmentShader")) {
            GLES20.glDeleteProgram(program);
            return 0;
        }
        GLES20.glLinkProgram(program);
        // The attached shaders are freed with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(pixelShader);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // On a link failure the info log is written out before the program is deleted, and the
        // method returns 0.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            Util.log("Could not link program:");
            Util.log(GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        return program;
    }
}
