/*
 * Drives a row of colour-swatch image buttons that pick a light colour, and keeps at most one
 * swatch drawn with its selected image. Every click passes through applyIndicator, which refuses
 * while the activity reports LED power off, restores the previous swatch's normal image and marks
 * the new one; clicking the active swatch again clears the selection and sends black instead.
 * After an accepted fixed-colour click the handler stops mood mode, sends the RGB value to the
 * activity and moves the colour slider to that colour's hue and saturation, while the mood swatch
 * starts mood mode and clears the slider. setActivity must be called before init, and init before
 * any click or clearCurrentMode.
 */
package com.selnotra.humidifier3;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import java.util.Timer;
import java.util.TimerTask;

public class ColorIndicator {
    /**
     * Owning activity, used for view lookup, resources and every colour or mood call; it is null
     * until setActivity runs, so init and every handler depend on that call coming first.
     */
    MainActivity mActivity;
    /**
     * NONE means no swatch is selected; every other value pairs with one ImageView below and with
     * a normal and a "_selected" drawable.
     */
    enum ColorIndicatorMode {
        NONE,
        WHITE_INDICATOR,
        MOOD_INDICATOR,
        ORANGE_INDICATOR,
        RED_INDICATOR,
        GREEN_INDICATOR,
        BLUE_INDICATOR,
        YELLOW_INDICATOR
    }

    ImageView mWhiteColor = null;
    ImageView mMoodColor = null;
    ImageView mRedColor = null;
    ImageView mYellowColor = null;
    ImageView mOrangeColor = null;
    ImageView mGreenColor = null;
    ImageView mBlueColor = null;

    Timer mMoodTimer = null;
    TimerTask mMoodTimerTask = null;

    /**
     * Output buffer reused by every click handler for Color.RGBToHSV, which fills hue in degrees
     * [0, 360) at index 0, saturation at 1 and value at 2; only the first two reach the slider.
     */
    float[] mHsvArray = new float[3];

    /**
     * Tells clearCurrentMode which swatch to restore; it changes only inside applyIndicator and
     * clearCurrentMode.
     */
    ColorIndicatorMode mCurrentIndicatorMode = ColorIndicatorMode.NONE;

    public void setActivity(MainActivity act) {
        mActivity = act;
    }

    /**
     * Called before each fixed colour is sent, so a running mood mode is cancelled in the activity
     * before the new colour takes over.
     */
    public void resetMood() {
        if (mMoodTimerTask != null) {
            mMoodTimerTask.cancel();
            mMoodTimerTask = null;
        }
        mActivity.clearMoodMode();
    }

    public void moodStart() {
        mActivity.moodColorMode(0.5f);
    }

    /**
     * Must run after the activity's layout holding these ids is set, otherwise findViewById yields
     * null and the setOnClickListener calls below throw.
     */
    public void init() {
        mWhiteColor = mActivity.findViewById(R.id.color_white);
        mMoodColor = mActivity.findViewById(R.id.color_mood);
        mRedColor = mActivity.findViewById(R.id.color_red);
        mOrangeColor = mActivity.findViewById(R.id.color_orange);
        mYellowColor = mActivity.findViewById(R.id.color_yellow);
        mGreenColor = mActivity.findViewById(R.id.color_green);
        mBlueColor = mActivity.findViewById(R.id.color_blue);


        mWhiteColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // False means either LED power is off or this swatch was already active and has
                // just been toggled off, so no white is sent.
                if (applyIndicator(ColorIndicatorMode.WHITE_INDICATOR) == false) {
                    return;
                }
                resetMood();
                mActivity.setColorChange(255,255,255);
                // White has equal channels, giving hue 0 and saturation 0, so the slider moves to
                // (0, 0).
                Color.RGBToHSV(255,255,255,mHsvArray);
                mActivity.changeColorSlider(mHsvArray[0], mHsvArray[1]);
            }
        });

        mMoodColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (applyIndicator(ColorIndicatorMode.MOOD_INDICATOR) == false) {
                    return;
                }
                moodStart();
                // Mood mode has no single colour, so the slider is cleared rather than positioned.
                mActivity.clearColorSlider();
            }
        });

        mRedColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (applyIndicator(ColorIndicatorMode.RED_INDICATOR) == false) {
                    return;
                }
                resetMood();
                mActivity.setColorChange(255,0,0);
                // Pure red gives hue 0 and saturation 1.
                Color.RGBToHSV(255,0,0, mHsvArray);
                mActivity.changeColorSlider(mHsvArray[0], mHsvArray[1]);
            }
        });

        mOrangeColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (applyIndicator(ColorIndicatorMode.ORANGE_INDICATOR) == false) {
                    return;
                }
                resetMood();

                mActivity.setColorChange(255,165,0);
                // Worked example: max 255, min 0, so saturation is 1 and hue is 60 * (165 - 0) /
                // 255, about 38.8 degrees.
                Color.RGBToHSV(255,165,0, mHsvArray);
                mActivity.changeColorSlider(mHsvArray[0], mHsvArray[1]);
            }
        });

        mYellowColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (applyIndicator(ColorIndicatorMode.YELLOW_INDICATOR) == false) {
                    return;
                }
                resetMood();
                // Pure yellow gives hue 60 and saturation 1.
                mActivity.setColorChange(255,255,0);
                Color.RGBToHSV(255,255,0, mHsvArray);
                mActivity.changeColorSlider(mHsvArray[0], mHsvArray[1]);
            }
        });

        mGreenColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (applyIndicator(ColorIndicatorMode.GREEN_INDICATOR) == false) {
                    return;
                }
                resetMood();
                // Pure green gives hue 120 and saturation 1.
                mActivity.setColorChange(0,255,0);
                Color.RGBToHSV(0,255,0, mHsvArray);
                mActivity.changeColorSlider(mHsvArray[0], mHsvArray[1]);
            }
        });

        mBlueColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (applyIndicator(ColorIndicatorMode.BLUE_INDICATOR) == false) {
                    return;
                }
                resetMood();
                mActivity.setColorChange(0,0,255);
                // Pure blue gives hue 240 and saturation 1.
                Color.RGBToHSV(0,0,255, mHsvArray);
                mActivity.changeColorSlider(mHsvArray[0], mHsvArray[1]);
            }
        });
    }

    /**
     * Restores only the currently selected swatch to its normal image, decoded through BitmapUtil
     * with 50 by 50; NONE matches no case, so nothing is redrawn, and the mode ends as NONE in
     * every case.
     */
    public void clearCurrentMode() {
        switch (mCurrentIndicatorMode) {
            case WHITE_INDICATOR:
                mWhiteColor.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(mActivity.getResources(),
                        R.drawable.white, 50, 50));
                break;
            case MOOD_INDICATOR:
                mMoodColor.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(mActivity.getResources(),
                        R.drawable.mood, 50, 50));
                break;
            case RED_INDICATOR:
                mRedColor.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(mActivity.getResources(),
                        R.drawable.red, 50, 50));
                break;
            case ORANGE_INDICATOR:
                mOrangeColor.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(mActivity.getResources(),
                        R.drawable.orange, 50, 50));
                break;
            case BLUE_INDICATOR:
                mBlueColor.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(mActivity.getResources(),
                        R.drawable.blue, 50, 50));
                break;
            case GREEN_INDICATOR:
                mGreenColor.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(mActivity.getResources(),
                        R.drawable.green, 50, 50));
                break;
            case YELLOW_INDICATOR:
                mYellowColor.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(mActivity.getResources(),
                        R.drawable.yellow, 50, 50));
                break;
        }

        mCurrentIndicatorMode = ColorIndicatorMode.NONE;
    }

    /**
     * Returns true only when LED power is on and the requested mode differs from the current one;
     * callers send their colour only on true.
     */
    public boolean applyIndicator(ColorIndicatorMode mode) {
        // With power off neither images nor mCurrentIndicatorMode change, so the selection stays
        // as it was.
        if (mActivity.isLedPowerOn()==false) {
            return false;
        }

        if (mCurrentIndicatorMode != mode) {
            // Must run before the assignment below, because clearCurrentMode reads
            // mCurrentIndicatorMode to choose which swatch to unmark.
            clearCurrentMode();

            mCurrentIndicatorMode = mode;

            switch (mCurrentIndicatorMode) {
                // Requesting NONE while a swatch is active unmarks it, sends black and still
                // returns true.
                case NONE:
                    mActivity.setColorChange(0,0,0);
                    break;
                case WHITE_INDICATOR:

                    mWhiteColor.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(mActivity.getResources(),
                            R.drawable.white_selected, 50, 50));
                    break;
                case MOOD_INDICATOR:
                    mMoodColor.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(mActivity.getResources(),
                            R.drawable.mood_selected, 50, 50));
                    break;
                case RED_INDICATOR:
                    mRedColor.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(mActivity.getResources(),
                            R.drawable.red_selected, 50, 50));
                    break;
                case ORANGE_INDICATOR:
                    mOrangeColor.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(mActivity.getResources(),
                            R.drawable.orange_selected, 50, 50));
                    break;
                case BLUE_INDICATOR:
                    mBlueColor.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(mActivity.getResources(),
                            R.drawable.blue_selected, 50, 50));
                    break;
                case GREEN_INDICATOR:
                    mGreenColor.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(mActivity.getResources(),
                            R.drawable.green_selected, 50, 50));
                    break;
                case YELLOW_INDICATOR:
                    mYellowColor.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(mActivity.getResources(),
                            R.drawable.yellow_selected, 50, 50));
                    break;
            }
            return true;
        }
        // selecting the active indicator again turns the light off
        clearCurrentMode();
        // Black is sent here and false returned, so the caller skips sending its own colour and
        // the light stays off.
        mActivity.setColorChange(0,0,0);
        return false;
    }
}
