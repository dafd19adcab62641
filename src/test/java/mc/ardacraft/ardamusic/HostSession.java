package mc.ardacraft.ardamusic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the stand-in host started in its own JVM on a game folder, fed typed commands, with
 * everything it prints kept in order.
 */
public final class HostSession implements AutoCloseable {
    public final Path gameDir;
    private final Process process;
    private final PrintWriter in;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    public final List<String> output = new ArrayList<>();

    public HostSession(Path gameDir) throws IOException {
        this.gameDir = gameDir;
        // Runs the same java binary and classpath as the test JVM so host.Host and the mod classes
        // load. Stderr is merged so stack traces show up in the output too.
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "host.Host", gameDir.toString())
                .redirectErrorStream(true).start();
        in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        // Drains stdout continuously so the host never blocks on a full pipe. Lines are queued in
        // the order they were printed.
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
            // End-of-stream marker, so await and finish stop at once instead of waiting out their
            // timeouts.
            lines.add("<eof>");
        });
        // Daemon, so a host that never closes its output cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** A game folder with .ogg files of the given sizes in bytes (name, size, name, size, ...). */
    public static Path gameDir(Path root, Object... tracks) throws IOException {
        Path library = root.resolve("config/arda-music/library");
        Files.createDirectories(library);
        // Arguments alternate name and size. An odd count or a wrong type throws before the host
        // starts.
        for (int i = 0; i < tracks.length; i += 2) {
            addTrack(library.resolve((String) tracks[i]), (Integer) tracks[i + 1]);
        }
        return root;
    }

    public static void addTrack(Path file, int size) throws IOException {
        // Size must be at least 4 or the arraycopy throws. After the "OggS" header the file is
        // zero bytes. The size reappears in the host's play lines, for example "0.175 400000".
        byte[] data = new byte[size];
        System.arraycopy("OggS".getBytes(StandardCharsets.US_ASCII), 0, data, 0, 4);
        Files.write(file, data);
    }

    /** Runs a whole session: the commands, then quit; returns all it printed. */
    public static List<String> run(Path gameDir, String... commands) throws Exception {
        try (HostSession host = new HostSession(gameDir)) {
            host.send(commands);
            return host.finish();
        }
    }

    public void send(String... commands) {
        for (String command : commands) {
            in.println(command);
        }
    }

    /** Waits until a printed line contains the text; returns the lines up to it. */
    public List<String> await(String text) throws InterruptedException {
        List<String> seen = new ArrayList<>();
        while (true) {
            // Allows 30 s per line. A silent or exited host fails the test and lists everything
            // printed so far.
            String line = lines.poll(30, TimeUnit.SECONDS);
            if (line == null || line.equals("<eof>")) {
                throw new AssertionError("host never printed \"" + text + "\"; printed " + output);
            }
            output.add(line);
            seen.add(line);
            if (line.contains(text)) {
                return seen;
            }
        }
    }

    /**
     * Sends quit and collects lines until the host exits or stays silent for 60 s. The returned
     * list also holds the lines earlier consumed by await.
     */
    public List<String> finish() throws InterruptedException {
        send("quit");
        while (true) {
            String line = lines.poll(60, TimeUnit.SECONDS);
            if (line == null || line.equals("<eof>")) {
                return output;
            }
            output.add(line);
        }
    }

    /** The lines printed between the n-th and the next "sounds" command, which the tests use as markers. */
    public static String chunk(List<String> out, int n) {
        StringBuilder text = new StringBuilder();
        int seen = 0;
        for (String line : out) {
            // Marker lines are counted, not copied. Chunk 0 is everything before the first marker.
            // For [a, "[sounds] x", b], chunk 0 is "a\n" and chunk 1 is "b\n".
            if (line.startsWith("[sounds]")) {
                seen++;
            } else if (seen == n) {
                text.append(line).append('\n');
            }
        }
        return text.toString();
    }

    /** A file under config/arda-music/. */
    public static String config(Path gameDir, String name) throws IOException {
        return Files.readString(gameDir.resolve("config/arda-music").resolve(name));
    }

    @Override
    public void close() {
        // Reached through try-with-resources in run, so the host is stopped even when a send or
        // await throws.
        process.destroy();
    }
}
