/*
 * Each test feeds frames built by YkDataPacketLib.frame into handleData. The parsed results arrive
 * through the listeners set in listen, which all add to one events queue, so both content and
 * order can be asserted. The print tests pass a link listener that turns the task request command
 * and BITMAP into "request" and "bitmap" markers. The last test finds a D82Printer over UDP, opens
 * a socket to it and feeds its replies to handleData from a reader thread.
 */
package com.renmedex.scanprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.yk.YKPrinterInfoV2;
import com.yk.YkConstant;
import com.yk.bean.D82UdpBean;
import com.yk.blufi.udp.FindListener;
import com.yk.blufi.udp.UdpServer;
import com.yk.common.YkDataPacket;
import com.yk.common.YkDataPacketLib;
import com.yk.helper.D82Helper;
import com.yk.standin.D82Printer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * D82Helper's rules over the libykDataPacket stand-in: reading the printer's frames, and the print task;
 * and its listeners against the D82 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class D82HelperTest {
    /**
     * The bytes are arbitrary; BITMAP is recognised in the link listener only by its content.
     */
    private static final byte[] BITMAP = {1, 2, 3};
    private final D82Helper helper = new D82Helper();
    /**
     * Listener calls and the socket reader thread all add to this one queue, which the test drains
     * with timeouts.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final D82Helper.ICallbackCommandListener link = new D82Helper.ICallbackCommandListener() {
        @Override
        public void onCallbackCommand(byte[] bytes) {
            // Any other command is queued as its raw byte array, so an unexpected send still shows
            // up.
            events.add(Arrays.equals(bytes, YkDataPacket.getTcpLanPrintRequestD82NoBlockCommand()) ? "request"
                    : Arrays.equals(bytes, BITMAP) ? "bitmap" : bytes);
        }

        @Override
        public void onPrintInterrupt(int reason) {
            events.add("interrupt " + reason);
        }
    };

    @Before
    public void listen() {
        YkDataPacket.init(YkConstant.DeviceType.CUS_V2);
        helper.setGetSnListener(sn -> events.add("sn " + sn));
        helper.setGetFirmwareVersionListener(version -> events.add("version " + version));
        helper.setPrinterStatusNotifyListener(info -> events.add(info));
        helper.setPrintCompletedListener(() -> events.add("completed"));
    }

    private void reply(int type, byte... payload) {
        byte[] frame = YkDataPacketLib.frame(type, payload);
        helper.handleData(frame, frame.length);
    }

    private Object next(long seconds) throws InterruptedException {
        // next(0) takes only what is already queued and gives null otherwise. Larger values wait
        // for a reply that comes later.
        return events.poll(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void framesSplitAcrossReadsOrSharingOneAreEachReadAndNoiseIsSkipped() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Three leading bytes that are not a frame must be skipped without losing the frames after
        // them.
        stream.write(new byte[]{0, 'Y', 7});
        stream.write(YkDataPacketLib.frame(YkDataPacketLib.R_SN, "SN-1".getBytes(StandardCharsets.UTF_8)));
        stream.write(YkDataPacketLib.frame(YkDataPacketLib.R_VERSION, "V2".getBytes(StandardCharsets.UTF_8)));
        stream.write(YkDataPacketLib.frame(YkDataPacketLib.R_STATUS, new byte[]{0b1011, 12}));
        byte[] bytes = stream.toByteArray();
        byte[] read = new byte[200];
        System.arraycopy(bytes, 0, read, 0, 20);
        // The first 20 bytes end partway through the stream, so only the SN frame is complete and
        // reported.
        helper.handleData(read, 20);
        assertEquals("sn SN-1", next(0));
        assertNull(next(0));
        System.arraycopy(bytes, 20, read, 0, bytes.length - 20);
        // The remaining bytes complete the version and status frames. Nothing from the first read
        // is lost.
        helper.handleData(read, bytes.length - 20);
        YKPrinterInfoV2 status = (YKPrinterInfoV2) next(0);
        // The status byte 0b1011 sets bits 0, 1 and 3, which read as printing, paper out and
        // overheating. Bit 2, uncap, is clear, and the next byte, 12, is the density.
        assertArrayEquals(new boolean[]{true, true, false, true},
                new boolean[]{status.isPrinting(), status.isPaperOut(), status.isUncap(), status.isOverHeating()});
        assertEquals(12, status.getDensity());
        assertEquals("version V2", next(0));
    }

    @Test
    public void aRefusedTaskIsAskedForThreeTimesInAllThenThePrintIsInterrupted() throws Exception {
        helper.print(BITMAP, link);
        assertEquals("request", next(0));
        reply(YkDataPacketLib.R_TASK, (byte) 2);
        // A refused reply brings another request within 4 s.
        assertEquals("request", next(4));
        reply(YkDataPacketLib.R_TASK, (byte) 3);
        assertEquals("request", next(4));
        reply(YkDataPacketLib.R_TASK, (byte) 255);
        // The third refusal ends the print with interrupt 0, and no further request follows within
        // 4 s. The request is sent three times in all.
        assertEquals("interrupt 0", next(0));
        assertNull(next(4));
        // After the interrupt, a new print is accepted and sends its request at once.
        helper.print(BITMAP, link);
        assertEquals("request", next(0));
    }

    @Test
    public void aGrantedTaskGetsTheBitmapAndOnlyItsFinishAllowsTheNextPrint() throws Exception {
        helper.print(BITMAP, link);
        assertEquals("request", next(0));
        reply(YkDataPacketLib.R_TASK, (byte) 0);
        // Reply 0 grants the task, and the bitmap is sent right away.
        assertEquals("bitmap", next(0));
        reply(YkDataPacketLib.R_STATUS, (byte) 1, (byte) 7);
        // The status objects are discarded; only the change from printing (1) to not printing (0)
        // matters, and it yields "completed".
        next(0);
        reply(YkDataPacketLib.R_STATUS, (byte) 0, (byte) 7);
        next(0);
        assertEquals("completed", next(0));
        helper.print(BITMAP, link);
        // A print straight after completion is interrupted with reason 1. The next request is only
        // sent once R_TASK 254 has been received.
        assertEquals("interrupt 1", next(0));
        reply(YkDataPacketLib.R_TASK, (byte) 254);
        helper.print(BITMAP, link);
        assertEquals("request", next(0));
        // No stray frames or events were queued along the way.
        assertTrue(events.isEmpty());
    }

    @Test
    public void theServerConfigAndVersionListenersReportWhatThePrinterHolds() throws Exception {
        D82Printer printer = YkPrinters.install();
        BlockingQueue<D82UdpBean> found = new LinkedBlockingQueue<>();
        UdpServer search = new UdpServer();
        search.starUdpServer(new FindListener() {
            @Override
            public void onFind(D82UdpBean bean) {
                found.add(bean);
            }
        }, 5000);
        // The printer is found by its UDP broadcast, and bean gives the IP and port for the
        // socket.
        D82UdpBean bean = DartSide.await(found, 5000);
        search.stopUdpServer();
        // Clearing the status listener keeps the queue to server and version events only.
        helper.setPrinterStatusNotifyListener(null);
        helper.setServerConfigListener((address, port) -> events.add("server " + address + ":" + port));
        try (Socket socket = new Socket(bean.getIp(), bean.getPort())) {
            InputStream in = socket.getInputStream();
            // Each socket read is passed to handleData until the socket closes, which ends the
            // loop or throws.
            new Thread(() -> {
                byte[] read = new byte[200];
                try {
                    for (int length; (length = in.read(read)) > 0; ) {
                        helper.handleData(read, length);
                    }
                } catch (IOException e) {
                    // The link ends.
                }
            }).start();
            OutputStream out = socket.getOutputStream();
            out.write(YkDataPacket.getServerConfigD82Command());
            // Before any set, the printer reports an empty address and port 0.
            assertEquals("server :0", next(5));
            out.write(YkDataPacket.getSetServerConfigD82Command("labels.example.org", 8443));
            // The set is answered with the new value. A fresh read at 792 returns the same value,
            // which shows the printer kept it.
            assertEquals("server labels.example.org:8443", next(5));
            out.write(YkDataPacket.getServerConfigD82Command());
            assertEquals("server labels.example.org:8443", next(5));
            out.write(YkDataPacket.getFirmwareVersionCommand());
            assertEquals("version " + D82Printer.FIRMWARE_VERSION, next(5));
        } finally {
            // Stopping in finally keeps the printer from outliving a failed assertion.
            printer.stop();
        }
    }
}
