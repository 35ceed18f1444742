/*
 * A splash screen that shows a scaled-down background image and a progress bar, which a timer
 * fills before the screen hands off to MainActivity. The timer starts in onResume and is cancelled
 * in onPause. The bar keeps its progress, so filling carries on after a pause.
 */
package com.selnotra.humidifier3;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends AppCompatActivity {
	
	private ProgressBar mProgressBar = null;
	private ImageView mView = null;
	private Timer mTimer = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		
		mProgressBar=findViewById(R.id.progress);
		if(mProgressBar == null) Toast.makeText(getApplicationContext(), "msg msg", Toast.LENGTH_SHORT).show();
		
		mView = findViewById(R.id.loading_view);
		// Decodes the drawable sampled toward 500 by 400 to limit the memory the bitmap uses.
		mView.setImageBitmap(BitmapUtil.decodeSampledBitmapFromResource(getResources(),R.drawable.bg,500, 400));
		
	}
	
	@Override
	protected void onResume()
	{	
		// 执行progressbar的事件
		
		mTimer = new Timer();
		mTimer.schedule(new TimerTask(){
		
		// 执行的run事件，更新进度条
		public void run(){
			if(mProgressBar == null)
			{
				// 若发生了未预计的错误
				Toast.makeText(getApplicationContext(), "Error why ?", Toast.LENGTH_SHORT).show();
				this.cancel();
			}
			else {
			
				// The first tick comes at 500 ms and then one every 200 ms, each adding 10. The
				// tenth increment lands at 2300 ms, so the launch happens on the tick at 2500 ms.
				if(mProgressBar.getProgress() >= 100) {
					// 若进度已满，开始加载主界面模块
					Intent intent = new Intent(LoadingActivity.this,MainActivity.class);
					LoadingActivity.this.startActivity(intent);
					LoadingActivity.this.finish();
					// Cancelling stops any further ticks after the launch.
					this.cancel();
				}
				else {
					mProgressBar.incrementProgressBy(10);
				}
			}
			
		}
		
		// 下面两个参数，第一个为延迟多久时间启动定时任务，第二个参数为定时任务重复启动的频率
		},500,200);
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		// 离开界面时停止定时器，回来时onResume重新开始
		mTimer.cancel();
		super.onPause();
	}
}
