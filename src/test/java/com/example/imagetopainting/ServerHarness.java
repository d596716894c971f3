/*
 * Runs the test server in-process in one folder, with the plug-in's data folder at
 * plugins/ImageToPainting. config and image prepare files before start, which enables the compiled
 * plug-in and waits for the server to go idle. run types lines and returns only what they printed.
 * A harness can be stopped and started again on the same folder to restart the server. The static
 * helpers make pictures, PNG bytes and a local HttpServer for URL sources.
 */
package com.example.imagetopainting;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.standin.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/** The stand-in server in-process, with the plug-in enabled from target/classes as a server enables it. */
final class ServerHarness implements AutoCloseable {
    final Path folder;
    final File data;
    private StandInServer server;
    /**
     * Index into the output where the current run began.
     */
    private int mark;

    ServerHarness(Path folder) {
        this.folder = folder;
        this.data = folder.resolve("plugins/ImageToPainting").toFile();
    }

    /** Writes the default config with each (text, replacement) pair applied; updates.url points at this machine. */
    ServerHarness config(String... pairs) throws IOException {
        data.mkdirs();
        String config = Files.readString(Path.of("src/main/resources/config.yml"))
                .replaceAll("url: .*", "url: http://127.0.0.1:9/latest");
        // Pairs are applied in order. replace is literal and changes every occurrence, so text
        // that is absent leaves the config as it was.
        for (int index = 0; index < pairs.length; index += 2) {
            config = config.replace(pairs[index], pairs[index + 1]);
        }
        Files.writeString(data.toPath().resolve("config.yml"), config);
        return this;
    }

    ServerHarness start(boolean vault) throws Exception {
        server = new StandInServer(folder.toFile(), vault);
        // The path is relative to the working directory, so the plug-in must already be compiled
        // into target/classes.
        server.start(new File("target/classes"));
        server.awaitIdle();
        return this;
    }

    ServerHarness start() throws Exception {
        return start(true);
    }

    /** Runs lines as typed and returns what the server printed for them. */
    String run(String... lines) throws InterruptedException {
        // The mark is taken before the first line, so the result includes the echoed "> line" of
        // each command.
        mark = server.output().size();
        for (String line : lines) {
            server.run(line);
            // Waiting after each line lets one command's scheduled and async work finish before
            // the next line is typed.
            server.awaitIdle();
        }
        List<String> out = server.output();
        return out.subList(mark, out.size()).stream().collect(Collectors.joining("\n"));
    }

    String all() {
        return String.join("\n", server.output());
    }

    void stop() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Override
    public void close() throws Exception {
        stop();
    }

    static void assertHas(String output, String... parts) {
        for (String part : parts) {
            assertTrue(output.contains(part), "expected <" + part + "> in:\n" + output);
        }
    }

    /** A w x h picture: a red-blue gradient with a yellow disc. */
    static BufferedImage picture(int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setPaint(new java.awt.GradientPaint(0, 0, Color.RED, width, height, Color.BLUE));
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.YELLOW);
        graphics.fillOval(width / 4, height / 4, width / 2, height / 2);
        graphics.dispose();
        return image;
    }

    static byte[] png(BufferedImage image) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    void image(String name, int width, int height) throws IOException {
        File file = new File(data, "images/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), png(picture(width, height)));
    }

    /** An HTTP server on this machine answering each path with (status, content type, body). */
    static HttpServer http(Object[]... routes) throws IOException {
        // Port 0 lets the system choose a free port, and url reads it back.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (Object[] route : routes) {
            http.createContext((String) route[0], exchange -> {
                byte[] body = (byte[]) route[3];
                if (route[2] != null) {
                    // A third element starting with / is sent as a Location header instead of a
                    // content type.
                    exchange.getResponseHeaders().add(((String) route[2]).startsWith("/") ? "Location" : "Content-Type",
                            (String) route[2]);
                }
                // An empty body is sent with length -1, which HttpServer takes as no response
                // body.
                exchange.sendResponseHeaders((int) route[1], body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        http.start();
        return http;
    }

    static String url(HttpServer http, String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }
}
