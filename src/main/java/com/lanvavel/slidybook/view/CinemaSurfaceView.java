/*
 * Surface view that draws a page background bitmap stretched to the page size and then overlays
 * each displayable at percent coordinates. The only drawing happens in surfaceCreated, which locks
 * the holder's canvas once and calls doDraw. The bitmap, page and displayables must therefore be
 * set before the surface is created, since the setters only store values and trigger no repaint.
 * The view lays itself out at the bitmap's own pixel size.
 */
package com.lanvavel.slidybook.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.lanvavel.slidybook.model.global.Config;
import com.lanvavel.slidybook.model.reader.cinema.Displayable;
import com.lanvavel.slidybook.model.reader.cinema.Page;

import java.util.ArrayList;
import java.util.List;

public class CinemaSurfaceView extends SurfaceView {

    public CinemaSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (Config.DEV_MODE) {
            Log.d("SURFACEVIEW", "CONSTRUCTOR");
        }

        // Field initialisers run before this body, so p already exists here even though it is
        // declared after the constructor.
        p.setColor(Color.RED);
        p.setAntiAlias(true);
        p.setFilterBitmap(true);

        setWillNotDraw(false);

        // Places the surface above the window, so it covers other views in the same area.
        setZOrderOnTop(true);
        holder = getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {}

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // lockCanvas(null) locks the whole surface; the drawing is done once for each
                // creation of the surface and is posted straight away.
                Canvas c = holder.lockCanvas(null);
                doDraw(c);
                holder.unlockCanvasAndPost(c);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }
        });

    }
    private List<ImageView> displayables = new ArrayList<ImageView>();
    private Paint p = new Paint();
    private Bitmap bitmap;
    private SurfaceHolder holder;
    private Page page;


    protected void doDraw(Canvas canvas) {
        // The bitmap is stretched to the page size, the units the displayables below are placed in.
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, page.getWidth(), page.getHeight()), p);

        for (int i = 0; i < displayables.size(); i++) {
            ImageView imageView = displayables.get(i);

            Bitmap alpha = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            Displayable displayable = ((Displayable) imageView.getTag());
            // x = 25 on an 800-wide page lands at 200. Unlike CinemaImageView, no image scale is
            // applied here and overlays are not filtered by page.
            canvas.drawBitmap(alpha, displayable.getX() / 100f * page.getWidth(), displayable.getY() / 100f * page.getHeight(), p);
        }

        if (Config.DEV_MODE) {
            Log.d("SURFACEVIEW", "onDraw (" + bitmap.getWidth() + ", " + bitmap.getHeight() + ")");
        }
    }

    @Override
    public void onLayout (boolean changed, int left, int top, int right, int bottom)
    {
        // The view resizes itself to the bitmap's pixel size, at its parent's origin, but only
        // when the layout changed and a bitmap is set.
        if (changed && bitmap != null) {
            layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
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
