/*
 * Checks two rules of the GL code. First, renderFrame with true as its first argument never swaps
 * the main surface's buffers. Second, the texture surface is made current or destroyed only while
 * frameSemaphore's permit is free. A GlRenderer subclass counts swaps, and a second thread holds
 * the permit while destroyTextureSurface waits for it.
 */
package com.telsavia.droidcamx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlRenderingTest {

    @Test
    public void aPausedStreamPutsNoNewFrameOnTheMainSurface() {
        // An array so the anonymous subclass can increment the count.
        final int[] swaps = new int[1];
        CameraSurfaceRenderer renderer = new CameraSurfaceRenderer(new GlRenderer() {
            @Override
            public void swapBuffers() {
                swaps[0]++;
            }
        });
        // The SurfaceTexture is set directly so renderFrame has one to work with.
        renderer.surfaceTexture = new SurfaceTexture(0);
        renderer.renderFrame(true, false);
        renderer.renderFrame(true, false);
        assertEquals(0, swaps[0]);
        // Only the call with false as its first argument swaps, exactly once.
        renderer.renderFrame(false, false);
        assertEquals(1, swaps[0]);
    }

    @Test
    public void theTextureSurfaceIsUsedAndDestroyedOnlyUnderItsLock() throws Exception {
        final GlRenderer gl = new GlRenderer();
        assertTrue(gl.initEgl(null, null));
        gl.createTextureSurface(new SurfaceTexture(0));
        assertTrue(gl.makeTextureCurrent());

        // a frame on another thread holds the lock
        gl.frameSemaphore.acquire();
        // With the permit held elsewhere, makeTextureCurrent returns false instead of blocking,
        // and the permit stays with its holder.
        assertFalse(gl.makeTextureCurrent());
        assertEquals(0, gl.frameSemaphore.availablePermits());

        final boolean[] keptWhileDrawn = new boolean[1];
        Thread frame = new Thread(() -> {
            try {
                // The 200 ms sleep keeps the permit while the test thread is already inside
                // destroyTextureSurface. The surface must still exist when checked, because
                // destroy has to wait for the release.
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            keptWhileDrawn[0] = gl.hasTextureSurface();
            gl.frameSemaphore.release();
        });
        frame.start();
        gl.destroyTextureSurface();
        frame.join();
        assertTrue(keptWhileDrawn[0]);
        assertFalse(gl.hasTextureSurface());
        // destroyTextureSurface hands the permit back when done.
        assertEquals(1, gl.frameSemaphore.availablePermits());
    }
}
