// Stand-in for a D81 printer (a device, not to be had here). Its BluFi side takes the station settings that
// BlufiClient writes and, asked to join, answers its status, joined (0) when it was set to station mode for
// the network it is in range of, with that network's password; the host's Bluetooth carries it. Once it
// has joined, it is on the network, on the loopback: it answers UdpServer's search (port 30802, as a D82
// does, so one of the two at a time) with its line, name:version:MAC:ip:port:state:serial number:TMall,
// and at that TCP port answers the printer-info request (YkDataPacketLib's layout) with its name, serial
// number, MAC and the network it joined. stop() takes it off the network.
package com.yk.standin;

import com.yk.blufi.BlufiClient;
import com.yk.common.YkDataPacketLib;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class D81BlufiDevice {
    public static final String BT_MAC = "00:11:22:33:44:81";
    public static final String WIFI_SSID = "LabelRoom";
    public static final String WIFI_PASSWORD = "label-2024";
    public static final String NAME = "D81";
    public static final String SN = "D81T20240001";
    private static final String VERSION = "V1.0.0";
    private static final String DISCOVER = "AstraP Device Discover!#ALL#";
    private static final int STATION = 1;

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private int opMode;
    private String ssid = "";
    private String password = "";
    private DatagramSocket udp;
    private ServerSocket tcp;

    /** The notifications that answer one written frame: type, length, payload. */
    public synchronized List<byte[]> onBleWrite(byte[] frame) {
        String text = new String(frame, 2, frame[1] & 0xFF, StandardCharsets.UTF_8);
        switch (frame[0]) {
            case BlufiClient.OPMODE:
                opMode = frame[2];
                break;
            case BlufiClient.SSID:
                ssid = text;
                break;
            case BlufiClient.PASSWORD:
                password = text;
                break;
            case BlufiClient.CONNECT_AP:
                boolean joined = opMode == STATION && ssid.equals(WIFI_SSID) && password.equals(WIFI_PASSWORD);
                if (joined && udp == null) {
                    joinNetwork();
                }
                return Collections.singletonList(new byte[]{BlufiClient.STATUS, 2, (byte) opMode, (byte) (joined ? 0 : 1)});
            default:
                break;
        }
        return Collections.emptyList();
    }

    /** Leaves the network: no more answers to the search or on TCP. */
    public synchronized void stop() throws IOException {
        if (udp != null) {
            udp.close();
            tcp.close();
            udp = null;
        }
    }

    private void joinNetwork() {
        try {
            udp = new DatagramSocket(new InetSocketAddress(loopback, D82Printer.DISCOVERY_PORT));
            tcp = new ServerSocket(0, 1, loopback);
        } catch (IOException e) {
            throw new IllegalStateException("D81 stand-in: port " + D82Printer.DISCOVERY_PORT + " is taken", e);
        }
        DatagramSocket search = udp;
        ServerSocket server = tcp;
        String line = NAME + ":" + VERSION + ":" + BT_MAC.replace(":", "") + ":" + loopback.getHostAddress() + ":"
                + server.getLocalPort() + ":0:" + SN + ":0";
        String info = NAME + "\0" + SN + "\0" + BT_MAC + "\0" + ssid + "\0";
        daemon(() -> answerSearch(search, line.getBytes(StandardCharsets.UTF_8)));
        daemon(() -> serve(server, YkDataPacketLib.frame(YkDataPacketLib.R_TCP_INFO,
                info.getBytes(StandardCharsets.UTF_8))));
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task, "D81 printer stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private static void answerSearch(DatagramSocket udp, byte[] line) {
        byte[] buffer = new byte[512];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                if (DISCOVER.equals(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8))) {
                    udp.send(new DatagramPacket(line, line.length, packet.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // Off the network.
        }
    }

    private static void serve(ServerSocket tcp, byte[] info) {
        while (!tcp.isClosed()) {
            try (Socket link = tcp.accept()) {
                DataInputStream in = new DataInputStream(link.getInputStream());
                while (true) {
                    if ((YkDataPacketLib.readFrame(in)[2] & 0xFF) == YkDataPacketLib.TCP_INFO) {
                        link.getOutputStream().write(info);
                    }
                }
            } catch (IOException e) {
                // The link ends, or it left the network.
            }
        }
    }
}
