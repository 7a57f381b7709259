/*
 * Tests the transport log payload. LogEventWriter turns a ClientConfig and its events into JSON
 * with format 0 or protobuf with format 1, and reports the network operator name.
 * LogEventEncoder's encoders write SdkInfo and MetricResult fields under their keys. NamedItemList
 * is written to a Parcel and read back whole.
 */
package app.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import com.google.firebase.encoders.json.JsonDataEncoderBuilder;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {

    @Test
    public void writerSerialisesItsConfigToJsonAndProtobufOffTheMainThread() throws Exception {
        // On the test's main thread newInstance throws IllegalStateException. That is why the
        // writer is built and used on a single-thread executor.
        assertThrows(IllegalStateException.class, () -> LogEventWriter.newInstance(new ClientConfig()));
        Object[] out = Executors.newSingleThreadExecutor().submit(() -> {
            LogEventBuilder writer = LogEventWriter.newInstance(new ClientConfig())
                    .addEvent(new LogEvent(new SdkInfo(2), new MetricResult(7, 1)));
            // The operator name is "NA" both before and after encoding.
            String before = writer.getNetworkOperatorName();
            String json = new String(writer.toBytes(0, false), StandardCharsets.UTF_8);
            return new Object[] {before, json, writer.toBytes(1, false), writer.getNetworkOperatorName(),
                    LogEventWriter.newInstanceWithFlags(new ClientConfig(), 2).getFlags()};
        }).get();
        assertEquals("NA", out[0]);
        // In the JSON form, networkInfo is written out with isJson true and flag false.
        assertEquals("{\"events\":[{\"sdkInfo\":{\"languageOption\":2},\"metricResult\":{\"metric\":7,\"result\":1}}],"
                + "\"networkInfo\":{\"isJson\":true,\"flag\":false}}", out[1]);
        // events (1) { sdkInfo (1) { languageOption (3) = 2 }, metricResult (2) { 1 = 7, 2 = 1 } };
        // the networkInfo of format 1 holds only defaults and is left out.
        assertArrayEquals(new byte[] {0x0A, 0x0A, 0x0A, 0x02, 0x18, 0x02, 0x12, 0x04, 0x08, 0x07, 0x10, 0x01},
                (byte[]) out[2]);
        assertEquals("NA", out[3]);
        // newInstanceWithFlags keeps the flags it was given.
        assertEquals(2, out[4]);
    }

    @Test
    public void encodersWriteTheirFieldsUnderTheirKeys() {
        JsonDataEncoderBuilder builder = new JsonDataEncoderBuilder().configureWith(LogEventEncoder.INSTANCE);
        // Fields that SdkInfo(3) leaves unset are still written, as JSON null.
        assertEquals("{\"languageOption\":3,\"isUsingLegacyApi\":null,\"sdkVersion\":null}",
                builder.build().encode(new SdkInfo(3)));
        assertEquals("{\"metric\":5,\"result\":9}", builder.build().encode(new MetricResult(5, 9)));
    }

    @Test
    public void namedItemListGoesThroughAParcelAndBack() {
        Parcel parcel = Parcel.obtain();
        new NamedItemList("fonts", Arrays.asList("a", "b")).writeToParcel(parcel, 0);
        // The position is rewound to 0 so that createFromParcel reads from the start.
        parcel.setDataPosition(0);
        NamedItemList read = NamedItemList.CREATOR.createFromParcel(parcel);
        assertEquals("fonts", read.getName());
        assertEquals(Arrays.asList("a", "b"), read.getItems());
        // Reading consumes exactly the bytes written, no more and no fewer.
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
    }
}
