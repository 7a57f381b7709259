// Stand-in for a D82 Wi-Fi label printer (a device, not to be had here). It listens on the loopback only:
// it answers UdpServer's discovery datagram (port 30802) with its D82UdpBean JSON, and serves one TCP
// link at a time in the libykDataPacket stand-in's frame layout (YkDataPacketLib): it reports its status
// on connect, when it changes, when asked and every 5 s, answers the serial-number and firmware-version
// requests from its settings, reports its cloud server config and keeps one that is set, grants a print
// task when it is ready (refuses it while a task runs, or when out of paper, open or overheated), takes
// the bitmap, reports printing then idle, and finishes the task; its roll holds ROLL_LABELS labels, then
// it is out of paper. Its BLE side (Wi-Fi setup) answers what is written to it through onBleWrite; the
// host's Bluetooth carries it.
package com.yk.standin;

import com.yk.common.YkDataPacketLib;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class D82Printer {
    public static final int DISCOVERY_PORT = 30802;
    public static final String SN = "D82T20240001";
    public static final String FIRMWARE_VERSION = "V1.2.3";
    public static final String BT_MAC = "00:11:22:33:44:82";
    public static final String WIFI_SSID = "LabelRoom";
    public static final String WIFI_PASSWORD = "label-2024";
    public static final int DENSITY = 7;
    /** Labels on a new roll; when they are used up, it is out of paper. */
    public static final int ROLL_LABELS = 3;
    /** The networks it is in range of, nearest first; it can join the first. */
    public static final String[] NETWORKS_IN_RANGE = {WIFI_SSID, "Guest"};
    private static final String DISCOVER = "AstraP Device Discover!#ALL#";
    private static final int TASK_GRANTED = 0, TASK_OTHER_TASK = 2, TASK_FINISH = 254, TASK_FAIL = 255;
    private static final int WIFI_STA_START = 0, WIFI_STA_CONNECT_SUCC = 2, WIFI_DHCP_SUCC = 4,
            WIFI_ASSOCIAT_TIMEOUT = 5, WIFI_NOT_FOUND_SSID = 6;

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final List<byte[]> printed = new ArrayList<>();
    private DatagramSocket udp;
    private ServerSocket tcp;
    private Socket link;
    private OutputStream toApp;
    private boolean paperOut;
    private boolean coverOpen;
    private boolean overheating;
    private boolean printing;
    private boolean taskRunning;
    private int labelsLeft = ROLL_LABELS;
    /** The cloud server it reports to, [port(2), address] as set and reported; none until one is set. */
    private byte[] serverConfig = {0, 0};

    public synchronized void start() throws IOException {
        udp = new DatagramSocket(new InetSocketAddress(loopback, DISCOVERY_PORT));
        tcp = new ServerSocket(0, 1, loopback);
        daemon(this::answerDiscovery);
        daemon(this::acceptLinks);
        daemon(this::heartbeat);
    }

    public synchronized void stop() throws IOException {
        udp.close();
        tcp.close();
        if (link != null) {
            link.close();
        }
    }

    /** Closes the current TCP link from the printer's side, once it has taken the app's link. */
    public synchronized void dropLink() throws IOException, InterruptedException {
        if (link == null) {
            // The app's connect can return before this side has accepted the link.
            wait(5000);
        }
        link.close();
    }

    /** Takes the roll out, or puts a new one in. */
    public synchronized void setPaperOut(boolean paperOut) {
        this.paperOut = paperOut;
        labelsLeft = paperOut ? 0 : ROLL_LABELS;
        sendStatus();
    }

    public synchronized void setCoverOpen(boolean coverOpen) {
        this.coverOpen = coverOpen;
        sendStatus();
    }

    public synchronized void setOverheating(boolean overheating) {
        this.overheating = overheating;
        sendStatus();
    }

    /** The IMAGE payloads printed so far: [point, width(2), height(2), rows]. */
    public synchronized List<byte[]> printed() {
        return new ArrayList<>(printed);
    }

    /**
     * The BLE side: the notifications that answer one write, SN, SCAN_WIFI or SET_WIFI, computed from what
     * it holds.
     */
    public List<byte[]> onBleWrite(byte[] written) {
        List<byte[]> replies = new ArrayList<>();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(written));
            int type = in.readUnsignedByte() == 'Y' && in.readUnsignedByte() == 'K' ? in.readUnsignedByte() : -1;
            byte[] payload = new byte[in.readInt()];
            in.readFully(payload);
            if (type == YkDataPacketLib.SN) {
                replies.add(YkDataPacketLib.frame(YkDataPacketLib.R_SN, SN.getBytes(StandardCharsets.UTF_8)));
            } else if (type == YkDataPacketLib.SCAN_WIFI) {
                ByteArrayOutputStream list = new ByteArrayOutputStream();
                for (int i = 0; i < NETWORKS_IN_RANGE.length; i++) {
                    byte[] ssid = NETWORKS_IN_RANGE[i].getBytes(StandardCharsets.UTF_8);
                    list.write(-45 - 20 * i);
                    list.write(ssid.length);
                    list.write(ssid, 0, ssid.length);
                }
                replies.add(YkDataPacketLib.frame(YkDataPacketLib.R_WIFI_LIST, list.toByteArray()));
            } else if (type == YkDataPacketLib.SET_WIFI) {
                int length = payload[0] & 0xFF;
                String ssid = new String(payload, 1, length, StandardCharsets.UTF_8);
                String password = new String(payload, 1 + length, payload.length - 1 - length, StandardCharsets.UTF_8);
                replies.add(wifiEvent(WIFI_STA_START));
                if (!ssid.equals(WIFI_SSID)) {
                    replies.add(wifiEvent(WIFI_NOT_FOUND_SSID));
                } else if (!password.equals(WIFI_PASSWORD)) {
                    replies.add(wifiEvent(WIFI_ASSOCIAT_TIMEOUT));
                } else {
                    replies.add(wifiEvent(WIFI_STA_CONNECT_SUCC));
                    replies.add(wifiEvent(WIFI_DHCP_SUCC));
                }
            }
        } catch (IOException e) {
            // A write that is no whole frame gets no answer.
        }
        return replies;
    }

    private static byte[] wifiEvent(int event) {
        return YkDataPacketLib.frame(YkDataPacketLib.R_WIFI_EVENT, new byte[]{(byte) event});
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "D82 printer stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private void answerDiscovery() {
        byte[] buffer = new byte[512];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                if (!DISCOVER.equals(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8))) {
                    continue;
                }
                // "ip" comes first: a reply that starts with a MAC would parse as a D81 broadcast.
                byte[] reply = new JSONObject()
                        .put("ip", loopback.getHostAddress())
                        .put("port", tcp.getLocalPort())
                        .put("productModel", "D82")
                        .put("softwareVersion", FIRMWARE_VERSION)
                        .put("hardwareVersion", "H1.0")
                        .put("btMac", BT_MAC)
                        .put("printerStatus", "0")
                        .put("devId", SN)
                        .put("isConnectable", 1)
                        .toString().getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        } catch (IOException | JSONException e) {
            // Stopped.
        }
    }

    private void acceptLinks() {
        try {
            while (true) {
                Socket socket = tcp.accept();
                synchronized (this) {
                    link = socket;
                    notifyAll();
                    toApp = socket.getOutputStream();
                    sendStatus();
                }
                serve(socket.getInputStream());
                synchronized (this) {
                    toApp = null;
                    taskRunning = false;
                }
            }
        } catch (IOException e) {
            // Stopped.
        }
    }

    private void heartbeat() {
        try {
            while (!tcp.isClosed()) {
                Thread.sleep(5000);
                synchronized (this) {
                    sendStatus();
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve(InputStream fromApp) {
        DataInputStream in = new DataInputStream(fromApp);
        try {
            while (true) {
                byte[] frame = YkDataPacketLib.readFrame(in);
                answer(frame[2] & 0xFF, Arrays.copyOfRange(frame, YkDataPacketLib.HEADER, frame.length));
            }
        } catch (IOException e) {
            // The link ends.
        }
    }

    private void answer(int type, byte[] payload) {
        synchronized (this) {
            if (type == YkDataPacketLib.SN) {
                send(YkDataPacketLib.R_SN, SN.getBytes(StandardCharsets.UTF_8));
            } else if (type == YkDataPacketLib.VERSION) {
                send(YkDataPacketLib.R_VERSION, FIRMWARE_VERSION.getBytes(StandardCharsets.UTF_8));
            } else if (type == YkDataPacketLib.STATUS) {
                sendStatus();
            } else if (type == YkDataPacketLib.SERVER_CONFIG || type == YkDataPacketLib.SET_SERVER_CONFIG) {
                if (type == YkDataPacketLib.SET_SERVER_CONFIG) {
                    serverConfig = payload;
                }
                send(YkDataPacketLib.R_SERVER_CONFIG, serverConfig);
            } else if (type == YkDataPacketLib.TASK_REQUEST) {
                int event = taskRunning ? TASK_OTHER_TASK : paperOut || coverOpen || overheating ? TASK_FAIL
                        : TASK_GRANTED;
                taskRunning |= event == TASK_GRANTED;
                send(YkDataPacketLib.R_TASK, new byte[]{(byte) event});
            }
            if (type != YkDataPacketLib.IMAGE || !taskRunning) {
                return;
            }
            printed.add(payload);
            printing = true;
            sendStatus();
        }
        // Printing takes a moment a row.
        try {
            Thread.sleep(50 + ByteBuffer.wrap(payload, 3, 2).getShort() / 4);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            printing = false;
            paperOut = --labelsLeft <= 0;
            sendStatus();
            taskRunning = false;
            send(YkDataPacketLib.R_TASK, new byte[]{(byte) TASK_FINISH});
        }
    }

    private void sendStatus() {
        int flags = (printing ? 1 : 0) | (paperOut ? 2 : 0) | (coverOpen ? 4 : 0) | (overheating ? 8 : 0)
                | (paperOut ? 0 : 16);
        send(YkDataPacketLib.R_STATUS, new byte[]{(byte) flags, (byte) DENSITY});
    }

    private void send(int type, byte[] payload) {
        if (toApp == null) {
            return;
        }
        try {
            toApp.write(YkDataPacketLib.frame(type, payload));
            toApp.flush();
        } catch (IOException e) {
            toApp = null;
        }
    }
}
