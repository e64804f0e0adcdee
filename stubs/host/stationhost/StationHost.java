package stationhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the stations' and podcasts' web hosts, which can't be reached from here. It serves
 * the files of one folder (audio files, playlist files, a podcast feed), a live stream at /stream
 * (the first .mp3 of its live/ folder, sent in a loop), and the SHOUTCAST-style status page /7.html computed
 * from its own state: current listeners are the open /stream connections, unique listeners the
 * distinct addresses that have listened, the peak the most at once, the bitrate read from the
 * streamed file's first MPEG frame, and the song title the streamed file's name.
 *
 * Start: java stubs/host/stationhost/StationHost.java [port] [folder]  (8181 and stubs/host/www)
 */
public final class StationHost
{
    public static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final File folder;
    private final AtomicInteger listeners = new AtomicInteger();
    private final Set<String> uniqueListeners = new HashSet<>();
    private volatile int peakListeners;

    private StationHost(int port, File folder) throws IOException
    {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "station-host");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serve);
        server.start();
    }

    public static StationHost start(int port, File folder) throws IOException
    {
        return new StationHost(port, folder);
    }

    public void stop()
    {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException
    {
        int port = (args.length > 0 ? Integer.parseInt(args[0]) : 8181);
        File folder = new File(args.length > 1 ? args[1] : "stubs/host/www");
        start(port, folder);
        System.out.println("Station host on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
    }

    private void serve(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        try
        {
            if (path.equals("/stream"))
            {
                stream(exchange);
            }
            else if (path.equals("/7.html"))
            {
                status(exchange);
            }
            else
            {
                file(exchange, new File(folder, path.substring(1)));
            }
        }
        finally
        {
            exchange.close();
        }
    }

    private void file(HttpExchange exchange, File file) throws IOException
    {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(folder.getCanonicalPath()))
        {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private static String contentType(String name)
    {
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".pls")) return "audio/x-scpls";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".xml")) return "application/rss+xml";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    /** Sends the live file over and over until the listener goes away. */
    private void stream(HttpExchange exchange) throws IOException
    {
        File live = streamFile();
        if (live == null)
        {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] audio = Files.readAllBytes(live.toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        synchronized (uniqueListeners)
        {
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress() + ":" + exchange.getRequestHeaders().getFirst("User-Agent"));
        }
        int now = listeners.incrementAndGet();
        peakListeners = Math.max(peakListeners, now);
        try (OutputStream out = exchange.getResponseBody())
        {
            while (true)
            {
                out.write(audio);
                out.flush();
                Thread.sleep(250);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // the listener has gone
        }
        finally
        {
            listeners.decrementAndGet();
        }
    }

    /** currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
    private void status(HttpExchange exchange) throws IOException
    {
        File stream = streamFile();
        boolean online = (stream != null);
        int unique;
        synchronized (uniqueListeners)
        {
            unique = uniqueListeners.size();
        }
        String title = (online ? stream.getName().replaceFirst("\\.mp3$", "") : "");
        String body = "<html><body>" + listeners.get() + "," + (online ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                + unique + "," + (online ? bitrate(stream) : 0) + "," + title + "</body></html>";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /** The first .mp3 of the live/ folder, or null when there is none and the station is off air. */
    private File streamFile()
    {
        File[] files = new File(folder, "live").listFiles((dir, name) -> name.endsWith(".mp3"));
        if (files == null || files.length == 0) return null;
        java.util.Arrays.sort(files);
        return files[0];
    }

    /** Kilobits per second from the first MPEG-1 Layer III frame header, after any ID3v2 tag. */
    static int bitrate(File file) throws IOException
    {
        byte[] data = Files.readAllBytes(file.toPath());
        int i = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3')
        {
            i = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        for (; i + 2 < data.length; i++)
        {
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xe0) == 0xe0) return kbps[(data[i + 2] & 0xf0) >> 4];
        }
        return 0;
    }
}
