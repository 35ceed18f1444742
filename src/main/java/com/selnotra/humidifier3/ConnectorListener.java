/*
 * Callbacks that a connector uses to report connection state changes and incoming messages.
 */
package com.selnotra.humidifier3;

public interface ConnectorListener {
	public void onConnected();
	public void onConnectError();
	public void onDisconnected();
	public void onConnectorNewMessage(String message);
}
