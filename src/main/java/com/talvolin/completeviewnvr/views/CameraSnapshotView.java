/*
 * Paints a camera snapshot tile: a black background, a 30-pixel gradient title bar holding the
 * camera name, and the ImageView's image scaled to fit below the bar with its aspect ratio kept.
 * All drawing happens in onDraw without calling ImageView's own rendering. The bar, its gradient
 * and a bitmap copy of the image are all rebuilt on every draw.
 */
package com.talvolin.completeviewnvr.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class CameraSnapshotView extends ImageView {

    /**
     * Chooses the green bar gradient instead of the grey one. onDraw reads it, but changing it
     * does not redraw the view by itself.
     */
    public boolean selected = false;
    private String paintName = "No Camera";
    private final Paint overlayPaint = new Paint();

    private final int overlayTextColor = Color.WHITE;

    public CameraSnapshotView(Context context) {
        super(context);

        overlayPaint.setTextAlign(Paint.Align.LEFT);
        overlayPaint.setTextSize(22);
        overlayPaint.setTypeface(Typeface.DEFAULT);
    }

    public String getCameraName() {
        return paintName;
    }

    /**
     * Does not invalidate the view; the new name appears at the next draw.
     */
    public void setCameraName(String s) {
        paintName = s;
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // Initial pass at drawing a camera name.
        Rect tb = new Rect(0, 0, getWidth(), 30);

        Shader defaultShader = null;
        if (!selected) {
            defaultShader = new LinearGradient(getWidth() / 2, 0, getWidth() / 2, 30, Color.LTGRAY, Color.BLACK,
                    Shader.TileMode.CLAMP);
        } else {
            defaultShader = new LinearGradient(getWidth() / 2, 0, getWidth() / 2, 30, Color.GREEN, Color.BLACK,
                    Shader.TileMode.CLAMP);
        }
        this.overlayPaint.setShader(defaultShader);
        Bitmap tbc = Bitmap.createBitmap(getWidth(), 30, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(tbc);
        c.drawRect(new Rect(0, 0, getWidth(), 30), this.overlayPaint);

        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(tbc, null, tb, this.overlayPaint);

        this.overlayPaint.setShader(null);
        this.overlayPaint.setColor(overlayTextColor);
        canvas.drawText(paintName, 5, 20, this.overlayPaint);

        // Draw the snapshot while maintaining the aspect ratio.
        Drawable bd = getDrawable();
        if (bd != null) {
            // The drawable is copied into a bitmap at its intrinsic size, which must be positive
            // for createBitmap to succeed.
            Bitmap source = Bitmap.createBitmap(bd.getIntrinsicWidth(), bd.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);

            Canvas sourceCanvas = new Canvas(source);
            bd.setBounds(0, 0, sourceCanvas.getWidth(), sourceCanvas.getHeight());
            bd.draw(sourceCanvas);

            // Best Fit
            float bmasp = (float) bd.getMinimumWidth() / (float) bd.getMinimumHeight();

            int width = getWidth();
            int height = (int) (getWidth() / bmasp);
            if (height > getHeight()) {
                height = getHeight();
                width = (int) (getHeight() * bmasp);
            }

            // Same fit as mode 4 of destRect. For example, a 400x300 view with a 4:3 image fits at
            // 400x300 from (0, 0), and the 30-pixel offset then gives Rect(15, 30, 385, 300).
            int tempx = (getWidth() / 2) - (width / 2);
            int tempy = (getHeight() / 2) - (height / 2);
            int offset = 0;
            if (tempy < 30) {
                offset = 30 - tempy;
            }
            canvas.drawBitmap(source, null,
                    new Rect(tempx + (offset / 2), tempy + offset, width + tempx - (offset / 2), height + tempy), null);
        }
    }
}
