/*
 * Draws a round colour wheel with a power button at its centre, and turns touches on it into a
 * power toggle or a colour. onSizeChanged fits the wheel to the smaller side of the view and
 * builds its shader. onDraw paints the wheel and then the button, grey or green by mPowerOn.
 * onTouchEvent either flips the power and tells the touch listener, or writes hue and saturation
 * into colorHSV and tells the colour listener. A wheel touch reads mActivity, so setActivity has
 * to come before one, while powerButtonRedraw lets another thread set the power and ask for a
 * redraw.
 */
package com.selnotra.humidifier3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPicker extends View {

	// Wheel color change listener
	public interface ColorChangeListener {
		public void onColorChange();
	}

	// Power button listener
	public interface TouchEventListener {
		public void onPowerButtonTouched();
	}

	// Hue around the wheel, saturation from the centre out, value 1
	public float[] colorHSV = new float[] {0, 0, 1};

	private Paint mWheelPaint = null;
	private Paint mButtonPaint = null;

	/**
	 * All four are set in onSizeChanged; until then they are 0, and onDraw would draw circles of
	 * radius 0.
	 */
	private float mCenterX, mCenterY, mRadius, mButtonRadius;

	private boolean mPowerOn = false;
	private boolean mTouched = false;

	private ColorChangeListener mColorListener = null;
	private TouchEventListener mTouchListener = null;
	private MainActivity mActivity = null;

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		mWheelPaint = new Paint();
		mWheelPaint.setAntiAlias(true);
		mButtonPaint = new Paint();
		mButtonPaint.setAntiAlias(true);
		mButtonPaint.setStyle(Paint.Style.FILL);
	}

	public void setColorChangeListener(ColorChangeListener listener) {
		mColorListener = listener;
	}

	public void setTouchEventListener(TouchEventListener listener) {
		mTouchListener = listener;
	}

	public void setActivity(MainActivity activity) {
		mActivity = activity;
	}

	public int getColor() {
		return Color.HSVToColor(colorHSV);
	}

	// May be called from the connector threads
	public void powerButtonRedraw(boolean on) {
		mPowerOn = on;
		postInvalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The division is done in int before it becomes a float, so a width of 201 gives a centre
		// of 100, not 100.5.
		mCenterX = w / 2;
		mCenterY = h / 2;
		// For a 300 by 400 view the radius is 150 and the button radius is 37.5.
		mRadius = Math.min(w, h) / 2;
		mButtonRadius = mRadius / 4;
		// A zero size leaves the old shader, or none, in place.
		if (mRadius <= 0) {
			return;
		}
		// hue sweeps clockwise from the right, white fades out towards the rim
		int[] hues = new int[] {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};
		Shader sweep = new SweepGradient(mCenterX, mCenterY, hues, null);
		Shader radial = new RadialGradient(mCenterX, mCenterY, mRadius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
		mWheelPaint.setShader(new ComposeShader(sweep, radial, PorterDuff.Mode.SRC_OVER));
	}

	@SuppressLint("DrawAllocation") @Override
	protected void onDraw(Canvas canvas) {
		canvas.drawCircle(mCenterX, mCenterY, mRadius, mWheelPaint);
		mButtonPaint.setColor(mPowerOn ? Color.GREEN : Color.DKGRAY);
		canvas.drawCircle(mCenterX, mCenterY, mButtonRadius, mButtonPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx = event.getX() - mCenterX;
		float dy = event.getY() - mCenterY;
		float distance = (float) Math.sqrt(dx * dx + dy * dy);

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The button lies inside the wheel, so it is tested first; a centre touch never
				// becomes a colour.
				if (distance <= mButtonRadius) {
					mPowerOn = !mPowerOn;
					invalidate();
					if (mTouchListener != null) {
						mTouchListener.onPowerButtonTouched();
					}
					return true;
				}
				// Returning false here refuses the whole gesture, and mTouched stays false, so
				// later moves are not taken as colour.
				if (distance > mRadius) {
					return false;
				}
				// a touch down on the wheel goes on as a move
				mTouched = true;
			case MotionEvent.ACTION_MOVE:
				// A move is only handled after a touch down on the wheel
				if (!mTouched) {
					return false;
				}
				// Colour touches are left alone while the light is off
				if (!mActivity.isLedPowerOn()) {
					// The event is still consumed, so the gesture stays with this view though no
					// colour is taken.
					return true;
				}
				// Screen y grows downward, so the angle grows clockwise: a point straight below
				// the centre gives atan2(+dy, 0) = 90, and one straight above gives -90, shifted
				// to 270.
				float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
				colorHSV[0] = hue < 0 ? hue + 360 : hue;
				// A move may run past the rim, where distance / mRadius exceeds 1, so saturation
				// is capped at 1.
				colorHSV[1] = Math.min(distance / mRadius, 1);
				colorHSV[2] = 1;
				invalidate();
				if (mColorListener != null) {
					mColorListener.onColorChange();
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Ends the drag, so moves in the next gesture are ignored until a new touch down
				// lands on the wheel.
				mTouched = false;
				return true;
			default:
				return false;
		}
	}
}
