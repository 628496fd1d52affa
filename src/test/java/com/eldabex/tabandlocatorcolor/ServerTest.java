package com.eldabex.tabandlocatorcolor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.ConsoleServer;

/**
 * Starts the stand-in server in a fresh folder with the plug-in from the test class path, loaded
 * through its plugin.yml as the server loads a jar from plugins/, and drives it by console lines.
 */
abstract class ServerTest {
    @TempDir
    Path folder;
    ConsoleServer server;

    /**
     * Also a restart: a new server on the same folder, with no one online.
     */
    @BeforeEach
    void start() throws Exception {
        server = new ConsoleServer(folder.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        ClassLoader loader = getClass().getClassLoader();
        server.load(loader, loader.getResource("plugin.yml"));
    }

    /**
     * What the console lines printed.
     */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.execute(line));
        return out.toString();
    }

    Path data(String file) {
        return folder.resolve("plugins/TabAndLocatorColor/" + file);
    }

    String read(String file) throws IOException {
        return Files.readString(data(file));
    }

    void replace(String file, String from, String to) throws IOException {
        String text = read(file);
        if (!text.contains(from)) throw new IllegalArgumentException(file + " lacks " + from);
        Files.writeString(data(file), text.replace(from, to), StandardCharsets.UTF_8);
    }

    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * The § codes of a hex colour, as the tab list and item names hold it.
     */
    static String color(String hex) {
        return net.md_5.bungee.api.ChatColor.of(hex).toString();
    }

    static void assertShows(String out, String... lines) {
        for (String line : lines) assertTrue(out.contains(line), () -> "missing: " + line + "\nin:\n" + out);
    }
}
