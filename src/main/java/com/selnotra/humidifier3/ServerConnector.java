/*
 * Keeps one TCP connection to a configured server and moves text messages both ways. A
 * HandlerThread runs a Handler that writes outgoing messages and hands incoming ones to the
 * listener. A Timer thread calls periodJob every 100 ms; each run applies any pending close,
 * disconnect, reconnect or listener change, then drains lines from the socket. Callers start the
 * thread with setLoopStarted, set the address, then call connect. connect and the put methods only
 * post Messages. Incoming text is framed by blank lines, and outgoing text gets a running sequence
 * prefix.
 */
package com.selnotra.humidifier3;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ServerConnector extends HandlerThread {
    /**
     * Message.what codes that the Handler built in onLooperPrepared dispatches on.
     */
    private static final int MESSAGE_TO_SERVER = 0;
    private static final int MESSAGE_FROM_SERVER = 1;
    private static final int CONTROL_MESSAGE_TO_SERVER = 2;
    private static final int CONTROL_MESSAGE_CONNECT = 3;
    private static final int LISTENER_CHANGE = 3;

    private Handler mRequestHandler;
    private Timer mTimer;
    private TimerTask mTimerTask;

    static public ServerConnector mServerConnector = null;

    /**
     * Creates the shared instance on first call with thread name "Connector", but does not start
     * its thread.
     */
    public static ServerConnector getInstance() {
        if (mServerConnector == null) {
            mServerConnector = new ServerConnector("Connector");
        }
        return mServerConnector;
    }

    private Socket mSocket = null;
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    private String mServerAddr = "";
    private int mPort = 0;

    /**
     * Set by disconnect, by a failed connect or by a failed read; the next periodJob tick closes
     * the socket and clears the flag.
     */
    private boolean forceDisconnect = false;

    // interface for communication
    private BufferedReader mBuffReader;
    private BufferedWriter mBuffWriter;

    private ConnectorListener mListener = null;

    /**
     * Starts the thread only once; getLooper blocks until the thread's Looper exists.
     * mRequestHandler is assigned only in onLooperPrepared, so connect and the put methods need
     * the thread started first.
     */
    public void setLoopStarted() {
        if (mLoopStarted == false) {
            mLoopStarted = true;
            start();
            getLooper();
        }
    }

    private int commandSeq = 0;

    /**
     * Returns the current listener and queues the new one. periodJob swaps it in under the same
     * lock on its next tick, between reads rather than during one.
     */
    public synchronized ConnectorListener reserveServerConnectorListener(ConnectorListener listener) {
        mListenerToChange = listener;
        return mListener;
    }

    public void setServerConnectorListener(ConnectorListener listener) {
        mListener = listener;
    }

    public void setServerAddress(String addr, int port) {
        mServerAddr = addr;
        mPort = port;
    }

    /**
     * Only checks that a socket object is held; it stays held until periodJob handles a close,
     * disconnect or failure.
     */
    public boolean isConnected() {
        return mSocket != null;
    }

    public void disconnect() {
        forceDisconnect = true;
    }

    private ByteArrayOutputStream mOutStream;

    private ConnectorListener mListenerToChange = null;
    /**
     * Lines of the message still being received, joined when a blank line arrives.
     */
    List<String> bufferList = new ArrayList<String>();

    private boolean mForceReConnect = false;
    private boolean mLoopStarted = false;
    private boolean mClose = false;

    /**
     * The order of steps matters: a pending close first, then the listener swap, then a forced
     * disconnect, then a reconnect, so a connection opened in this tick is read from at once.
     */
    public void periodJob() {

        if (mClose) {
            try {
                if (mSocket != null) {
                    mSocket.close();
                    mSocket = null;
                }
                if (mBuffReader != null) {
                    mBuffReader.close();
                    mBuffReader = null;
                }
                if (mBuffWriter != null) {
                    mBuffWriter.close();
                    mBuffWriter = null;
                }
            } catch (IOException e) {
            }
            mClose = false;
        }

        synchronized (this) {
            if (mListenerToChange != null) {
                mListener = mListenerToChange;
                mListenerToChange = null;
            }
        }

        if (forceDisconnect) {
            if (mSocket != null) {
                try {
                    mSocket.close();
                    if (mBuffReader != null) {
                        mBuffReader.close();
                        mBuffReader = null;
                    }
                    if (mBuffWriter != null) {
                        mBuffWriter.close();
                        mBuffWriter = null;
                    }
                } catch (IOException e) {
                }

                mSocket = null;
            }
            forceDisconnect = false;
        }
        if (mForceReConnect) {
            if (mSocket != null) {
                try {
                    mSocket.close();
                    mSocket = null;
                    mBuffWriter.close();
                    mBuffReader.close();
                    mBuffReader = null;
                    mBuffWriter = null;
                } catch (Exception e) {

                }
            }
            initSocket();
            mForceReConnect = false;
        }
        // A failed reconnect leaves forceDisconnect set, so this tick stops here.
        if (mSocket == null || forceDisconnect)
            return;
        try {
            // With a 100 ms read timeout, readLine throws SocketTimeoutException when no data is
            // waiting, which ends this tick's read loop without dropping the connection.
            mSocket.setSoTimeout(100);

            // read lines until the timeout; an empty line ends a message
            while(true) {
                String message = mBuffReader.readLine();
                if (message == null) {
                    // connection closed by the server
                    if (mListener != null)
                        mListener.onDisconnected();
                    forceDisconnect = true;
                    return;
                }
                // Lines are joined without their line breaks: "ab", "cd", "" yields the message
                // "abcd".
                if (message != null && message.equals(""))    {
                    String messageResult = "";
                    for (String item: bufferList)    {
                        messageResult = messageResult + item;
                    }
                    putMessageFromServer(messageResult);
                    bufferList.clear();
                } else {
                    bufferList.add(message);
                    // A message longer than 16 lines is dropped: the 17th line empties the buffer,
                    // and later lines start a fresh message.
                    if (bufferList.size() > 16) {
                        bufferList.clear();
                    }
                }
            }

        } catch (IOException e) {
            String msg = e.toString();
            // Timeouts are told apart by the exception's text, which for SocketTimeoutException
            // contains its class name.
            if (msg.contains("SocketTimeout") == false) {
                // a reset or any other failure ends the connection alike
                if (mListener != null)
                    mListener.onDisconnected();
                forceDisconnect = true;
            }
        }
    }

    /**
     * Clears forceDisconnect first so that a pending disconnect does not close the new connection.
     * Connects with a 5 s timeout and stores the socket only after connect succeeds, so on failure
     * mSocket is left as it was and forceDisconnect is set.
     */
    public void initSocket() {
        forceDisconnect = false;

        try {
            InetSocketAddress socketAddress = new InetSocketAddress(mServerAddr, mPort);
            Socket socket = new Socket();
            socket.connect(socketAddress, 5000);
            mSocket = socket;
            mOutputStream = mSocket.getOutputStream();
            mBuffWriter = new BufferedWriter(new OutputStreamWriter(mOutputStream));

            mInputStream = mSocket.getInputStream();
            mBuffReader = new BufferedReader(new InputStreamReader(mInputStream));

            if (mListener != null) {
                mListener.onConnected();
            }
        } catch (IOException e) {
            Log.i("initSocket", e.getMessage());
            if (mListener != null) {
                mListener.onConnectError();
            }
            forceDisconnect = true;
        }
        catch (IllegalArgumentException e) {
            if (mListener != null) {
                mListener.onConnectError();
            }
            forceDisconnect = true;
        }
        catch (Exception e) {
            if (mListener != null) {
                mListener.onConnectError();
            }
            forceDisconnect = true;
        }
    }

    public ServerConnector(String name) {
        super(name);
    }

    protected void onLooperPrepared() {
        // The Handler is created on this thread, so its cases run on the HandlerThread: writes,
        // delivery of received messages, and a first connect.
        mRequestHandler = new Handler() {
            public void handleMessage(Message msg) {

                if (msg.what == MESSAGE_TO_SERVER) {
                    String message = (String)msg.obj;
                    sendMessageToServer(message);
                } else if (msg.what == MESSAGE_FROM_SERVER) {
                    String message = (String)msg.obj;
                    if (mListener != null) {
                        mListener.onConnectorNewMessage(message);
                    }
                } else if (msg.what == CONTROL_MESSAGE_TO_SERVER) {
                    // The message text is ignored; periodJob performs the reconnect on its next
                    // tick.
                    mForceReConnect = true; // re connect
                } else if (msg.what == CONTROL_MESSAGE_CONNECT) {
                    // With no socket yet, connect right away on this thread; otherwise leave the
                    // reconnect to periodJob.
                    if (mSocket == null) {
                        initSocket();
                    } else {
                        mForceReConnect = true;
                    }
                }
            }
        };
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                periodJob();
            }
        };
        mTimer = new Timer();
        // First run after 1 s, then each run 100 ms after the previous one.
        mTimer.schedule(mTimerTask, 1000, 100);
    }


    public void connect() {
        Message msg = mRequestHandler.obtainMessage(CONTROL_MESSAGE_CONNECT, "connect");
        msg.sendToTarget();
    }

    public void putMessageToServer(final String message) {

        if (mSocket == null)
            return;

        // With commandSeq at 0, "ON" is sent as "0-ON" and the next call uses 1. Messages are
        // dropped while no socket is held, and then the counter does not advance.
        String messageWithSeq = String.valueOf(commandSeq) + "-" + message;


        Message msg = mRequestHandler.obtainMessage(MESSAGE_TO_SERVER, messageWithSeq);
        msg.sendToTarget();

        commandSeq++;
    }

    public void putControlMessageToServer(final String message) {
        Message msg = mRequestHandler.obtainMessage(CONTROL_MESSAGE_TO_SERVER, message);
        msg.sendToTarget();
    }

    /**
     * Posts a received message to the HandlerThread, so the listener is called there rather than
     * on the timer thread.
     */
    public void putMessageFromServer(final String message) {
        if (mSocket == null)
            return;
            Message msg = mRequestHandler.obtainMessage(MESSAGE_FROM_SERVER, message);
            msg.sendToTarget();

    }
    private void sendMessageToServer(String message) {

        if (mSocket == null)
            return;

        // Characters outside US-ASCII become '?' bytes. Each byte is widened back to a char, and
        // the text is written as-is with no terminator added, then flushed.
        byte[] data = message.getBytes(StandardCharsets.US_ASCII);

        char[] chars = new char[data.length];

        for(int i = 0; i < data.length; i++){
            chars[i] = (char) data[i];
        }
        try {
            mBuffWriter.write(chars, 0, chars.length);
            mBuffWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only sets a flag; periodJob closes the socket, reader and writer on its next tick.
     */
    public void close() {
        mClose = true;
    }

    public void myDestroy() {
    }



    public interface ServerConnectorListener {
        void onConnected();
        void onConnectorNewMessage(String newMessage);
        void onConnectError();
        void onDisconnected();
    }
}
