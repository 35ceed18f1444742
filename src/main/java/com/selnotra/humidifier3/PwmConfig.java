package com.selnotra.humidifier3;

import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.widget.NumberPicker;

/**
 * This screen sets two PWM channels. Every picker change sends one line, "PWMA: freq,duty" or
 * "PWMB: freq,duty", ending in CRLF.
 */
public class PwmConfig extends AppCompatActivity {

    // 4개의 넘버피커 뷰에 대한 객체 선언
    NumberPicker mPwmAFreq = null;
    NumberPicker mPwmBFreq = null;
    NumberPicker mPwmADuty = null;
    NumberPicker mPwmBDuty = null;
    // 명령어를 전송하기 위한 ServerConnector 객체의 라퍼런스 선언
    ServerConnector mConnector = null;
    // 현재 선택된 주파수, Duty 값을 명령어 생성에 사용하기 위한 스트링 라퍼런스 선언
    String mPwmAFreqString = null;
    String mPwmBFreqString = null;
    String mPwmADutyString = null;
    String mPwmBDutyString = null;
    // 설정 변경 이전 리스너를 보관
    ConnectorListener mPrevListener = null;
    ConnectorListener mListener = null;

    MainActivity mMainActivity;
    // 서버와 연결 및 관리를 위한 NetworkManager 객체이다.
    NetworkManager mNetworkManager = null;

    // PWM A 의 주파수를 표시하기 위한 문자열 배열
    String[] FreqA = new String[90];
    // PWM B 의 주파수를 표시하기 위한 문자열 배열
    String[] FreqB = new String[20];
    // PWM A,B의 Duty Cycle를 표시하기 위한 문자열 배열
    String[] Duty = new String[9];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pwm_control);

        // 서버 연결 이벤트를 받기 위한 리스너 객체를 생성함.
        mListener = new MyListener();

        // ServerConnector 싱글톤 객체를 가져오고, 새 리스너를 등록하면서 이전 리스너 객체를 보관한다.
        ServerConnector connector = ServerConnector.getInstance();
        // The previous listener is kept so that onDestroy can hand it back to the connector.
        mPrevListener = connector.reserveServerConnectorListener(mListener);
        mConnector = connector;

        /* 화면에 구현되어있는 각각의 넘버피커 뷰에 대한 참조 변수를 생성함*/
        mPwmAFreq = findViewById(R.id.FreqA);
        mPwmBFreq = findViewById(R.id.FreqB);
        mPwmADuty = findViewById(R.id.DutyA);
        mPwmBDuty = findViewById(R.id.DutyB);

        /* FreqA를 위한 표시 문자열 배열 설정 */
        /* FreqB를 위한 표시 문자열 배열 설정 */
        int val = 100;
        // FreqA holds 100 to 990 in steps of 10. It has 90 entries, so index 89 gives 100 + 89*10
        // = 990.
        for (int i = 0; i < FreqA.length; i++){
            FreqA[i] = Integer.toString(val);
            val += 10;
        }
        val = 100;
        // FreqB holds 100 to 119 in steps of 1, which is 20 entries.
        for (int i = 0; i < FreqB.length; i++) {
            FreqB[i] = Integer.toString(val);
            val += 1;
        }

        /* 넘버 피커에 FrequencyA, B 표시 데이터 설정 */
        mPwmAFreq.setDisplayedValues(FreqA);
        mPwmBFreq.setDisplayedValues(FreqB);
        mPwmAFreq.setMinValue(0);
        // Each max must stay at its array length minus one. Then every picker index maps to a
        // shown string, and FreqA[newVal] stays in bounds.
        mPwmAFreq.setMaxValue(89);
        mPwmBFreq.setMinValue(0);
        mPwmBFreq.setMaxValue(19);
        mPwmAFreq.setWrapSelectorWheel(true);
        mPwmBFreq.setWrapSelectorWheel(true);

        /* 초기 전송정보를 유지하기 위해 표시정보로부터 명령어용 문자열 배열 초기화 -> PWM A 주파수정보 */
        mPwmAFreqString = FreqA[0];
        /* 초기 전송정보를 유지하기 위해 표시정보로부부터 명령어용 문자열 배열 초기화 -> PWM B 주파수정보*/
        mPwmBFreqString = FreqB[0];

        // Duty Cycle을 위한 표시 문자열 배열 설정 (50~90)
        val = 50;
        // Duty holds 50 to 90 in steps of 5. Index 8 gives 50 + 8*5 = 90.
        for (int i = 0; i < Duty.length; i++){
            Duty[i] = Integer.toString(val);
            val += 5;
        }

        /* PWM A 의 Duty Cycle를 위한 넘버피커를 초기화한다. (50~90) */
        mPwmADuty.setDisplayedValues(Duty);
        mPwmADuty.setMinValue(0);
        mPwmADuty.setMaxValue(8);
        // The strings start at index 0 to match the pickers' starting position. The first message
        // for a channel therefore carries the other value's default.
        mPwmADutyString = Duty[0];
        /* PWM B 의 Duty Cycle를 위한 넘버피커를 초기화한다. (50~90) */
        mPwmBDuty.setDisplayedValues(Duty);
        mPwmBDuty.setMinValue(0);
        mPwmBDuty.setMaxValue(8);
        mPwmBDutyString = Duty[0];

        mPwmAFreq.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Log.i("FreqA", "Selected " + FreqA[newVal]);
                mPwmAFreqString = FreqA[newVal];
                // Every message carries both the frequency and the duty of its channel, so
                // changing one value resends the last value of the other.
                String msg =  "PWMA: " + mPwmAFreqString + "," + mPwmADutyString + "\r\n";
                mConnector.putMessageToServer(msg);
            }
        });

        mPwmBFreq.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal , int newVal) {
                Log.i("FreqA" , "Selected " + FreqB[newVal]);
                mPwmBFreqString = FreqB[newVal];
                String msg = "PWMB: " + mPwmBFreqString + "," + mPwmBDutyString + "\r\n";
                mConnector.putMessageToServer(msg);
            }
        });

        mPwmADuty.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Log.i("DutyA", "Selected " + Duty[newVal]);
                mPwmADutyString = Duty[newVal];
                String msg = "PWMA: " + mPwmAFreqString + "," + mPwmADutyString + "\r\n";
                mConnector.putMessageToServer(msg);
            }
        });

        mPwmBDuty.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Log.i("DutyB", "Selected " + Duty[newVal]);
                mPwmBDutyString = Duty[newVal];
                String msg = "PWMB: " + mPwmBFreqString + "," + mPwmBDutyString + "\r\n";
                mConnector.putMessageToServer(msg);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // When the stored previous listener is null, nothing is handed back to the connector.
        if (mPrevListener != null) {
            ServerConnector connector = ServerConnector.getInstance();
            connector.reserveServerConnectorListener(mPrevListener);
        }
    }

    // 서버 연결 이벤트를 받는 리스너 클래스, 아무 처리도 하지 않음
    class MyListener implements ConnectorListener {
        /**
         * This screen reacts to no connector events. The listener exists only so the previous one
         * can be swapped out and later restored.
         */
        @Override
        public void onConnected() {

        }

        @Override
        public void onConnectError() {

        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onConnectorNewMessage(String message) {

        }
    }
}
