package com.eldabex.tabandlocatorcolor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on, related cases grouped, run as the console runs them.
 */
class RulesTest extends ServerTest {

    @Test
    void malformedHexIsRefusedAndNeverUsed() throws Exception {
        run("join Alice");
        String before = read("players.yml");
        assertEquals("Alice: That is not a valid colour: use a colour name or #RRGGBB.\n", run("cmd Alice locatorcolor set #GGGGGG"));
        assertEquals(before, read("players.yml"));

        replace("players.yml", "'#F9FFFE'", "'#gggggg'");
        start();
        assertEquals("Alice joined\n", run("join Alice"));
    }
}
