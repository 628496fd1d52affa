package com.eldabex.tabandlocatorcolor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * One test for each job of shared/JOBS.md, run as the console runs it.
 */
class JobsTest extends ServerTest {

    @Test
    void enableAndFirstJoin() throws IOException {
        for (String file : List.of("config.yml", "players.yml", "lang/messages_en_us.yml", "lang/messages_de_de.yml")) {
            assertTrue(Files.exists(data(file)), file);
        }
        String out = run("join Alice");
        assertTrue(out.contains("CONSOLE runs: waypoint modify Alice color hex F9FFFE"), out);
        assertTrue(out.contains("Alice tab-list name: " + color("#F9FFFE") + "■ §rAlice"), out);
        assertTrue(read("players.yml").contains(uuid("Alice") + ": '#F9FFFE'"));
        assertTrue(run("cmd Alice locatorcolor").contains("Alice: Usage: /locatorcolor"));
    }
}
