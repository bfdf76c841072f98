// Stand-in for the radio stations' SHOUTcast v1 servers, for the app's tests and localhost demo.
//
// Start from the command line (one station per argument, each on its own port, bound to loopback):
//   java stubs/StationServer.java 18111="Blue Lagoon - Sea Breeze" 18112="Analog Drive - Neon Streets" 18113
//   PORT=TITLE  station whose stream carries ICY metadata with StreamTitle=TITLE
//   PORT        station whose stream carries no ICY metadata at all
// Start in-process (tests): try (StationServer s = StationServer.start(0, "Artist - Song")) { s.port(); ... }
//
// Each station answers GET /7.html with the SHOUTcast v1 status line and any other GET with an endless
// 128 kbps stream of silent MP3 frames; when the station has metadata and the request sent "Icy-MetaData: 1",
// a metadata block follows every 8192 audio bytes. All reported numbers are live state.
package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public final class StationServer implements Closeable {
    public static final int BITRATE = 128;
    public static final int MAX_LISTENERS = 32;
    public static final int METAINT = 8192;

    /** One MPEG-1 Layer III frame, 128 kbps, 44.1 kHz, mono: 144*128000/44100 = 417 bytes, all-zero = silence. */
    private static final byte[] FRAME = new byte[417];
    static {
        FRAME[0] = (byte) 0xFF; FRAME[1] = (byte) 0xFB; FRAME[2] = (byte) 0x90; FRAME[3] = (byte) 0xC4;
    }
    /** Bytes sent without pacing right after connecting (like SHOUTcast's burst-on-connect). */
    private static final int BURST = 16384;

    private final ServerSocket server;
    private final Thread acceptThread;
    private final boolean metadata;
    private final String name;
    private volatile String title;
    private volatile boolean closed;
    private final Set<Socket> connections = new HashSet<>(); // all open client sockets; guarded by this
    private final List<Socket> listeners = new ArrayList<>(); // sockets currently streaming; guarded by this
    private int peak;                                          // guarded by this

    /** Starts a station on {@code port} (0 = any free port). A null title means a station without ICY metadata. */
    public static StationServer start(int port, String titleOrNull) throws IOException {
        ServerSocket ss = new ServerSocket();
        try {
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        } catch (IOException e) {
            ss.close();
            throw e;
        }
        return new StationServer(ss, titleOrNull);
    }

    private StationServer(ServerSocket server, String titleOrNull) {
        this.server = server;
        this.metadata = titleOrNull != null;
        this.title = titleOrNull == null ? "" : titleOrNull;
        this.name = "Station " + server.getLocalPort();
        acceptThread = new Thread(this::acceptLoop, "station-" + server.getLocalPort());
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int port() { return server.getLocalPort(); }
    public String name() { return name; }
    public boolean hasMetadata() { return metadata; }
    public String title() { return title; }
    /** Changes the StreamTitle sent in subsequent metadata blocks and reported by /7.html. */
    public void setTitle(String title) { this.title = title == null ? "" : title; }
    public synchronized int listeners() { return listeners.size(); }
    public synchronized int peakListeners() { return peak; }
    public synchronized int uniqueListeners() {
        return (int) listeners.stream().map(Socket::getInetAddress).distinct().count();
    }

    /** Stops accepting, closes every client socket and frees the port. Idempotent. */
    @Override
    public void close() {
        List<Socket> open;
        synchronized (this) {
            if (closed) return;
            closed = true;
            open = new ArrayList<>(connections);
            listeners.clear();
        }
        closeQuietly(server);
        open.forEach(StationServer::closeQuietly);
        try { // the port is only really free once the thread blocked in accept() has let go of it
            acceptThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void acceptLoop() {
        while (!closed) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                continue; // loop ends once closed
            }
            synchronized (this) {
                if (closed) { closeQuietly(s); return; }
                connections.add(s);
            }
            Thread t = new Thread(() -> serve(s), "station-" + port() + "-client");
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(10_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String requestLine = readLine(in);
            String[] req = requestLine == null ? new String[0] : requestLine.split(" ");
            if (req.length < 2 || !req[0].equals("GET")) return;
            boolean wantsMeta = false;
            String h;
            while ((h = readLine(in)) != null && !h.isEmpty()) {
                int c = h.indexOf(':');
                if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase("Icy-MetaData")
                        && h.substring(c + 1).trim().equals("1")) wantsMeta = true;
            }
            if (h == null) return; // headers not terminated by a blank line
            OutputStream out = s.getOutputStream();
            if (req[1].split("\\?", 2)[0].equals("/7.html")) {
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n" + statusBody())
                        .getBytes(StandardCharsets.UTF_8));
                out.flush();
                return;
            }
            boolean full;
            synchronized (this) {
                full = closed || listeners.size() >= MAX_LISTENERS;
                if (!full) {
                    listeners.add(s);
                    peak = Math.max(peak, listeners.size());
                }
            }
            if (full) {
                out.write("HTTP/1.0 503 Service Unavailable\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try {
                boolean withMeta = metadata && wantsMeta;
                // Uses an HTTP/1.0 status line, unlike a SHOUTcast v1 server, which answers stream
                // requests with an ICY 200 OK line.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + name + "\r\nicy-br: "
                        + BITRATE + "\r\n" + (withMeta ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n")
                        .getBytes(StandardCharsets.UTF_8));
                stream(out, withMeta);
            } finally {
                synchronized (this) { listeners.remove(s); }
            }
        } catch (IOException | InterruptedException e) {
            // client went away, sent garbage, or the station was closed
        } finally {
            synchronized (this) { connections.remove(s); }
        }
    }

    private synchronized String statusBody() {
        // The second field is always 1 in this stub, whereas a SHOUTcast server reports in that
        // field whether a source is connected.
        return "<html><body>" + listeners.size() + ",1," + peak + "," + MAX_LISTENERS + "," + uniqueListeners()
                + "," + BITRATE + "," + (metadata ? title : "") + "</body></html>";
    }

    /** Writes silent MP3 frames paced at the frames' real rate, with a metadata block every METAINT bytes. */
    private void stream(OutputStream out, boolean withMeta) throws IOException, InterruptedException {
        long start = System.nanoTime(), sent = 0;
        int frameOffset = 0, untilMeta = METAINT;
        while (!closed) {
            int n = Math.min(FRAME.length - frameOffset, withMeta ? untilMeta : Integer.MAX_VALUE);
            out.write(FRAME, frameOffset, n);
            frameOffset = (frameOffset + n) % FRAME.length;
            sent += n;
            if (withMeta && (untilMeta -= n) == 0) {
                out.write(metadataBlock(title));
                untilMeta = METAINT;
            }
            // each 417-byte frame lasts 1152 samples at 44100 Hz
            long dueMs = (sent - BURST) * 1152 * 1000 / (FRAME.length * 44100L);
            long sleepMs = dueMs - (System.nanoTime() - start) / 1_000_000;
            if (sleepMs > 0) Thread.sleep(sleepMs);
        }
    }

    /** Length byte N, then StreamTitle='...'; zero-padded to N*16 bytes with at least two trailing zeros. */
    static byte[] metadataBlock(String title) {
        int max = 255 * 16 - 2;
        String t = title.length() > max ? title.substring(0, max) : title;
        byte[] text;
        while ((text = ("StreamTitle='" + t + "';").getBytes(StandardCharsets.UTF_8)).length > max) {
            t = t.substring(0, t.length() - 1);
        }
        int n = (text.length + 2 + 15) / 16;
        byte[] block = new byte[1 + n * 16];
        block[0] = (byte) n;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    /** Reads one CRLF- or LF-terminated line; null on end of stream or an over-long line. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != '\n'; ) {
            if (b < 0 || line.size() > 8192) return null;
            line.write(b);
        }
        String s = line.toString(StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static void closeQuietly(Closeable c) {
        try { c.close(); } catch (IOException ignored) { }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: java StationServer.java PORT[=TITLE]...");
            System.exit(2);
        }
        for (String arg : args) {
            int eq = arg.indexOf('=');
            StationServer s = start(Integer.parseInt(eq < 0 ? arg : arg.substring(0, eq)),
                    eq < 0 ? null : arg.substring(eq + 1));
            System.out.println("station " + s.port() + " listening");
        }
        System.out.flush();
        new CountDownLatch(1).await(); // stations run on daemon threads; block forever
    }
}
