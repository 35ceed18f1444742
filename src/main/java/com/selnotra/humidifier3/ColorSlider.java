/*
 * A horizontal slider view that lets the user pick the brightness (HSV value) of a color whose hue
 * and saturation are set from outside. The track is a line shaded from black to the full color,
 * and a filled circle thumb sits at the point that matches mHsv3, a ratio from 0 to 1.
 * onSizeChanged must run before drawing is meaningful, because it sets the track endpoints that
 * both onDraw and onTouchEvent use. A touch moves the thumb, recomputes mHsv3 and reports the
 * resulting RGB color through the listener. clearColor switches drawing to a plain white track
 * with a grey thumb until setColor is called again.
 */
package com.selnotra.humidifier3;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class ColorSlider extends View {

	// Slider color change listener
	public interface OnColorChangeSlider {
		/**
		 * Receives the 0–255 red, green and blue parts of the color under the thumb, built from
		 * the current hue, saturation and thumb ratio.
		 */
		public void onColorChange(int r,int g,int b);
		
	}
	
	public interface OnSliderTouchListener {
		
		public void onTouchListener(int x,int y,int action);
	}
	
	private Paint sliderPaint = null;
	private Paint circlePaint = null;
	
	/**
	 * Serves as both the thumb radius and the stroke width of the track, in pixels.
	 */
	public static final int circleRadius = 25;
	/**
	 * Thumb x position in pixels; onDraw recomputes it from mHsv3 each frame, so values written
	 * elsewhere last only until the next draw.
	 */
	private float mChoice = 0;
	
	// Saved initial value for Hsv
	private float mHsv1 = 0, mHsv2 = 0, mHsv3 = 1;
	
	/**
	 * Track endpoints set by onSizeChanged; both y values are the vertical center, so the track is
	 * always horizontal.
	 */
	private float mStartX , mStartY , mStopX , mStopY ;
	
	private OnColorChangeSlider colorListener = null;
	
	/**
	 * Only read by isMoodMode; it does not change drawing or touch handling.
	 */
	private boolean mMoodMode = false;
	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, and gates whether move events are
	 * handled.
	 */
	private boolean mTouched = false;
	
	/**
	 * When true, onDraw draws a white track instead of the color gradient.
	 */
	private boolean mClearColor = false;
	
	public ColorSlider(Context context) {
		super(context);
		init();
	}

	public ColorSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ColorSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void setColorChangeListener(OnColorChangeSlider listener)
	{
		this.colorListener = listener;
	}
	
	public void setColor(float hsv1,float hsv2)
	{
		this.mHsv1 = hsv1;
		this.mHsv2 = hsv2;
		// Resetting the value to 1 moves the thumb to the right end, where the color is at full
		// brightness.
		this.mHsv3 = 1;
		this.mClearColor = false;
		// postInvalidate rather than invalidate, so this may be called off the UI thread.
		this.postInvalidate();
	}
	
	// Clear color graph
	public void clearColor()
	{
		// White converts to hue 0 and saturation 0, so the thumb drawn at value 0.5 is mid grey
		// and sits at the middle of the track.
		float[] colorWhite = new float[3];
		android.graphics.Color.RGBToHSV(255, 255, 255, colorWhite);
		this.mHsv1 = colorWhite[0];
		this.mHsv2 = colorWhite[1];
		this.mClearColor = true;
		this.mHsv3 = 0.5f;
		this.postInvalidate();
	}
	
	public void init(){
		// sliderPaint saved the Paint of the slider which presented how much percentages of the color will present 
		sliderPaint = new Paint();
		sliderPaint.setAntiAlias(true);
		sliderPaint.setDither(true);
		sliderPaint.setStrokeWidth(circleRadius);
		
		// circlePaint saved the color of the circle cursor which will be used by slider to change color
		circlePaint = new Paint();
		circlePaint.setStyle(Paint.Style.FILL);
		// Uses the field values at construction time (hue 0, saturation 0, so white); onDraw sets
		// the thumb color again on every frame.
		float [] color = new float[] {mHsv1,mHsv2,1};
		circlePaint.setColor(Color.HSVToColor(color));
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width,height;
		int heightMode , widthMode;
		
		// Requires layout params to be set. WRAP_CONTENT gives a fixed 40 by 100 px, MATCH_PARENT
		// takes the parent's size, and an explicit size is used as given.
		if((getLayoutParams().width==RelativeLayout.LayoutParams.WRAP_CONTENT))
			{
				width=40;
				widthMode = MeasureSpec.EXACTLY;
				
			}
		else if ((getLayoutParams().width==RelativeLayout.LayoutParams.MATCH_PARENT)|| (getLayoutParams().width==RelativeLayout.LayoutParams.FILL_PARENT)){
			width=MeasureSpec.getSize(widthMeasureSpec);
			widthMode = MeasureSpec.EXACTLY;
		}
		else 
		{
			
			width = getLayoutParams().width;
			widthMode = MeasureSpec.EXACTLY;
		}
		
		if (getLayoutParams().height==RelativeLayout.LayoutParams.WRAP_CONTENT)
			{
			height=100;
			heightMode = MeasureSpec.EXACTLY;
			}
		else if ((getLayoutParams().height==RelativeLayout.LayoutParams.MATCH_PARENT)|| (getLayoutParams().height==RelativeLayout.LayoutParams.FILL_PARENT)){
			height=MeasureSpec.getSize(heightMeasureSpec);
			heightMode = MeasureSpec.EXACTLY;
		}
		else 
		{
			height = getLayoutParams().height;
			heightMode = MeasureSpec.EXACTLY;
		}
		
		setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
	}
	
	@SuppressLint("DrawAllocation") @Override
	protected void onDraw(Canvas canvas) {

		if(!mClearColor)
		{
			// gradient runs from black to the full color along the slider
			float [] color = new float[] {mHsv1,mHsv2,1};
			// The gradient spans exactly the track, so it is black at mStartX and full color at
			// mStopX; CLAMP holds the end colors past the endpoints. A new shader is created on
			// every frame.
			LinearGradient gradient = new LinearGradient(this.mStartX,this.mStartY,this.mStopX,this.mStopY,new int[] {Color.BLACK,Color.HSVToColor(color)},null,Shader.TileMode.CLAMP);
			sliderPaint.setShader(gradient);
			canvas.drawLine(this.mStartX, this.mStartY, this.mStopX, this.mStopY, sliderPaint);
			float [] color1 = new float[] {mHsv1,mHsv2,this.mHsv3};
			circlePaint.setColor(Color.HSVToColor(color1));
			circlePaint.setAntiAlias(true);
			// Example: a width of 500 gives a track from 50 to 450, and mHsv3 of 0.5 puts the
			// thumb at 400 × 0.5 + 50 = 250.
			mChoice=(mStopX-mStartX)*this.mHsv3+mStartX;	
			canvas.drawCircle(this.mChoice,this.mStartY, circleRadius, circlePaint);
		}
		else
		{
			// draw white background for clear.
			float[] colorWhite = new float[3];
			android.graphics.Color.RGBToHSV(255, 255, 255, colorWhite);
			// Overwrites hue and saturation with white's values, so a touch in clear mode reports
			// grey shades until setColor is called.
			this.mHsv1 = colorWhite[0];
			this.mHsv2 = colorWhite[1];
			
			Paint sliderWhite = new Paint();
			sliderWhite.setAntiAlias(true);
			sliderWhite.setDither(true);
			sliderWhite.setStrokeWidth(circleRadius);
			sliderWhite.setColor(Color.WHITE);
			canvas.drawLine(this.mStartX, this.mStartY, this.mStopX, this.mStopY, sliderWhite);
			float [] color1 = new float[] {mHsv1,mHsv2,this.mHsv3};
			circlePaint.setColor(Color.HSVToColor(color1));
			circlePaint.setAntiAlias(true);
			mChoice=(mStopX-mStartX)*this.mHsv3+mStartX;	
			canvas.drawCircle(this.mChoice,this.mStartY, circleRadius, circlePaint);
		}
		
		
		
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw,int oldh) {
		// The track is inset by 10% on each side. For example, w = 500 and h = 100 give x from 50
		// to 450 at y = 50; h/2 is an integer division.
		this.mStartX = w*0.1f;
		this.mStopX = w - this.mStartX;
		this.mStartY = this.mStopY = h/2;
		// Sets a midpoint thumb only if no position was ever set; onDraw later replaces it from
		// mHsv3.
		if(mChoice == 0)
		{
			mChoice = ( mStopX-mStartX)/2 + mStartX;
		}
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:case MotionEvent.ACTION_MOVE:
			// A move is only handled after a touch down on this view
			if(event.getAction() == MotionEvent.ACTION_MOVE && !mTouched)
			{
				return false;
			}
			mTouched = true;
			// Get touched point
			int touchedX = (int)event.getX();
			int touchedY = (int)event.getY();
			
			// Touches outside the track ends are ignored but still consumed, and mTouched stays
			// set, so dragging back inside the track resumes tracking.
			if(touchedX < this.mStartX || touchedX > this.mStopX)
			{
				break;
			}
			mChoice = touchedX;
			// Example: a touch at 150 on a 50–450 track gives (150 − 50) / 400 = 0.25.
			mHsv3 = ( (mChoice-mStartX) / ( this.mStopX- this.mStartX) );
			this.invalidate();
			if(colorListener != null)
			{
				float [] hsv3 = new float[] {this.mHsv1,this.mHsv2,this.mHsv3};
				// The ratio becomes the V component, so the reported color darkens toward the left
				// end.
				int color = Color.HSVToColor(hsv3);
				colorListener.onColorChange(Color.red(color), Color.green(color), Color.blue(color));
				Log.d("ColorSlider","Color change " + Color.red(color) + Color.green(color) + Color.blue(color));
			}
			break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// Reset the touch state
				mTouched = false;
				break;
			default:
				// Any other action is not consumed.
				return false;
		}
		return true;
	}
	
	public void redraw()
	{
		this.postInvalidate();
	}
	
	
	// Some Functions used to control the ratio of the thumb 
	public void setMoodMode(float ratio)
	{
		// The ratio is stored without a range check; values outside 0–1 would place the thumb
		// beyond the track ends.
		this.mHsv3 = ratio;
		this.mMoodMode = true;
		this.postInvalidate();
	}
	
	public void clearMoodMode()
	{
		this.mMoodMode = false;
	}
	
	public float getRatio()
	{
		return this.mHsv3;
	}
	
	public boolean isMoodMode()
	{
		return this.mMoodMode;
	}
}
