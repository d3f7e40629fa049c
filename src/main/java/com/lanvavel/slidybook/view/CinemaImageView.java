/*
 * Image view for the cinema reader that paints its normal image and then draws, on top of it, each
 * displayable belonging to the current page. Each displayable is placed at a position given in
 * percent of the page size. All placement data comes from the ReadBookCinemaManager's model, which
 * must be set through setReadBookCinemaManager before the first draw. Setting the recycled flag
 * stops all drawing, including the base image.
 */
package com.lanvavel.slidybook.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.lanvavel.slidybook.activity.reader.cinema.ReadBookCinemaManager;
import com.lanvavel.slidybook.model.global.Config;
import com.lanvavel.slidybook.model.reader.cinema.Displayable;
import com.lanvavel.slidybook.model.reader.cinema.Page;

public class CinemaImageView extends ImageView {
    private ReadBookCinemaManager readBookCinemaManager;
    /**
     * One paint is shared by every overlay drawBitmap call and is configured identically by both
     * constructors.
     */
    private Paint p = new Paint();
    private boolean recycled = false;

    public CinemaImageView(Context context) {
        super(context);
        p.setColor(Color.RED);
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
    }

    public CinemaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        p.setColor(Color.RED);
        p.setAntiAlias(true);
        p.setFilterBitmap(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Once the view is marked recycled, onDraw draws nothing at all, not even the base image.
        if (!recycled && !isRecycled()) {
            Log.d("DISP", "onDraw");
            super.onDraw(canvas);

            Page page =readBookCinemaManager.getReadBookCinemaModel().getCurrentPage();

            // Each image view in the list holds the bitmap in its drawable and the Displayable,
            // with its page and position, in its tag.
            for (int i = 0; i < readBookCinemaManager.getReadBookCinemaModel().getDisplayables().size(); i++) {
                ImageView imageView = readBookCinemaManager.getReadBookCinemaModel().getDisplayables().get(i);
                if (imageView != null) {
                    try {
                        Bitmap alpha = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                        Displayable displayable = ((Displayable) imageView.getTag());

                        // Overlays tagged for any other page are skipped.
                        if(displayable.getPageId() == page.getId()){
                            // Percent coordinates become page pixels and are then divided by the
                            // image scale, so x = 50 on a 1000-wide page at scale 2 lands at 50 /
                            // 100 * 1000 / 2 = 250.
                            canvas.drawBitmap(alpha,
                                    displayable.getX() / 100f * ((float)readBookCinemaManager.getReadBookCinemaModel().getCurrentPage().getWidth()) / readBookCinemaManager.getReadBookCinemaModel().getImageScale(),
                                    displayable.getY() / 100f * (float)readBookCinemaManager.getReadBookCinemaModel().getCurrentPage().getHeight() / readBookCinemaManager.getReadBookCinemaModel().getImageScale(),
                                    this.p
                            );
                        }
                    } catch (Exception e) {
                        // A missing or non-bitmap drawable, or a tag that is null or not a
                        // Displayable, throws inside the try; that overlay is skipped, and it is
                        // logged only in dev mode.
                        if(Config.DEV_MODE){
                            Log.d("Error", "Ce problème est levé lorsqu'un displayable est trop petit (pas de largeur ou pas de hauteur).");
                        }
                    }
                }
            }
        }
    }

    /**
     * Always reports MATRIX to callers, whatever scale type was set.
     */
    @Override
    public ScaleType getScaleType() {
        return ScaleType.MATRIX;
    }

    public ReadBookCinemaManager getReadBookCinemaManager() {
        return readBookCinemaManager;
    }

    public void setReadBookCinemaManager(ReadBookCinemaManager readBookCinemaManager) {
        this.readBookCinemaManager = readBookCinemaManager;
    }

    public boolean isRecycled() {
        return recycled;
    }

    public void setRecycled(boolean recycled) {
        this.recycled = recycled;
    }
}
