// Stand-in printer (a device): keeps every byte it receives over TCP or a stream pair, answers the status query of
// its current command language (ESC, TSC or CPCL) with one "ready" byte 0x00 and ignores the other languages'
// queries, counts self-test page requests and takes a new command language when asked to switch.
package standin;

import com.gprinter.command.FactoryCommand;
import com.gprinter.command.FactoryCommand.printerMode;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class StandInPrinter {

    // Status queries by mode ordinal: ESC, TSC, CPCL.
    private static final byte[][][] QUERIES = {{{0x10, 0x04, 0x02}, {0x1D, 0x72, 0x01}}, {{0x1B, 0x21, 0x3F}}, {{0x1B, 0x68}}};

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<Closeable> open = new ArrayList<>();
    private printerMode mode;
    private int selfTests;

    public StandInPrinter(String mode) {
        this.mode = printerMode.valueOf(mode);
    }

    public int listen(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        synchronized (this) {
            open.add(server);
        }
        thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    synchronized (this) {
                        open.add(s);
                    }
                    serve(s.getInputStream(), s.getOutputStream());
                }
            } catch (IOException e) {
                // closed
            }
        });
        return server.getLocalPort();
    }

    public void serve(InputStream in, OutputStream out) {
        thread(() -> {
            byte[] buf = new byte[4096], win = new byte[8];
            try (in; out) {
                for (int n; (n = in.read(buf)) > 0; ) {
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    synchronized (this) {
                        received.write(buf, 0, n);
                        for (int i = 0; i < n; i++) {
                            // The last bytes of this stream, so a sequence split between reads still matches.
                            System.arraycopy(win, 1, win, 0, win.length - 1);
                            win[win.length - 1] = buf[i];
                            for (printerMode m : printerMode.values()) {
                                if (endsWith(win, FactoryCommand.printSelfTest(m))) selfTests++;
                                if (endsWith(win, FactoryCommand.changPrinterMode(m))) mode = m;
                            }
                            for (byte[] q : QUERIES[mode.ordinal()]) {
                                if (endsWith(win, q)) reply.write(0);
                            }
                        }
                    }
                    out.write(reply.toByteArray());
                    out.flush();
                }
            } catch (IOException e) {
                // connection ended
            }
        });
    }

    private static boolean endsWith(byte[] win, byte[] seq) {
        for (int i = 1; i <= seq.length; i++) {
            if (win[win.length - i] != seq[seq.length - i]) return false;
        }
        return true;
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "stand-in printer");
        t.setDaemon(true);
        t.start();
    }

    public synchronized byte[] received() {
        return received.toByteArray();
    }

    // The printable text: the ESC/POS and factory commands the builders emit are skipped with their parameters,
    // other bytes below 0x20 (except line feed) and 0x7F are dropped.
    public synchronized String text() {
        byte[] r = received.toByteArray();
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        for (int i = 0; i < r.length; i++) {
            int b = at(r, i);
            if (b == 0x1B || b == 0x1D || b == 0x10 || b == 0x1F) {
                i += params(r, i);
            } else if (b >= 0x20 && b != 0x7F || b == '\n') {
                t.write(b);
            }
        }
        return new String(t.toByteArray(), Charset.forName("GB18030"));
    }

    // How many bytes after r[i] belong to the command starting there.
    private static int params(byte[] r, int i) {
        switch (at(r, i) << 8 | at(r, i + 1)) {
            case 0x1B21: case 0x1B61: case 0x1B64: case 0x1D48: case 0x1D68: case 0x1D77: case 0x1D72: case 0x1004:
                return 2;
            case 0x1B68: return 1;
            case 0x1B70: case 0x1014: case 0x1F1B: return 4;
            case 0x1D56: return 3;
            case 0x1D6B: return 3 + at(r, i + 3);
            case 0x1D28: return 4 + at(r, i + 3) + 256 * at(r, i + 4);
            case 0x1D76: return 7 + (at(r, i + 4) + 256 * at(r, i + 5)) * (at(r, i + 6) + 256 * at(r, i + 7));
            default: return 0;
        }
    }

    private static int at(byte[] r, int i) {
        return i < r.length ? r[i] & 255 : 0;
    }

    public synchronized String mode() {
        return mode.name();
    }

    public synchronized int selfTests() {
        return selfTests;
    }

    public synchronized void close() {
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException e) {
                // already closed
            }
        }
        open.clear();
    }
}
