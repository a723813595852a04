// Stand-in for the app's two radio stations (HLS live streams), which can't be had. MyPlayService plays
// them through the ExoPlayer stand-in; the sample config names them as
//   http://radio-server.example/one/playlist.m3u8 and http://radio-server.example/two/playlist.m3u8
// (tests and runs map radio-server.example to this machine through a hosts file, see the pom's argLine).
//
// Run alone (port 80 needs root):   java stubs/server/RadioServer.java [PORT]
// Tests start it in-process:         HttpServer server = RadioServer.start(80); ... server.stop(0);
//
// GET /{one,two}/playlist.m3u8 -> a live HLS media playlist of the last three 2-second segments (the stations
//     count as on air for three segments at start, then one more every 2 s; #EXT-X-MEDIA-SEQUENCE counts
//     them; no #EXT-X-ENDLIST, so players reload it).
// GET /{one,two}/segN.wav      -> segment N: 2 s of a tone (8 kHz, 8-bit mono PCM WAV) made here, its pitch
//     set by the station and N. A segment not made yet, or any other path, gets 404.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RadioServer {
    public static final int SEGMENT_SECONDS = 2;
    static final int WINDOW = 3;
    static final int SAMPLE_RATE = 8000;
    private static final Pattern SEGMENT = Pattern.compile("seg(\\d{1,9})\\.wav");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        start(port);
        System.out.println("Radio stand-in on port " + port + ": /one/playlist.m3u8, /two/playlist.m3u8");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        long startMs = System.currentTimeMillis();
        for (String station : new String[] {"one", "two"}) {
            int baseHz = station.equals("one") ? 440 : 587;
            server.createContext("/" + station + "/", exchange -> {
                try {
                    long made = WINDOW + (System.currentTimeMillis() - startMs) / (SEGMENT_SECONDS * 1000L);
                    serve(exchange, station, baseHz, made - 1);
                } finally {
                    exchange.close();
                }
            });
        }
        server.start();
        return server;
    }

    private static void serve(HttpExchange exchange, String station, int baseHz, long lastSegment) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(station.length() + 2);
        Matcher segment = SEGMENT.matcher(name);
        if (!exchange.getRequestMethod().equals("GET")) {
            send(exchange, 405, "text/plain", new byte[0]);
        } else if (name.equals("playlist.m3u8")) {
            long first = Math.max(0, lastSegment - WINDOW + 1);
            StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                    + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
            for (long n = first; n <= lastSegment; n++) {
                playlist.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\nseg").append(n).append(".wav\n");
            }
            send(exchange, 200, "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
        } else if (segment.matches() && Long.parseLong(segment.group(1)) <= lastSegment) {
            send(exchange, 200, "audio/wav", tone(baseHz + 55 * (int) (Long.parseLong(segment.group(1)) % 4)));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** A WAV file of SEGMENT_SECONDS of a sine tone. */
    static byte[] tone(int hz) {
        int samples = SAMPLE_RATE * SEGMENT_SECONDS;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples);
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeLe(out, 36 + samples, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeLe(out, 16, 4); // fmt chunk size
        writeLe(out, 1, 2); // PCM
        writeLe(out, 1, 2); // mono
        writeLe(out, SAMPLE_RATE, 4);
        writeLe(out, SAMPLE_RATE, 4); // bytes per second
        writeLe(out, 1, 2); // block align
        writeLe(out, 8, 2); // bits per sample
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeLe(out, samples, 4);
        for (int i = 0; i < samples; i++) {
            out.write(128 + (int) Math.round(60 * Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE)));
        }
        return out.toByteArray();
    }

    private static void writeLe(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >>> (8 * i));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
