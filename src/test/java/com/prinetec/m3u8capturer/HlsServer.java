package com.prinetec.m3u8capturer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Serves a folder over HTTP on 127.0.0.1, can fail or hold chosen paths, and makes HLS with ffmpeg. */
class HlsServer implements AutoCloseable {

    final File root;
    final Set<String> failing = ConcurrentHashMap.newKeySet();
    volatile String heldPath;
    final CountDownLatch reached = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    HlsServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals(heldPath)) {
                reached.countDown();
                try {
                    // The wait is capped so a test that never releases still lets the handler
                    // finish; an interrupt simply continues serving.
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            File file = new File(root, path);
            if (failing.contains(path) || !file.isFile()) {
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // The exact length is announced before the copy, so the response is not chunked.
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Writes dir/index.m3u8 and dir/seg*.ts: a test picture with a tone, AES-128 encrypted when keyInfo is given. */
    void makeHls(String dir, double seconds, double segmentSeconds, File keyInfo) throws Exception {
        File out = new File(root, dir);
        out.mkdirs();
        // No key option is added when keyInfo is null, so the segments stay clear.
        String key = keyInfo == null ? "" : "-hls_key_info_file " + keyInfo.getAbsolutePath() + " ";
        // "-hls_list_size 0" keeps every segment in index.m3u8, and "-g 2" puts a keyframe every
        // two frames (0.2 s at rate 10), so segments can be cut near segmentSeconds.
        ffmpeg("-y -f lavfi -i testsrc=size=64x48:rate=10 -f lavfi -i sine=frequency=440:sample_rate=22050 -t " + seconds
                + " -c:v libx264 -g 2 -c:a aac -f hls -hls_time " + segmentSeconds + " -hls_list_size 0 " + key
                + "-hls_segment_filename " + out + "/seg%d.ts " + out + "/index.m3u8");
    }

    static String ffmpeg(String args) throws Exception {
        return run("ffmpeg -v error " + args);
    }

    /** Duration in seconds of a media file, as ffprobe reads it. */
    static double duration(File file) throws Exception {
        // "csv=p=0" prints only the number, so trimming the line is enough to parse it.
        return Double.parseDouble(run("ffprobe -v error -show_entries format=duration -of csv=p=0 " + file).trim());
    }

    private static String run(String command) throws Exception {
        // The command is split at every space, so no argument or path may contain one. Merging
        // stderr puts the tool's error text into the exception.
        Process process = new ProcessBuilder(command.split(" ")).redirectErrorStream(true).start();
        // All output is read before waitFor, so the process cannot stall on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException(command + ": " + output);
        }
        return output;
    }

    @Override
    public void close() {
        // The release comes first so that a handler still held returns before the server stops.
        release.countDown();
        server.stop(0);
    }
}
