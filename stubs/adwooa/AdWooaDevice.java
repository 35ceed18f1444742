// Stand-in for the AdWooa humidifier on WiFi (a device that can't be had here): a TCP server on
// 127.0.0.1 speaking the app's line protocol. Run: java stubs/adwooa/AdWooaDevice.java [port]
package adwooa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AdWooaDevice implements Runnable {

    private final ServerSocket mServer;
    private volatile Socket mClient = null;
    private final BlockingQueue<String> mCommands = new LinkedBlockingQueue<String>();

    // the device's state (MODE: 0..4) and power (1: on), reported to each client as it connects
    private volatile int mState = 0;
    private volatile int mPower = 0;
    // false: the device takes commands but answers nothing, not even its status
    private volatile boolean mAnswering = true;

    public AdWooaDevice(int port) throws IOException {
        mServer = new ServerSocket();
        mServer.setReuseAddress(true);
        mServer.bind(new InetSocketAddress("127.0.0.1", port));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5050;
        AdWooaDevice device = new AdWooaDevice(port);
        System.out.println("AdWooa stand-in listening on 127.0.0.1:" + port);
        device.run();
    }

    public void start() {
        Thread thread = new Thread(this, "AdWooaDevice");
        thread.setDaemon(true);
        thread.start();
    }

    // Serves one client at a time until the server is closed
    @Override
    public void run() {
        while (!mServer.isClosed()) {
            try (Socket client = mServer.accept()) {
                mClient = client;
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.US_ASCII);
                send(out, "DEVICE: " + mState + "," + mPower);
                String line;
                while ((line = in.readLine()) != null) {
                    // "<seq>-<COMMAND>: <args>"
                    int dash = line.indexOf('-');
                    if (dash < 0) {
                        continue;
                    }
                    System.out.println(line);
                    mCommands.add(line);
                    String command = line.substring(dash + 1);
                    if (command.startsWith("ON:")) {
                        mPower = 1;
                    } else if (command.startsWith("OFF:")) {
                        mPower = 0;
                    } else if (command.startsWith("MODE:")) {
                        mState = Integer.parseInt(command.substring(5).trim());
                    }
                    send(out, "DONE: " + line.substring(0, dash));
                }
            } catch (IOException e) {
                // the client went away, or the server was closed
            }
        }
    }

    // A message is one or more lines ended by an empty line; nothing goes out while not answering
    private void send(Writer out, String message) throws IOException {
        if (!mAnswering) {
            return;
        }
        out.write(message + "\r\n\r\n");
        out.flush();
    }

    public void setStatus(int state, int power) {
        mState = state;
        mPower = power;
    }

    public void setAnswering(boolean answering) {
        mAnswering = answering;
    }

    // The next command line received, waiting up to the given time; null if none came
    public String nextCommand(long millis) throws InterruptedException {
        return mCommands.poll(millis, TimeUnit.MILLISECONDS);
    }

    // Closes the connection to the client, as the device does when it goes away
    public void disconnect() throws IOException {
        Socket client = mClient;
        if (client != null) {
            client.close();
        }
    }

    public void close() throws IOException {
        mServer.close();
        disconnect();
    }
}
