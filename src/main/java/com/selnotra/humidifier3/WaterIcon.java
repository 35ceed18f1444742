/*
 * Custom square view that draws a water-drop image clipped to a circle, with up to three red arcs
 * around it showing the current mode. onSizeChanged builds the clipped bitmap at 80% of the view
 * size, onDraw centers it and adds one 110° arc per mode step, and setMode redraws. clear releases
 * the bitmaps, and onDraw rebuilds them when it finds none.
 */
package com.selnotra.humidifier3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class WaterIcon extends View {
    public int mode = 0;

    private Bitmap iconBitmap = null;
    private Bitmap output = null;
    private Bitmap resizedBitmap = null;

    private Paint modePaint = null;
    private Path modePath = null;
    private int mWidth = 0;
    private int mHeight = 0;

    public WaterIcon(Context context) {
        super(context);
        init();
    }

    public WaterIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WaterIcon( Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Decodes the icon once and sets up a red, 10 px, anti-aliased stroke paint for the mode arcs;
     * mode starts at 0, so no arcs show.
     */
    private void init() {
        Resources res = getResources();
        if (iconBitmap == null)
            iconBitmap = BitmapFactory.decodeResource(res, R.drawable.water_drop);

        if (modePaint != null)
            modePaint = null;

        modePaint = new Paint();
        modePaint.setColor(Color.RED);
        modePaint.setAntiAlias(true);
        modePaint.setStrokeWidth(10);
        modePaint.setStyle(Paint.Style.STROKE);

        if (modePath != null)
            modePath = null;
        modePath = new Path();
        mode = 0;
    }

    /**
     * After recycling, output is null, so the next onDraw calls prepareWaterIcon, which decodes
     * the icon again.
     */
    public void clear() {

        if (iconBitmap != null) {
            iconBitmap.recycle();
            iconBitmap = null;
        }
        if (resizedBitmap != null) {
            resizedBitmap.recycle();
            resizedBitmap = null;
        }

        if (output != null) {
            output.recycle();
            output = null;
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Takes the smaller offered size for both sides, so a 300×200 spec measures 200×200.
        int min = Math.min(width, height);

        setMeasuredDimension(min, min);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {

        int cx = getWidth() / 2;
        int cy = getHeight() / 2;

        // Arcs sit on a circle with a radius of 45% of the width: a 200 px view gives radius 90
        // around (100,100), outside the 160 px icon.
        float radius = getWidth() * 0.9F / 2.0F ;
        int radius_int = (int)radius;

        if (output == null) {
            prepareWaterIcon(mWidth, mHeight);
        }

        int icon_width = output.getWidth();
        int icon_height = output.getHeight();
        canvas.drawBitmap(output, cx - icon_width / 2, cy - icon_height / 2, null);

        RectF rectF = new  RectF(cx - radius_int, cy - radius_int,cx + radius_int, cy + radius_int);

        // one arc per mode step, up to three
        int mode_ = mode;
        // Arcs start at 0°, 120° and 240° and each spans 110°, leaving 10° gaps. Mode 2 draws
        // 0–110° and 120–230°, and any mode above 3 still draws only three arcs.
        if (mode_ <= 0)
            return;

        modePath.reset();
        modePath.arcTo(rectF, 0, 110);
        canvas.drawPath(modePath, modePaint);

        if (--mode_ <= 0)
            return;

        modePath.reset();
        modePath.arcTo(rectF, 120, 110);
        canvas.drawPath(modePath, modePaint);

        if (--mode_ <= 0)
            return;

        modePath.reset();
        modePath.arcTo(rectF, 240, 110);
        canvas.drawPath(modePath, modePaint);
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    /**
     * Recycles the previous bitmaps and scales the source to the given size. It then paints a
     * circle of radius in_width/2 at the center and draws the scaled icon with SRC_IN, so only the
     * pixels inside the circle remain.
     */
    public void prepareWaterIcon(int in_width, int in_height) {
        if (resizedBitmap != null) {
            resizedBitmap.recycle();
            resizedBitmap = null;
        }

        if (output != null) {
            output.recycle();
            output = null;
        }

        if (iconBitmap == null)
            iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.water_drop);

        resizedBitmap = Bitmap.createScaledBitmap(iconBitmap, in_width, in_height, true);

        output = Bitmap.createBitmap(resizedBitmap.getWidth(), resizedBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // clip the scaled icon to a circle
        Canvas canvas = new Canvas(output);
        canvas.drawCircle(in_width/2, in_height/2, in_width/2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(resizedBitmap, 0, 0, paint);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The icon takes 80% of each side, so a 200×200 view gets a 160×160 icon; the size is kept
        // so onDraw can rebuild the icon after clear.
        int d = (int)(w * 0.8F);
        int d_h = (int)(h * 0.8F);
        prepareWaterIcon(d, d_h);
        mWidth = d;
        mHeight = d_h;
    }
}
