package com.lanvavel.slidybook.view;

import android.content.Context;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Render loop of TestSurfaceView: while running, it locks the surface's canvas, lets the view draw
 * on it and posts it.
 */
public class TestThread extends Thread {

    private SurfaceHolder surfaceHolder;
    private TestSurfaceView view;
    /**
     * Written by the UI thread and read by this one.
     */
    private volatile boolean running = false;

    public TestThread(SurfaceHolder surfaceHolder, Context context, TestSurfaceView view) {
        this.surfaceHolder = surfaceHolder;
        this.view = view;
    }

    /**
     * false makes the loop end after the current frame.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    @Override
    public void run() {
        Canvas canvas;
        while (running) {
            canvas = null;
            try {
                canvas = surfaceHolder.lockCanvas();
                // lockCanvas returns null when the surface is not ready.
                if (canvas != null) {
                    synchronized (surfaceHolder) {
                        view.doDraw(canvas);
                    }
                }
            } finally {
                if (canvas != null) {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
}
