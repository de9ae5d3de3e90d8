/*
 * Stand-in for the internet: a small HTTP server on the loopback address (127.0.0.1, a free
 * port) that the start and the tests run instead of the game's download servers. GET and HEAD
 * serve the files under one folder (404 when missing, "Range: bytes=a-b" answered with 206 or
 * 416); POST echoes the request's body back. It stops itself after maxLifeMs at the latest.
 * The Lua stand-in's {"serve": folder} line starts one for the rest of the run (serve), and
 * expand puts its address in place of ${server} in the lines after it.
 */
package com.torbenix.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LoopbackFileServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final long RUN_LIFE_MS = 10 * 60 * 1000;
    private static LoopbackFileServer running;
    private final HttpServer server;
    private final ExecutorService executor;
    private final File root;

    private LoopbackFileServer(File root, long maxLifeMs) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newFixedThreadPool(6, r -> {
            Thread thread = new Thread(r, "loopback_file_server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        new Timer("loopback_file_server_bound", true).schedule(new TimerTask() {
            @Override
            public void run() {
                stop();
            }
        }, maxLifeMs);
    }

    /** Serves the folder on a free loopback port until stop() or maxLifeMs. */
    public static LoopbackFileServer start(File root, long maxLifeMs) throws IOException {
        return new LoopbackFileServer(root, maxLifeMs);
    }

    /** Serves the folder for the rest of the run (ten minutes at most), instead of any before. */
    public static synchronized String serve(File root) throws IOException {
        if (running != null)
            running.stop();
        running = start(root, RUN_LIFE_MS);
        return running.url();
    }

    /** The script line with ${server} replaced by the address of the server that serve started. */
    public static synchronized String expand(String line) {
        return running == null ? line : line.replace("${server}", running.url());
    }

    /** http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if ("POST".equals(method)) {
                byte[] body = readAll(exchange.getRequestBody());
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null)
                    exchange.getResponseHeaders().set("Content-Type", type);
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                return;
            }
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long length = file.length();
            long from = 0;
            long to = length - 1;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                Matcher m = RANGE.matcher(range.trim());
                boolean ok = m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
                if (ok && m.group(1).isEmpty()) {
                    from = Math.max(0, length - Long.parseLong(m.group(2)));
                } else if (ok) {
                    from = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty())
                        to = Math.min(to, Long.parseLong(m.group(2)));
                }
                if (!ok || from > to) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
            }
            long size = to - from + 1;
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if ("HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(size));
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            exchange.sendResponseHeaders(status, size == 0 ? -1 : size);
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                in.seek(from);
                OutputStream out = exchange.getResponseBody();
                byte[] buffer = new byte[8192];
                while (size > 0) {
                    int n = in.read(buffer, 0, (int) Math.min(buffer.length, size));
                    if (n < 0)
                        break;
                    out.write(buffer, 0, n);
                    size -= n;
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
