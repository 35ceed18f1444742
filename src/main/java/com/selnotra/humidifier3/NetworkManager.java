/*
 * Routes connect, send, disconnect and close calls to either a Bluetooth connector or a TCP server
 * connector, chosen by useBt. It also acts as those connectors' listener: it tracks the connecting
 * and connected flags and passes each event on to one outer ConnectorListener. Expected setup is
 * setUseBt, then init for Bluetooth or preAttachTcpConnector for WiFi, then setListener, then
 * connect. connect and reconnect do nothing while an attempt is in progress. In WiFi mode,
 * sendMessage blocks its caller for up to about 2 seconds while it waits for a reply that
 * onConnectorNewMessage signals.
 */
package com.selnotra.humidifier3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;

public class NetworkManager implements ConnectorListener {

	BluetoothConnector mBtConnector;
	ServerConnector mWiFiConnector;
	ProgressDialog mConnectingDialog = null;
	
	/**
	 * Read on every call and callback, so changing it while connected redirects later calls to the
	 * other connector.
	 */
	private boolean useBt = true;
	private boolean isConnecting = false;
	private boolean isBtConnected = false;
	private boolean isWiFiConnected = false;
	private boolean isReconnecting = false;
	
	// 用于信息控制的成员值
	private volatile int replyDone = 0;
	/**
	 * Set to 1 while a WiFi command waits for its reply. Both flags are volatile because the
	 * sending thread polls replyDone while the connector's thread sets it.
	 */
	private volatile int wifiCommandSent = 0;
	
	private Activity mActivity = null;
	private ConnectorListener mListener = null;
	private final Object lock = new Object();
	
	/**
	 * Holds the latest message; here it is only logged when a reply arrives.
	 */
	private String lastReply = null;

	public void setListener(ConnectorListener listener)
	{
		this.mListener = listener;
	}
	
	public void setNowConnecting() {
		synchronized (lock) {
			isConnecting = true;
		}
	}
	
	public void setNotNowConnecting() {
		synchronized (lock) {
			isConnecting = false;
		}		
	}
	
	public void preAttachTcpConnector() {
		// Uses the shared connector instance and registers this object to receive its callbacks.
		mWiFiConnector = ServerConnector.getInstance();
		mWiFiConnector.setLoopStarted();
		mWiFiConnector.setServerConnectorListener(this);
	}
	
	// 监听由Connector传递过来的回复消息message
	@Override
	public void onConnectorNewMessage(String message) {
		if(mListener != null) {
			mListener.onConnectorNewMessage(message);
		}
		
		// Only the first message after a pending command counts as its reply; every message is
		// still forwarded and stored.
		if(this.replyDone == 0 && this.wifiCommandSent == 1) {
			this.replyDone = 1;
		}
		
		this.lastReply = message;
	}
	
	// 回调：连接成功
	@Override
	public void onConnected() {
		synchronized (lock) {
			this.isConnecting = false;
			// The flag that is set depends on useBt at callback time.
			if(this.useBt) {
				this.isBtConnected = true;
			} else {
				this.isWiFiConnected = true;
			}
		}
		
		if(mListener != null) {
			mListener.onConnected();
		}
		
		// Bluetooth模式下进行读取初始化
		if(this.useBt)	mBtConnector.readInit();
	}
	
	@Override
	public synchronized  void onConnectError() {
		
		// Errors outside an attempt are ignored, so only the first error of an attempt reaches the
		// listener.
		if(!this.isConnecting) return;
		
		if(mListener != null) {
			mListener.onConnectError();
		}
		if(this.useBt) {
			this.isBtConnected = false;
		} else {
			this.isWiFiConnected = false;
		}
		
		this.setNotNowConnecting();
	}
	
	@Override
	public void onDisconnected() {
		if(this.useBt) {
			this.isBtConnected = false;
			// A drop before the attempt finishes is reported as a connect error, which also clears
			// isConnecting; otherwise the listener receives onDisconnected.
			if(mListener != null || this.isConnecting)	{
				if(this.isConnecting) {
					// -- 连接操作完成前断开连接了
					this.onConnectError();
				} else {
					// -- 回调Listener，断开连接
					mListener.onDisconnected();
				}
			}
		} else {
			this.isWiFiConnected = false;
			if(mListener != null) 	mListener.onDisconnected();
		}		
	}
	
	public void setUseBt(boolean value)
	{
		this.useBt = value;
	}
	
	public void init(Activity activity) {
		
		this.mActivity = activity;
		
		// 只有Bluetooth模式才需要init蓝牙设备
		if(this.useBt) {
			// Closes any earlier connector before replacing it, so init can be called again with a
			// new Activity.
			if(this.mBtConnector != null) {
				mBtConnector.close();
				mBtConnector = null;
			}
			this.mBtConnector = new BluetoothConnector();
			this.mBtConnector.init(activity);
			this.mBtConnector.attachListener(this);
		}
	}
	
	private void reconnectBt(String hardwareAddress) {
		setNowConnecting();
		// Drops an existing link before connecting again.
		if(this.isBtConnected) {
			// 断开连接BLE
			this.mBtConnector.close();
		}
		this.mBtConnector.connect(hardwareAddress);
	}
	
	private void reconnectWiFi(String ip, int port) {
		setNowConnecting();
		
		this.mWiFiConnector.setServerAddress(ip, port);
		// For WiFi, a reconnect is a control message to the server connector after it is given the
		// new address.
		mWiFiConnector.putControlMessageToServer("reconnect");
	}
	
	private void sendMessageToBt(String message) {
		if(!this.isBtConnected)	return;
	
		this.mBtConnector.sendMessage(message);
	}
	
	private void sendMessageToWiFi(String message) {
		if(!this.isWiFiConnected)	return;
		// -------- 两个command不能连着发送 --------
		if(wifiCommandSent == 1)	return;
		this.replyDone = 0;
		this.wifiCommandSent = 1;
		
		// command要发送了
		this.mWiFiConnector.putMessageToServer(message);
		
		// 阻塞等待回复，最多等待2秒
		for(int wait = 0; wait < 40; wait++) {
			try {
				// 每次等待50ms
				Thread.sleep(50);
				if(replyDone == 1) {
					// controller收到回复
					Log.e("WifiCommand", "Wifi Command reply " + this.lastReply);
					break;
				}
			} catch(InterruptedException e) {
				continue;
			}
		}
		
		// Cleared whether or not a reply came, so the next command can go out.
		this.wifiCommandSent = 0;
		
		return;
	}
	
	private void connectBt(String hardwareAddress) {
		this.mBtConnector.connect(hardwareAddress);
	}
	
	private void connectWiFi(String ip_addr, int port) {
		this.mWiFiConnector.setServerAddress(ip_addr, port);
		this.mWiFiConnector.connect();
	}
	
	private void closeBt() {
		if(this.mBtConnector == null)	return;
		
		this.mBtConnector.close();
	}
	
	private void closeWiFi() {
		if(this.mWiFiConnector == null) 	return;
		
		this.mWiFiConnector.close();
	}
	
	private boolean isConnectedBt() {
		return this.isBtConnected;
	}
	
	private boolean isConnectedWiFi() {
		return this.isWiFiConnected;
	}
	
	private void disconnectBt() {
		if(!this.isBtConnected)	return;
		if(this.mBtConnector == null) return;
		
		this.mBtConnector.disconnect();
	}
	
	public void disconnectWiFi() {
		if(!this.isWiFiConnected) return;
		if(mWiFiConnector == null) return;
		
		this.mWiFiConnector.disconnect();
	}
	
	public void reconnect(String address, int port) {
		
		synchronized (lock) {
			// The check and set are done under one lock, so two concurrent callers cannot both
			// start an attempt.
			if(this.isConnecting)	return;
			else						this.isConnecting = true;
		}
		
		if(this.useBt) {
			this.reconnectBt(address);
		} else {
			// WiFi的情况下，address是ip_address，port是socket连接的端口
			this.reconnectWiFi(address, port);
		}
	}
	
	
	public void connect(String address, int port) {
		
		synchronized (lock) {
			if(this.isConnecting)	return;
			else						this.isConnecting = true;
		}
		
		if(this.useBt) {
			this.connectBt(address);
		} else {
			// WiFi的情况下，address是ip_address，port是socket连接的端口
			this.connectWiFi(address, port);
		}
	}
	

	
	public void sendMessage(String message) {
		if(this.useBt) {
			this.sendMessageToBt(message);
		} else {
			this.sendMessageToWiFi(message);
		}
	}
	
	public void close() {
		if(this.useBt) {
			this.closeBt();
		} else {
			this.closeWiFi();
		}
	}
	
	public void disconnect() {
		if(this.useBt) {
			this.disconnectBt();
		} else {
			this.disconnectWiFi();
		}
	}
	
	public boolean isConnected() {
		if(useBt) {
			return this.isConnectedBt();
		} else {
			return this.isConnectedWiFi();
		}
	}
	
	public boolean isBtMode() {
		return this.useBt;
	}
	
	public void proxyOnActivityResult(int requestCode, int resultCode, Intent data) {
		if(!this.useBt)	return;
		
		// Only the Bluetooth connector needs the Activity's lifecycle results; this requires init
		// to have created it.
		this.mBtConnector.myOnActivityResult(requestCode, resultCode, data);
	}
	
	public void proxyOnResume() {
		if(!this.useBt)	return;
		
		this.mBtConnector.myOnResume();
	}
	
	public void proxyOnRequestPermissionResult(int requestCode, String permissions[], int[] grantResults) {
		if(!this.useBt)	return;
		
		this.mBtConnector.myOnRequestPermissionResult(requestCode, permissions, grantResults);
	}
	
	public boolean isConnecting() {
		synchronized (lock) {
			return this.isConnecting;
		}
	}
}
