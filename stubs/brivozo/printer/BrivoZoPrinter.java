// Stand-in for the BrivoZo label printer (a Bluetooth SPP device). It reads the app's text commands (lines
// ending in CRLF), its ZBITMAP records (a header "ZBITMAP x,y,widthBytes,rows,mode,length," then that many
// zlib bytes of one-bit rows, which must fill the rows, else it drops the link) and the binary READ_INFO
// request. It answers READ_INFO with its status JSON in several chunks, and PRINT with its print result.
// Its state: labels left on the roll and the battery, each print using one label and 1 % of the battery;
// with no label left its status is 1 (no paper), with the battery under 10 % it is 6 (low battery), else 0;
// a print fails with its status as printMsg when that is not 0.
package brivozo.printer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class BrivoZoPrinter {
    private final String serial;
    private int labels;
    private int battery;
    private int density;
    private int printed;

    public BrivoZoPrinter(String serial, int labels, int battery) {
        this.serial = serial;
        this.labels = labels;
        this.battery = battery;
    }

    public void serve(InputStream fromApp, OutputStream toApp) throws IOException {
        ByteArrayOutputStream token = new ByteArrayOutputStream();
        for (int b; (b = fromApp.read()) >= 0; ) {
            if (token.size() == 0 && b == 0x1F) {
                byte[] header = fromApp.readNBytes(9);
                String name = readName(fromApp);
                if (header.length == 9 && header[0] == 0x57 && name.equals("READ_INFO")) {
                    sendStatus(toApp);
                }
                continue;
            }
            token.write(b);
            String text = token.toString(StandardCharsets.US_ASCII);
            if (text.startsWith("ZBITMAP ") && text.chars().filter(c -> c == ',').count() == 6) {
                String[] f = text.substring(8).split(",");
                byte[] rows = inflate(fromApp.readNBytes(Integer.parseInt(f[5].trim())));
                if (rows.length != Integer.parseInt(f[2].trim()) * Integer.parseInt(f[3].trim())) {
                    throw new IOException("ZBITMAP data does not fill its rows");
                }
                token.reset();
            } else if (text.endsWith("\r\n")) {
                String command = text.trim();
                token.reset();
                if (command.startsWith("DENSITY ")) {
                    density = Integer.parseInt(command.substring(8).trim());
                } else if (command.startsWith("PRINT")) {
                    toApp.write(print().getBytes(StandardCharsets.US_ASCII));
                    toApp.flush();
                }
            }
        }
    }

    private int status() {
        return labels == 0 ? 1 : battery < 10 ? 6 : 0;
    }

    private String print() {
        int status = status();
        if (status != 0) {
            return "{\"printResult\":\"fail\",\"printMsg\":\"" + status + "\"}\r\n";
        }
        labels--;
        battery--;
        printed++;
        return "{\"printResult\":\"success\",\"printMsg\":\"0\"}\r\n";
    }

    private void sendStatus(OutputStream toApp) throws IOException {
        String json = "{\"brand\":\"BrivoZo\",\"printerStatus\":" + status() + ",\"battery\":" + battery
                + ",\"softVer\":\"1.0.3\",\"serial\":\"" + serial + "\",\"density\":" + density
                + ",\"printedNum\":" + printed + ",\"overheatingNum\":0}\r\n";
        // Three chunks, as a link with a small packet size delivers it.
        int first = json.indexOf(",\"softVer\""), second = json.indexOf(",\"printedNum\"");
        for (String chunk : new String[] {json.substring(0, first), json.substring(first, second), json.substring(second)}) {
            toApp.write(chunk.getBytes(StandardCharsets.US_ASCII));
            toApp.flush();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    private static String readName(InputStream in) throws IOException {
        StringBuilder name = new StringBuilder();
        for (int b; (b = in.read()) > 0; ) {
            name.append((char) b);
        }
        return name.toString();
    }

    private static byte[] inflate(byte[] data) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("truncated ZBITMAP data");
                }
                out.write(buffer, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
