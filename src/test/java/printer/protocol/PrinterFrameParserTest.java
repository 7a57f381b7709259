/*
 * Exercises PrinterFrameParser's static helpers on hand-built byte arrays. These cover matching
 * result frames anywhere in a buffer, mapping a thermal status byte to a PrinterStatus, and
 * pulling a marker byte, a segment or a text field out of a reply only when its frame is complete.
 * The status mapping also depends on the printer name held by BluetoothPrinterManager's static
 * connectThread.
 */
package printer.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.printer4.BluetoothPrinterManager;
import model.PrinterStatus;

@RunWith(RobolectricTestRunner.class)
public class PrinterFrameParserTest {
    /**
     * Each int keeps only its low byte, so values such as 0xC1 can be written without casts.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    @Test
    public void eachResultFrameIsKnownByItsOwnSignatureAnywhereInTheBuffer() {
        // The frame starts at index 1, after a stray 0x00, and ends with 0xFF.
        byte[] completed = bytes(0x00, 0x51, 0x78, 0xC1, 0x01, 0x01, 0x00, 0xAA, 0x5F, 0xFF);
        assertTrue(PrinterFrameParser.hasCompletedFrame(completed));
        assertFalse(PrinterFrameParser.hasAckFrame(completed));
        assertFalse(PrinterFrameParser.hasNoPaperFrame(completed));
        assertTrue(PrinterFrameParser.hasCoverUpFrame(bytes(0x51, 0x78, 0xC1, 0x01, 0x01, 0x00, 0x02, 0x0E, 0xFF)));
        // A frame still arriving is not one yet.
        assertFalse(PrinterFrameParser.hasCompletedFrame(bytes(0x51, 0x78, 0xC1, 0x01, 0x01, 0x00, 0xAA, 0x5F)));
    }

    @Test
    public void thermalStatusByteGivesOverheatingThenCoverThenPaper() {
        // Per these assertions, 0x28 is normal and 0x08, without 0x20, means no paper. 0x2C adds
        // 0x04 for the cover. 0x3C adds 0x10 as well, and overheating wins over the cover.
        assertEquals(PrinterStatus.PrinterNormal, PrinterFrameParser.parseStatus((byte) 0x28));
        assertEquals(PrinterStatus.PrinterWithoutPaper, PrinterFrameParser.parseStatus((byte) 0x08));
        assertEquals(PrinterStatus.PrinterCoverUp, PrinterFrameParser.parseStatus((byte) 0x2C));
        assertEquals(PrinterStatus.PrinterOverHot, PrinterFrameParser.parseStatus((byte) 0x3C));
    }

    @Test
    public void withoutThePaperSensorAnR21PrinterReportsItsCarbonFrame() {
        // init is needed before connectThread can be given a name. The name stays set in static
        // state after the test.
        BluetoothPrinterManager.getInstance().init(RuntimeEnvironment.getApplication());
        BluetoothPrinterManager.connectThread.setPrinterName("JX-01");
        assertEquals(PrinterStatus.PrinterNormal, PrinterFrameParser.parseStatus((byte) 0x20));
        BluetoothPrinterManager.connectThread.setPrinterName("R21-01");
        // With an "R21" name, the same 0x20 byte that is normal for another printer maps to the
        // carbon-frame mode.
        assertEquals(PrinterStatus.PrinterThermalModeHaveCarbonFrame, PrinterFrameParser.parseStatus((byte) 0x20));
    }

    @Test
    public void repliesAreReadOnlyWhenTheirFrameIsWhole() {
        byte[] status = bytes(0x00, 0x1B, 0x05, 0x28, 0x0D, 0x0A);
        assertTrue(PrinterFrameParser.hasPrinterMarker(status));
        // The byte read is the one after 0x1B 0x05, even with a stray byte before the marker.
        assertEquals(0x28, PrinterFrameParser.readMarkerByte(status));
        assertArrayEquals(bytes(0x10, 0x04, 0x08, 0x00, 0x57, 0xAA),
                PrinterFrameParser.extractSegment(bytes(0x01, 0x10, 0x04, 0x08, 0x00, 0x57, 0xAA), bytes(0x10, 0x04, 0x08)));
        // The same segment ending in 0x00 instead of 0xAA gives an empty array, not a partial one.
        assertEquals(0, PrinterFrameParser.extractSegment(bytes(0x10, 0x04, 0x08, 0x00, 0x57, 0x00), bytes(0x10, 0x04, 0x08)).length);
        byte[] info = bytes(0x51, 0x78, 0xA8, 0x01, 0x0A, 0x00, 0, 0, 0, 'V', '1', '.', '0', '.', '2', 0, 0x00, 0xFF);
        assertEquals("V1.0.2", PrinterFrameParser.readTextField(info));
        // Index 17 holds the closing 0xFF; zeroing it leaves the frame unfinished, so no text is
        // read.
        info[17] = 0;
        assertNull(PrinterFrameParser.readTextField(info));
    }
}
