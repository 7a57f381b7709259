package com.renmedex.scanprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.yk.YkConstant;
import com.yk.YkWifiInfo;
import com.yk.common.YkDataPacket;
import com.yk.common.YkDataPacketLib;
import com.yk.helper.CusHelper;
import com.yk.helper.D81Helper;
import com.yk.helper.D82ScanWifiHelper;
import com.yk.helper.P82Helper;
import com.yk.helper.P83Helper;
import com.yk.helper.P84Helper;
import com.yk.helper.PB821Helper;
import com.yk.helper.T81Helper;
import com.yk.standin.BluetoothLabelPrinter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The YK SDK's helpers that no plug-in reaches, driven with printer replies in the stand-in's frames. */
@RunWith(RobolectricTestRunner.class)
public class YkSdkHelpersTest {
    /**
     * The rule gives each test its own directory and deletes it after the test, so firmware files
     * never leak between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit creates a new instance for every test method, so each test starts with an empty log.
     */
    private final List<String> sent = new ArrayList<>();

    @Before
    public void init() {
        // Runs before every test, so each one starts with the CUS_V2 device type, whatever an
        // earlier test set.
        YkDataPacket.init(YkConstant.DeviceType.CUS_V2);
    }

    /** A command as "type length"; anything else as "data length". */
    private static String describe(byte[] bytes) {
        // Only arrays at least HEADER long that start with 'Y','K' count as commands; the type
        // byte is read unsigned. For example, a frame of type 140 with 3 bytes after the header
        // gives "140 3", while a 2-byte array gives "data 2". Plain data that happens to start
        // with "YK" would also be read as a command.
        return bytes.length >= YkDataPacketLib.HEADER && bytes[0] == 'Y' && bytes[1] == 'K'
                ? (bytes[2] & 0xFF) + " " + (bytes.length - YkDataPacketLib.HEADER) : "data " + bytes.length;
    }

    private void send(byte[] bytes) {
        sent.add(describe(bytes));
    }

    /**
     * Each int keeps only its low byte. Passing (validLength >> 8, validLength) therefore gives
     * the high byte and then the low byte: 4000 is 0x0FA0, so the bytes are 0x0F and 0xA0.
     */
    private static byte[] reply(int type, int... payload) {
        byte[] bytes = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            bytes[i] = (byte) payload[i];
        }
        return YkDataPacketLib.frame(type, bytes);
    }

    @Test
    public void bluetoothHelpersReportTheVersionStatusAndAutoOffTimeThePrinterHolds() {
        BluetoothLabelPrinter printer = new BluetoothLabelPrinter();
        printer.paperOut = true;
        P82Helper p82 = new P82Helper();
        p82.setGetFirmwareVersionListener(version -> sent.add("version " + version));
        p82.setPrinterStatusNotifyListener(info -> sent.add("paper out " + info.isPaperOut()));
        p82.setGetAutoOffTimeListener(minutes -> sent.add("auto off " + minutes));
        for (byte[] command : Arrays.asList(YkDataPacket.getFirmwareVersionCommand(),
                YkDataPacket.getPrinterStatusCommand(), YkDataPacket.getGetAutoOffTimeCommand(),
                YkDataPacket.getSetAutoOffTimeCommand(45), YkDataPacket.getGetAutoOffTimeCommand())) {
            printer.onWrite(command).forEach(reply -> p82.handleData(reply, reply.length));
        }
        T81Helper t81 = new T81Helper();
        t81.setGetFirmwareVersionListener(version -> sent.add("T81 version " + version));
        t81.setPrinterStatusNotifyListener((info, status81) -> sent.add("T81 cover open " + info.isUncap()));
        // Set before the T81 commands, so the T81 status reply reports the cover open; the
        // paper-out flag is still set as well.
        printer.coverOpen = true;
        for (byte[] command : Arrays.asList(YkDataPacket.getFirmwareVersionCommand(),
                YkDataPacket.getPrinterStatusCommand())) {
            printer.onWrite(command).forEach(reply -> t81.handleData(reply, reply.length));
        }
        // The set command's reply already reports 45, which is why "auto off 45" appears twice
        // after "auto off 30".
        assertEquals(Arrays.asList("version " + BluetoothLabelPrinter.FIRMWARE_VERSION, "paper out true",
                "auto off 30", "auto off 45", "auto off 45", "T81 version " + BluetoothLabelPrinter.FIRMWARE_VERSION,
                "T81 cover open true"), sent);
    }

    @Test
    public void cusFirmwareUpgradeSendsOnePacketForEachThePrinterTakesThenVerifies() throws Exception {
        File firmware = folder.newFile();
        // 1300 zero bytes split into 512 + 512 + 276. The three packets in the expected log add up
        // to 1300, and progress moves a third per packet: 33, 66, 100.
        Files.write(firmware.toPath(), new byte[1300]);
        CusHelper helper = new CusHelper();
        List<Integer> progress = new ArrayList<>();
        helper.startFirmwareUpgrade(firmware.getPath(), new CusHelper.IFirmwareUpgradeListener() {
            @Override
            public void onFirmwareUpgrade(int code, byte[] command) {
                sent.add(code + ":");
                // Steps that carry no command, such as the final code 3, are logged only as
                // "code:".
                if (command.length > 0) {
                    send(command);
                }
            }

            @Override
            public void onUpgradeProgress(int percentage) {
                progress.add(percentage);
            }
        });
        for (byte[] frame : Arrays.asList(reply(YkDataPacketLib.R_UPGRADE, 0, 0, 0),
                reply(YkDataPacketLib.R_UPGRADE, 1, 0, 1), reply(YkDataPacketLib.R_UPGRADE, 1, 0, 1),
                reply(YkDataPacketLib.R_UPGRADE, 1, 0, 2), reply(YkDataPacketLib.R_UPGRADE, 1, 0, 3),
                reply(YkDataPacketLib.R_UPGRADE, 2, 0, 3))) {
            // Six reply frames drive the run; the expected log holds exactly three data packets,
            // then the verify command and then code 3.
            helper.handleData(frame, frame.length);
        }
        assertEquals(Arrays.asList("0:", YkDataPacketLib.START_UPGRADE + " 0", "1:", YkDataPacketLib.FIRMWARE + " 512",
                "1:", YkDataPacketLib.FIRMWARE + " 512", "1:", YkDataPacketLib.FIRMWARE + " 276",
                "2:", YkDataPacketLib.VERIFY_UPGRADE + " 0", "3:"), sent);
        assertEquals(Arrays.asList(33, 66, 100), progress);
    }

    @Test
    public void cusPrintCompletesOnAnIdleStatus81Only() {
        CusHelper helper = new CusHelper();
        helper.setPrintCompletedListener(() -> sent.add("completed"));
        // The print data goes out at once through this::send, which logs it as "data 1".
        helper.print(new byte[]{1}, this::send);
        // Neither R_STATUS reply and no busy R_STATUS_81 reply completes the job; the "|" markers
        // show that only the fourth reply, an idle R_STATUS_81, triggers "completed".
        for (byte[] frame : Arrays.asList(reply(YkDataPacketLib.R_STATUS, 1), reply(YkDataPacketLib.R_STATUS, 0),
                reply(YkDataPacketLib.R_STATUS_81, 1), reply(YkDataPacketLib.R_STATUS_81, 0))) {
            helper.handleData(frame, frame.length);
            sent.add("|");
        }
        assertEquals(Arrays.asList("data 1", "|", "|", "|", "completed", "|"), sent);
    }

    @Test
    public void t81PrintsOnlyWhenTheCassetteHoldsAnotherA4Page() {
        T81Helper helper = new T81Helper();
        T81Helper.ICallbackCommandListener link = new T81Helper.ICallbackCommandListener() {
            @Override
            public void onCallbackCommand(byte[] bytes) {
                send(bytes);
            }

            @Override
            public void onPrintInterrupt(int reason) {
                sent.add("interrupt " + reason);
            }
        };
        // Valid lengths in dots of 11.8 a millimetre: 4000 is 33.9 cm, 3000 is 25.4 cm.
        for (int validLength : new int[]{4000, 3000}) {
            // Each round asks for the paper type first. Only the round whose reply reports enough
            // length sends the 3 data bytes; the other interrupts with reason 0 and sends no data.
            helper.print(new byte[]{1, 2, 3}, link);
            byte[] paper = reply(YkDataPacketLib.R_PAPER_A4, validLength >> 8, validLength, 1, 1);
            helper.handleData(paper, paper.length);
        }
        assertEquals(Arrays.asList(YkDataPacketLib.PAPER_TYPE + " 0", "data 3", YkDataPacketLib.PAPER_TYPE + " 0",
                "interrupt 0"), sent);
    }

    @Test
    public void d81PrintRoundStartsSendsOnIdleEndsOnReceiptAndCompletesOnIdle() {
        D81Helper helper = new D81Helper();
        helper.setPrintCompletedListener(() -> sent.add("completed"));
        D81Helper.ICallbackCommandListener link = new D81Helper.ICallbackCommandListener() {
            @Override
            public void onCallbackCommand(byte[] bytes) {
                send(bytes);
            }

            @Override
            public void onPrintInterrupt(int reason) {
                sent.add("interrupt " + reason);
            }
        };
        // First round: the START_OF_DATA request, then data on the idle print status, END_OF_DATA
        // on the receipt, and completion on the next idle status.
        helper.print(new byte[]{1, 2}, link);
        for (byte[] frame : Arrays.asList(reply(YkDataPacketLib.R_PRINT_STATUS, 0),
                reply(YkDataPacketLib.R_RECEIVE_STATUS, 0), reply(YkDataPacketLib.R_PRINT_STATUS, 0))) {
            helper.handleData(frame, frame.length);
        }
        // Second round: a busy print status in answer to the start ends the job with interrupt 0,
        // and no data is sent.
        helper.print(new byte[]{1, 2}, link);
        byte[] busy = reply(YkDataPacketLib.R_PRINT_STATUS, 1);
        helper.handleData(busy, busy.length);
        assertEquals(Arrays.asList(YkDataPacketLib.START_OF_DATA + " 0", "data 2", YkDataPacketLib.END_OF_DATA + " 0",
                "completed", YkDataPacketLib.START_OF_DATA + " 0", "interrupt 0"), sent);
    }

    @Test
    public void d81StepsAreJudgedOnlyOnTheReplyTheyWaitFor() {
        D81Helper helper = new D81Helper();
        helper.setPrintCompletedListener(() -> sent.add("completed"));
        helper.print(new byte[]{1, 2}, new D81Helper.ICallbackCommandListener() {
            @Override
            public void onCallbackCommand(byte[] bytes) {
                send(bytes);
            }

            @Override
            public void onPrintInterrupt(int reason) {
                sent.add("interrupt " + reason);
            }
        });
        // An idle status while the data's receipt is awaited, a receipt while the end's idle is awaited.
        for (byte[] frame : Arrays.asList(reply(YkDataPacketLib.R_PRINT_STATUS, 0),
                reply(YkDataPacketLib.R_PRINT_STATUS, 0), reply(YkDataPacketLib.R_RECEIVE_STATUS, 0),
                reply(YkDataPacketLib.R_RECEIVE_STATUS, 0), reply(YkDataPacketLib.R_PRINT_STATUS, 0))) {
            helper.handleData(frame, frame.length);
            sent.add("|");
        }
        assertEquals(Arrays.asList(YkDataPacketLib.START_OF_DATA + " 0", "data 2", "|", "|",
                YkDataPacketLib.END_OF_DATA + " 0", "|", "|", "completed", "|"), sent);
    }

    @Test
    public void aScanPendingAtReleaseLetsTheNextScanStart() {
        D82ScanWifiHelper helper = new D82ScanWifiHelper();
        D82ScanWifiHelper.IScanWifiListener listener = new D82ScanWifiHelper.IScanWifiListener() {
            @Override
            public void onScanWifiSuccess(ArrayList<YkWifiInfo> list) {
            }

            @Override
            public void onScanWifiFailure(int code) {
            }
        };
        // A scan is started and left pending when release is called. The second start must still
        // return true.
        assertTrue(helper.startScanWifi(listener));
        helper.release();
        try {
            assertTrue(helper.startScanWifi(listener));
        } finally {
            // Released in finally, so the second scan does not outlive the test even if the
            // assertion fails.
            helper.release();
        }
    }

    /**
     * Each line is prefixed with the caller, so the log shows which job's listener received each
     * event.
     */
    private P83Helper.ICallbackCommandListener p83(String caller) {
        return new P83Helper.ICallbackCommandListener() {
            @Override
            public void onCallbackCommand(byte[] data) {
                sent.add(caller + " " + describe(data));
            }

            @Override
            public void onPrintInterrupt(int reason) {
                sent.add(caller + " interrupt " + reason);
            }
        };
    }

    private P84Helper.ICallbackCommandListener p84(String caller) {
        return new P84Helper.ICallbackCommandListener() {
            @Override
            public void onCallbackCommand(byte[] data) {
                sent.add(caller + " " + describe(data));
            }

            @Override
            public void onPrintInterrupt(int reason) {
                sent.add(caller + " interrupt " + reason);
            }
        };
    }

    @Test
    public void aPrintRefusedWhileAJobRunsLeavesTheJobItsOwnListener() {
        // One grant frame is handed to both helpers.
        byte[] granted = reply(YkDataPacketLib.R_TASK, 0);
        P83Helper p83 = new P83Helper();
        p83.print(new byte[]{1}, p83("P83 first"));
        // A second print while the first waits for its grant is refused through the second job's
        // own listener with interrupt 1.
        p83.print(new byte[]{2, 2}, p83("P83 second"));
        // The grant then sends the first job's single byte to the first listener, not the second
        // job's two bytes.
        p83.handleData(granted, granted.length);
        P84Helper p84 = new P84Helper();
        p84.print(new byte[]{1}, p84("P84 first"));
        p84.print(new byte[]{2, 2}, p84("P84 second"));
        p84.handleData(granted, granted.length);
        String request = YkDataPacketLib.TASK_REQUEST + " 0";
        assertEquals(Arrays.asList("P83 first " + request, "P83 second interrupt 1", "P83 first data 1",
                "P84 first " + request, "P84 second interrupt 1", "P84 first data 1"), sent);
    }

    @Test
    public void anUnreadableFirmwareFileIsReportedAsAnUpgradeError() {
        // This file is never created, so every helper fails to read it.
        String missing = new File(folder.getRoot(), "missing.bin").getPath();
        new P82Helper().startFirmwareUpgrade(missing, new P82Helper.IFirmwareUpgradeListener() {
            @Override
            public void onCallbackUpgradeData(byte[] data) {
                send(data);
            }

            @Override
            public void onAcceptUpgradeState(int state) {
                sent.add("P82 state " + state);
            }

            @Override
            public void onUpgradeProgress(int progress) {
            }
        });
        new P83Helper().startFirmwareUpgrade(missing, new P83Helper.IFirmwareUpgradeListener() {
            @Override
            public void onCallbackUpgradeData(byte[] data) {
                send(data);
            }

            @Override
            public void onAcceptUpgradeState(int state) {
                sent.add("P83 state " + state);
            }

            @Override
            public void onUpgradeProgress(int progress) {
            }
        });
        new PB821Helper().startFirmwareUpgrade(missing, new PB821Helper.IFirmwareUpgradeListener() {
            @Override
            public void onCallbackUpgradeData(byte[] data) {
                send(data);
            }

            @Override
            public void onAcceptUpgradeState(int state) {
                sent.add("PB821 state " + state);
            }

            @Override
            public void onUpgradeProgress(int progress) {
            }
        });
        // Each helper reports ERROR through onAcceptUpgradeState and hands out no upgrade data, so
        // the log holds only the three states.
        assertEquals(Arrays.asList("P82 state " + P82Helper.UPDATE_STATE.ERROR,
                "P83 state " + P83Helper.UPDATE_STATE.ERROR, "PB821 state " + PB821Helper.UPDATE_STATE.ERROR), sent);
    }
}
