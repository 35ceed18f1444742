/*
 * Keeps the on/off state of the humidifier and diffuser and the selected intensity level, shows
 * that state by swapping each button's image between its normal and selected drawable, and reports
 * a numeric mode code through the activity's sendMode. setActivity must be called first, and init
 * must run next, because init looks up the five ImageViews through the stored activity and every
 * other method draws on those views. The click listeners set up in init read and change the shared
 * flags mHumiSelected, mDiffSelected and mCurrent, then hand the drawing and sending to setMode or
 * reset. drawMode repaints all five buttons from a given mode without sending anything.
 */
package com.selnotra.humidifier3;

import android.view.View;
import android.widget.ImageView;

/**
 * 
 * 가습기 동작 모드를 표시하기 위한 클래스.
 * 버튼의 이미지를 변경해줌으로써 버튼이 눌렸음을 표시함
 *
 */

public class OperationIndicator {

    // 저 강도, 중간 강도, 고 강도, 가습기, 디퓨저 버튼의 이미지 변경을 위한 참조변수 선언

    public MainActivity mActivity;
    /**
     * These view references stay null until init runs, so setMode, reset and drawMode cannot be
     * used before init has stored them.
     */
    public ImageView mLowIndicator = null;
    public ImageView mMidIndicator = null;
    public ImageView mHighIndicator = null;
    public ImageView mHumidifierIndicator = null;
    public ImageView mDiffuserIndicator = null;

    /**
     * True while the humidifier is on. The three intensity listeners return at once unless this is
     * true, so it is the gate that enables the level buttons.
     */
    boolean mHumiSelected = false;
    /**
     * The shown listeners, setMode and drawMode never leave this and mHumiSelected both true.
     * Turning one device on always clears the other.
     */
    boolean mDiffSelected = false;

    /**
     * setMode turns each constant into the code passed to sendMode: NONE 0, LOW 1, MID 2, HIGH 3,
     * DIFFUSER 4.
     */
    public static enum CurrentMode {NONE, LOW, MID, HIGH, DIFFUSER};
    /**
     * Holds the last mode applied by setMode, reset or drawMode. The intensity listeners compare
     * against it to decide whether a click selects a level or clears it.
     */
    public CurrentMode mCurrent = CurrentMode.NONE;


    /* MainActivity 객체를 전달받아 보관한다.
     * 
     * 전달된 객체를 통해 OperationIndicator는 뷰 검색, 타이머 초기화, 모드 전송 등
     * 버튼 클릭 이벤트와 연동되는 처리에 MainActivity의 멤버 메소드를 사용한다.
     */
    public void setActivity(MainActivity activity) {
        mActivity = activity;
    }


    /* 버튼의 클릭 상태를 변화하는 메소드로서, 버튼의 클릭 처리 등을 하기 위한 리스너 객체를 구현한다.
     * 먼저 각 버튼에 대한 객체를 뷰 식별자를 통해 얻어오고, 클릭 리스너를 등록한다.
     * 
     * 이 과정에서 가습기 버튼을 클릭하면, 가습기가 On 되었음을 가리킨다. 이때 가습기의 버튼을 눌린 이미지
     * 처리 해주고, mHumiSelected 변수를 true로 처리한다. 
     * 디퓨저 버튼의 클릭 리스너도 위와 같음
     * 
     * 저강도, 중강도, 고강도 버튼은 가습기가 켜 있는 상태에서만 동작한다.
     * 그 처리가 setMode 메소드와 reset 메소드에서 이루어진다.
     */
    public void init() {
        // The ids must exist in the activity's current layout. If one is missing, findViewById
        // returns null and the setOnClickListener calls below fail with a NullPointerException.
        mLowIndicator = mActivity.findViewById(R.id.low_button);
        mMidIndicator = mActivity.findViewById(R.id.mid_button);
        mHighIndicator = mActivity.findViewById(R.id.hi_button);

        mHumidifierIndicator = mActivity.findViewById(R.id.humidifier_icon);
        mDiffuserIndicator = mActivity.findViewById(R.id.diffuser_icon);

        // A click on the humidifier icon toggles the humidifier. When it is switched on while the
        // diffuser is on, the diffuser is switched off in the same click.
        mHumidifierIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning the humidifier off. setMode(NONE) resets the three level images and
                // sends code 0, then the activity's timer is reset.
                if (mHumiSelected) {
                    mHumidifierIndicator.setImageBitmap(
                            BitmapUtil.decodeSampledBitmapFromResource(
                                    mActivity.getResources(),
                                    R.drawable.humidifier_normal,
                                    100,
                                    100));
                    mHumiSelected = false;
                    setMode(CurrentMode.NONE);
                    // The reset happens after setMode, so code 0 has already been sent by the time
                    // the timer is reset.
                    mActivity.resetTimer();
                } else {
                    // Switching over from diffuser to humidifier. The diffuser flag and image are
                    // cleared and the timer is reset before the humidifier icon is shown as
                    // selected.
                    if (mDiffSelected) {
                        mActivity.resetTimer();
                        mDiffSelected = false;
                        mDiffuserIndicator.setImageBitmap(
                                BitmapUtil.decodeSampledBitmapFromResource(
                                        mActivity.getResources(),
                                        R.drawable.diffuser_normal,
                                        100,
                                        100));
                    }
                    // Each image change decodes the drawable from resources again through
                    // BitmapUtil with the arguments 100 and 100. Nothing is cached between clicks.
                    mHumidifierIndicator.setImageBitmap(
                            BitmapUtil.decodeSampledBitmapFromResource(
                                    mActivity.getResources(),
                                    R.drawable.humidifier_selected,
                                    100,
                                    100));
                    mHumiSelected = true;
                    // The NONE case in setMode does not touch mHumiSelected, so the true set just
                    // above survives. The humidifier is on with no level chosen, code 0 is sent,
                    // and the user then picks LOW, MID or HIGH.
                    setMode(CurrentMode.NONE);
                }
            }
        });

        // A click on the diffuser icon toggles the diffuser. Switching it on turns the humidifier
        // off, mirroring the humidifier listener.
        mDiffuserIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Turning the diffuser off. Its image goes back to normal and setMode(NONE) clears
                // the level images and sends code 0. resetTimer is called both before and after
                // these steps.
                if (mDiffSelected) {
                    mActivity.resetTimer();
                    mDiffuserIndicator.setImageBitmap(
                            BitmapUtil.decodeSampledBitmapFromResource(
                                    mActivity.getResources(),
                                    R.drawable.diffuser_normal,
                                    100,
                                    100));
                    mDiffSelected = false;
                    setMode(CurrentMode.NONE);
                    mActivity.resetTimer();
                } else {
                    // The humidifier flag is cleared before the diffuser is selected. This also
                    // closes the gate on the level buttons.
                    if (mHumiSelected) {
                        mHumiSelected = false;
                        mActivity.resetTimer();
                        mHumidifierIndicator.setImageBitmap(
                                BitmapUtil.decodeSampledBitmapFromResource(
                                        mActivity.getResources(),
                                        R.drawable.humidifier_normal,
                                        100,
                                        100));
                    }
                    mDiffuserIndicator.setImageBitmap(
                            BitmapUtil.decodeSampledBitmapFromResource(
                                    mActivity.getResources(),
                                    R.drawable.diffuser_selected,
                                    100,
                                    100));
                    mDiffSelected = true;
                    // setMode(DIFFUSER) sets the flags again (humidifier false, diffuser true),
                    // clears all level images, sends code 4 and stores DIFFUSER in mCurrent.
                    setMode(CurrentMode.DIFFUSER);
                }
            }
        });

        // The three level listeners share one pattern: ignore the click unless the humidifier is
        // on, clear the level if it is already the current one, otherwise select it.
        mLowIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the diffuser on or both devices off, level clicks do nothing. No image
                // changes and no code is sent.
                if (!mHumiSelected)
                    return ;

                // Example: with mCurrent at LOW, a second LOW click calls reset(LOW), which shows
                // low_normal, sets mCurrent to NONE and sends 0. A MID click from LOW instead
                // calls setMode(MID), which shows low_normal, mid_selected and hi_normal and sends
                // 2.
                if (mCurrent == CurrentMode.LOW) {
                    reset(CurrentMode.LOW);
                } else {
                    setMode(CurrentMode.LOW);
                }
            }
        });

        // Same toggle as the LOW listener, using MID and code 2.
        mMidIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mHumiSelected)
                    return ;

                if (mCurrent == CurrentMode.MID) {
                    reset(CurrentMode.MID);
                } else {
                    setMode(CurrentMode.MID);
                }
            }
        });

        // Same toggle as the LOW listener, using HIGH and code 3.
        mHighIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mHumiSelected)
                    return ;

                if (mCurrent == CurrentMode.HIGH) {
                    reset(CurrentMode.HIGH);
                } else {
                    setMode(CurrentMode.HIGH);
                }
            }
        });
    }

    /* 선택된 모드에 맞게 강도 버튼의 이미지를 변경하고, 모드 값을 MainActivity를 통해 전송한다. */
    public void setMode(CurrentMode mode) {
        // Every case repaints all three level buttons, so at most one of them shows as selected
        // afterwards. The humidifier and diffuser icons are not touched here, so callers must set
        // those images themselves. The code for the mode is sent before mCurrent is updated.
        switch (mode) {
            case LOW:
                // Picking a level also forces the humidifier flag on and the diffuser flag off,
                // even when setMode is called from outside the listeners.
                mHumiSelected = true;
                mDiffSelected = false;
                mLowIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.low_selected,
                                100,
                                100));
                mMidIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.mid_normal,
                                100,
                                100));
                mHighIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.hi_normal,
                                100,
                                100));
                // LOW is sent as 1, MID as 2 and HIGH as 3 in the matching cases below.
                mActivity.sendMode(1);
                break ;
            case MID:
                mHumiSelected = true;
                mDiffSelected = false;
                mLowIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.low_normal,
                                100,
                                100));
                mMidIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.mid_selected,
                                100,
                                100));
                mHighIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.hi_normal,
                                100,
                                100));
                mActivity.sendMode(2);
                break ;
            case HIGH:
                mHumiSelected = true;
                mDiffSelected = false;
                mLowIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.low_normal,
                                100,
                                100));
                mMidIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.mid_normal,
                                100,
                                100));
                mHighIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.hi_selected,
                                100,
                                100));
                mActivity.sendMode(3);
                break ;
            // NONE clears only the diffuser flag and keeps mHumiSelected as it was. For that
            // reason the humidifier listener can use it both when turning off (after clearing the
            // flag itself) and when turning on.
            case NONE:
                mDiffSelected = false;
                mLowIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.low_normal,
                                100,
                                100));
                mMidIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.mid_normal,
                                100,
                                100));
                mHighIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.hi_normal,
                                100,
                                100));
                // 0 is sent for every case in which no level is active: humidifier off, humidifier
                // on with no level, and diffuser turned off.
                mActivity.sendMode(0);
                break ;
            // The diffuser case also clears all level images, because the diffuser runs without an
            // intensity level.
            case DIFFUSER:
                mHumiSelected = false;
                mDiffSelected = true;
                mLowIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.low_normal,
                                100,
                                100));
                mMidIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.mid_normal,
                                100,
                                100));
                mHighIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.hi_normal,
                                100,
                                100));
                mActivity.sendMode(4);
                break ;
            default:
                break ;
        }
        // Stored last, so during the switch mCurrent still holds the previous mode.
        mCurrent = mode;
    }

    /* 선택이 해제된 강도 버튼의 이미지를 원래대로 돌리고, 모드를 NONE으로 전송한다. */
    public void reset(CurrentMode mode) {
        // Only the button for the given mode goes back to normal. This relies on setMode having
        // left the other two level buttons normal already. The humidifier flag is not changed, so
        // the humidifier stays on with no level.
        switch (mode) {
            case LOW:
                mLowIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.low_normal,
                                100,
                                100));
                break ;
            case MID:
                mMidIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.mid_normal,
                                100,
                                100));
                break ;
            case HIGH:
                mHighIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.hi_normal,
                                100,
                                100));
                break ;
            // For NONE or DIFFUSER no image changes, but the steps below still set mCurrent to
            // NONE and send code 0.
            default:
                break ;
        }

        // reset always ends in NONE and code 0, whatever mode is passed in.
        mCurrent = CurrentMode.NONE;
        mActivity.sendMode(0);
    }

    /* 주어진 모드에 맞게 각 버튼의 표시정보와 선택 상태를 그려내는 메소드이다. 모드 값은 전송하지 않는다. */
    public void drawMode(CurrentMode mode) {
        // Repaints all five buttons and sets both flags to match the mode. It calls neither
        // sendMode nor resetTimer, so it can redraw the screen for a mode that is already in
        // effect without sending a command.
        switch(mode) {
            // For each level case the humidifier icon is shown as selected and the diffuser as
            // normal, with only the matching level button selected.
            case LOW:
                mHumiSelected = true;
                mDiffSelected = false;
                mHumidifierIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.humidifier_selected,
                                100,
                                100));
                mDiffuserIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.diffuser_normal,
                                100,
                                100));
                mLowIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.low_selected,
                                100,
                                100));
                mMidIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.mid_normal,
                                100,
                                100));
                mHighIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.hi_normal,
                                100,
                                100));
                break ;
            case MID:
                mHumiSelected = true;
                mDiffSelected = false;
                mHumidifierIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.humidifier_selected,
                                100,
                                100));
                mDiffuserIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.diffuser_normal,
                                100,
                                100));
                mLowIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.low_normal,
                                100,
                                100));
                mMidIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.mid_selected,
                                100,
                                100));
                mHighIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.hi_normal,
                                100,
                                100));
                break ;
            case HIGH:
                mHumiSelected = true;
                mDiffSelected = false;
                mHumidifierIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.humidifier_selected,
                                100,
                                100));
                mDiffuserIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.diffuser_normal,
                                100,
                                100));
                mLowIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.low_normal,
                                100,
                                100));
                mMidIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.mid_normal,
                                100,
                                100));
                mHighIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.hi_selected,
                                100,
                                100));
                break ;
            // Unlike setMode(NONE), this also clears mHumiSelected. After it, the level buttons
            // ignore clicks until the humidifier is turned on again.
            case NONE:
                mHumiSelected = false;
                mDiffSelected = false;
                mHumidifierIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.humidifier_normal,
                                100,
                                100));
                mDiffuserIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.diffuser_normal,
                                100,
                                100));
                mLowIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.low_normal,
                                100,
                                100));
                mMidIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.mid_normal,
                                100,
                                100));
                mHighIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.hi_normal,
                                100,
                                100));
                break ;
            // The diffuser is shown as selected, and the humidifier icon and all three levels as
            // normal.
            case DIFFUSER:
                mHumiSelected = false;
                mDiffSelected = true;
                mHumidifierIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.humidifier_normal,
                                100,
                                100));
                mDiffuserIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.diffuser_selected,
                                100,
                                100));
                mLowIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.low_normal,
                                100,
                                100));
                mMidIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.mid_normal,
                                100,
                                100));
                mHighIndicator.setImageBitmap(
                        BitmapUtil.decodeSampledBitmapFromResource(
                                mActivity.getResources(),
                                R.drawable.hi_normal,
                                100,
                                100));
                break ;
            default:
                break ;
        }
        // mCurrent follows the drawn mode, so a later click on that level clears it instead of
        // selecting it again.
        mCurrent = mode;
    }
}
