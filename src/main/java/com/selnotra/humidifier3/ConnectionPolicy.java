/*
 * Drives the connection prompts: it asks the user to choose Bluetooth or WiFi and sends the choice
 * to an attached Handler, shows "connecting" progress dialogs, and sends result text to the same
 * Handler for display. attachActivity and attachHandler must be called before any dialog or
 * message method. Each progress dialog is stored under a rising index. It is closed either by
 * closeTryDialog or by a delayed task 8 seconds later. Whichever removes it from the map first
 * dismisses it, and the other finds nothing.
 */
package com.selnotra.humidifier3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

import java.util.HashMap;

public class ConnectionPolicy {

	// 每次Try连接的时候得到一个ProgressDialog之后，会以一个Index存入HashMap，
	// 在该ProgressDialog关闭时，根据Index删除。
	
	public static final int BLUETOOTH_CONNECTION = 1;
	public static final int WIFI_CONNECTION = 2;
	
	private ProgressDialog mDialog = null;
	private Activity mActivity = null;
	private Handler mTargetHandler = null;
	/**
	 * Guards the dialog map, the index counter and reads of mCurrentTryDialog.
	 */
	private final Object lock = new Object();
	
	// HashMap索引
	private int mIndex = 1;
	
	/**
	 * Keys start at 1, so 0 can mean "no dialog" in mCurrentTryDialog.
	 */
	private HashMap<Integer,ProgressDialog> mDialogMap = new HashMap<Integer,ProgressDialog> ();
	
	private int mInitTryDialog = 1;
	private int mCurrentDialog = 0;
	/**
	 * Map index of the connecting dialog now showing, or 0 when none is showing.
	 */
	private int mCurrentTryDialog = 0;
	

	// -----------------------内部函数的定义----------------------------------------
	
	private int putDialogToHashMap(ProgressDialog dialog)
	{
		synchronized (lock)
		{
			// Indices are never reused; the first dialog gets 1, the next 2, and so on.
			int index = mIndex;
			mDialogMap.put(mIndex, dialog);
			++ mIndex;
			return index;
		}
	}
	
	private ProgressDialog getDialogFromHashMap(int index)
	{
		synchronized (lock)
		{
			ProgressDialog dialog =	mDialogMap.get(index);
			// Removing on lookup means a second fetch for the same index returns null, which stops
			// the timeout and closeTryDialog from both dismissing one dialog.
			mDialogMap.remove(index);
			return dialog;
		}
		
	}
	
	// 点击选择框Yes或者No链接的Listener，选择Bluetooth或者是WiFi连接方式
	DialogInterface.OnClickListener mInitChoiceListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface di, int which)
		{
			switch (which) {
			case DialogInterface.BUTTON_NEGATIVE:
				// "No" maps to WiFi and "Yes" to Bluetooth; the choice travels as a string object
				// on MESSAGE_INIT_CONNECTION_CHOICE.
				mTargetHandler.obtainMessage(MainActivity.MESSAGE_INIT_CONNECTION_CHOICE,"WIFI").sendToTarget();
				break;
			case DialogInterface.BUTTON_POSITIVE:
				mTargetHandler.obtainMessage(MainActivity.MESSAGE_INIT_CONNECTION_CHOICE,"BLUETOOTH").sendToTarget();
				break;
			}
		}
	};
	
	// ----------------------------------------------------------------------------------------------
	//--------------------------外部调用-----------------------------------------------------------
	
	public void attachActivity(Activity activity)
	{
		this.mActivity = activity;
	}
	
	public void attachHandler(Handler handler)
	{
		this.mTargetHandler = handler;
	}
	
	// initQuestionShow : 让用户选择初始化连接方式，Yes=>Bluetooth, No=>WiFi
	public void initQuestionShow()
	{
		new AlertDialog.Builder(mActivity).setMessage("Connecting AdWooa by ...\nYes: Bluetooth\nNo: WiFi")
		.setPositiveButton("Yes", mInitChoiceListener)
		.setNegativeButton("No", mInitChoiceListener).show();
	}



	
	// 设置ProgressDialog的最迟存活期，8000ms，除非已提前关闭
	public void closedialogReserve(final int dialogIndex,int targetType)
	{
		// new Handler() binds to the calling thread's Looper, so this must be called on a Looper
		// thread such as the UI thread; the task runs there after 8000 ms.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			private int mDialogIndex = dialogIndex;
			private int mType = 0;
			// Returns the runnable itself so the type can be set inline as it is posted.
			public Runnable setType(int type)
			{
				this.mType = type;
				return this;
			}
			
			@Override
			public void run() {
				// 若该对话框仍未关闭则关闭
				ProgressDialog dialog = getDialogFromHashMap(mDialogIndex);
				if(dialog != null)
				{
					// Clears the current marker only if the timed-out dialog is still the current
					// one; a newer try dialog keeps its index.
					if(mDialogIndex == mCurrentTryDialog)
					{
						mCurrentTryDialog = 0;
					}
					dialog.dismiss();
				}
			}
			
		}.setType(targetType), 8000);
	}
	
	// Init时显示Bluetooth连接中的对话框
	public void showInitBluetoothTryDialog()
	{
		ProgressDialog dialog = new ProgressDialog(mActivity);
		dialog.setMessage("Connecting AdWooa by Bluetooth...");
		int index = putDialogToHashMap(dialog);
		dialog.show();
		mCurrentDialog = index;
		// The new dialog replaces any earlier one as current, though an earlier dialog still
		// closes on its own timeout.
		mCurrentTryDialog = mCurrentDialog;
		closedialogReserve(index,BLUETOOTH_CONNECTION);
	}
	
	public void showInitWiFiTryDialog()
	{
		ProgressDialog dialog = new ProgressDialog(mActivity);
		dialog.setMessage("Connecting AdWooa by WiFi...");
		int index = putDialogToHashMap(dialog);
		dialog.show();
		mCurrentDialog = index;
		mCurrentTryDialog = mCurrentDialog;
		closedialogReserve(index,WIFI_CONNECTION);
	}
	
	public void closeTryDialog()
	{
		ProgressDialog dialog;
		synchronized (lock)
		{
			// The lock is re-entrant, so getDialogFromHashMap can take it again here; the dismiss
			// happens after the lock is released.
			dialog = getDialogFromHashMap(mCurrentTryDialog);
			if(dialog != null)
			{
				mCurrentTryDialog = 0;
			}
		}
		if(dialog != null) dialog.dismiss();
	}
	
	public boolean isTryDialogShowing()
	{
		synchronized(lock) {
			if(mCurrentTryDialog != 0) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	private void sendDialogMessage(String msg)
	{
		// Requires attachHandler; the receiving side of MESSAGE_SHOW_DIALOG_STRING shows the text.
		mTargetHandler.obtainMessage(MainActivity.MESSAGE_SHOW_DIALOG_STRING, msg).sendToTarget();
	}
	
	
	
	public void showInitBluetoothFailDialog()
	{
		sendDialogMessage("Bluetooth Connecting Failed...");
	}
	
	public void showInitBluetoothSuccessDialog()
	{
		sendDialogMessage("AdWooa Bluetooth Connecting succeed");
	}
	
	public void showInitWiFiFailDialog()
	{
		sendDialogMessage("AdWooa WiFi Connecting Failed");	
	}
	
	public void showInitWiFiSuccessDialog()
	{
		sendDialogMessage("AdWooa WiFi Connecting Succeed");
	}
	
	public void showDuringBluetoothFailDialog()
	{
		sendDialogMessage("AdWooa Bluetooth Connectiong Failed, Try Again");
	}
	
	public void showDuringWiFiFailDialog()
	{
		sendDialogMessage("AdWooa WiFi Connecting Failed. Try Again");
	}
	
}
