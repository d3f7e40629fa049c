/*
 * Surface view that runs a TestThread for the lifetime of its surface. surfaceCreated starts a new
 * thread with the holder, context and this view, and surfaceDestroyed stops that thread and waits
 * for it to end. doDraw fills the canvas green and draws the main logo at (50, 50). The
 * displayables, page and bitmap setters only store values.
 */
package com.lanvavel.slidybook.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.lanvavel.slidybook.R;
import com.lanvavel.slidybook.model.global.Config;
import com.lanvavel.slidybook.model.reader.cinema.Page;

import java.util.ArrayList;
import java.util.List;

public class TestSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    private List<ImageView> displayables = new ArrayList<ImageView>();
    private Paint p = new Paint();
    private Bitmap bitmap;
    private SurfaceHolder holder;
    private Page page;
    /**
     * A new thread is created on each surfaceCreated, since a Thread object cannot be started
     * twice.
     */
    private TestThread mythread;
    private Bitmap mbitmap;
    private Context context;


    public TestSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (Config.DEV_MODE) {
            Log.d("SURFACEVIEW", "CONSTRUCTOR");
        }
        this.context = context;
        // Decoded once here and reused on every doDraw.
        mbitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.main_logo);

        holder = getHolder();

        // Registers this view for its own surface callbacks; without this, the thread would never
        // be started or stopped.
        holder.addCallback(this);
    }

    void doDraw(Canvas canvas) {
        if (Config.DEV_MODE) {
            Log.d("SURFACEVIEW", "doDraw");
        }
        canvas.drawColor(Color.GREEN);

        // A null paint draws the bitmap with default settings.
        canvas.drawBitmap(mbitmap, 50, 50, null);
    }



    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (Config.DEV_MODE) {
            Log.d("SURFACEVIEW", "surfaceChanged");
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (Config.DEV_MODE) {
            Log.d("SURFACEVIEW", "surfaceCreated");
        }
        mythread = new TestThread(holder, context, this);
        mythread.setRunning(true);
        mythread.start();

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (Config.DEV_MODE) {
            Log.d("SURFACEVIEW", "surfaceDestroyed");
        }
        boolean retry = true;
        // The running flag is cleared before joining. The loop repeats join until it returns
        // without an exception, so this method does not return while the thread is still alive.
        mythread.setRunning(false);
        while (retry) {
            try {
                mythread.join();
                retry = false;

            } catch (Exception e) {
                // we will try it again and again...
                if (Config.DEV_MODE) {
                    Log.v("Exception Occured", e.getMessage());
                }
            }
        }

    }


    public List<ImageView> getDisplayables() {
        return displayables;
    }

    public void setDisplayables(List<ImageView> displayables) {
        this.displayables = displayables;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

        if(Config.DEV_MODE){
            Log.d("SURFACEVIEW", "setImageBitmap");
        }
    }
}
