/*
 * Drives the plug-in with console lines (joins, player commands, inventory clicks and tab
 * completion) and checks the printed output and the files in its data folder. Each test gets a
 * fresh temporary folder and server, so state carries only between calls in one method, or across
 * start(), which restarts on the same folder. Edits made with replace take effect only after a
 * reload command or a restart. Expected colours are built with color so they match the § sequences
 * the server prints.
 */
package com.eldabex.tabandlocatorcolor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * One test for each job of shared/JOBS.md, run as the console runs it, each with one harmless
 * mistake that the job's code checks for.
 */
class JobsTest extends ServerTest {
    /**
     * The colour the first player to join gets, and the one a reset goes back to.
     */
    static final String WHITE = color("#F9FFFE");
    /**
     * The colour the second player gets on first join, as Bob does in these tests.
     */
    static final String ORANGE = color("#F9801D");

    @Test
    void enableAndFirstJoin() throws IOException {
        // All four files must exist as soon as the plug-in is enabled, before anyone joins.
        for (String file : List.of("config.yml", "players.yml", "lang/messages_en_us.yml", "lang/messages_de_de.yml")) {
            assertTrue(Files.exists(data(file)), file);
        }
        // The waypoint is set through the console, and §r after the square keeps the name itself
        // uncoloured.
        assertShows(run("join Alice"), "CONSOLE runs: waypoint modify Alice color hex F9FFFE",
                "Alice tab-list name: " + WHITE + "■ §rAlice");
        // Saved under the offline-mode UUID and quoted, since a bare # would start a YAML comment.
        assertShows(read("players.yml"), uuid("Alice") + ": '#F9FFFE'");
        // With no subcommand, the main usage line is printed.
        assertShows(run("cmd Alice locatorcolor"), "Alice: Usage: /locatorcolor <");
    }

    @Test
    void setOwnColour() throws IOException {
        run("join Alice");
        // The name red gives #B02E26, and the waypoint, tab-list name and message all carry that
        // same value.
        assertShows(run("cmd Alice locatorcolor set red"), "CONSOLE runs: waypoint modify Alice color hex B02E26",
                "Alice tab-list name: " + color("#B02E26") + "■ §rAlice", "Alice: Your colour is now #B02E26.");
        assertShows(read("players.yml"), uuid("Alice") + ": '#B02E26'");
        // assertEquals, not assertShows, proves that a missing argument prints the usage line and
        // nothing more.
        assertEquals("Alice: Usage: /locatorcolor set <colour name or #RRGGBB>\n", run("cmd Alice locatorcolor set"));
    }

    @Test
    void resetOwnColour() {
        run("join Alice", "cmd Alice locatorcolor set red");
        // Reset sends the waypoint back to #F9FFFE, Alice's first-join colour.
        assertShows(run("cmd Alice locatorcolor reset"), "waypoint modify Alice color hex F9FFFE", "Alice: Your colour has been reset.");
        // The misspelt "rest" is not taken as reset; it falls back to the main usage.
        assertShows(run("cmd Alice locatorcolor rest"), "Alice: Usage: /locatorcolor <");
    }

    @Test
    void mainGui() throws IOException {
        // Alice is op so that she may later open the screen for Bob.
        run("join Alice op", "join Bob");
        String out = run("cmd Alice locatorcolor gui");
        // In SIMPLE mode the 45-slot screen holds wool from slot 0 (white) to 15 (black), levers
        // for statuses from 36, and the close barrier at 40.
        assertShows(out, "Alice opened \"Choose your colour\" (45 slots)", "Alice   0 WHITE_WOOL " + WHITE + "White [",
                "Alice   15 BLACK_WOOL", "Alice   36 LEVER " + color("#FF5555") + "AFK [Not selected", "Alice   38 LEVER",
                "Alice   40 BARRIER Close");
        // SIMPLE mode must not show any palette buttons.
        assertFalse(out.contains("STAINED_GLASS"), out);
        replace("config.yml", "gui-mode: SIMPLE", "gui-mode: ADVANCED");
        run("cmd Alice locatorcolor reload");
        // ADVANCED mode adds palette buttons from 18 (white) to 33 (black); opening the screen for
        // Bob needs op.
        assertShows(run("cmd Alice locatorcolor gui Bob"), "Alice   18 WHITE_STAINED_GLASS White palette", "Alice   33 BLACK_STAINED_GLASS");
        // The test server grants permissions to ops only, so non-op Bob may not open another
        // player's screen.
        assertShows(run("cmd Bob locatorcolor gui Alice"), "Bob: You don't have permission to do that.");
        // Zed never joined, so no online player matches.
        assertShows(run("cmd Alice locatorcolor gui Zed"), "Alice: That player is not online.");
    }

    @Test
    void guiClicks() throws Exception {
        // The mode is changed before start(), so the restart reads it and no reload is needed.
        replace("config.yml", "gui-mode: SIMPLE", "gui-mode: ADVANCED");
        start();
        run("join Alice op", "cmd Alice locatorcolor gui");
        // Slot 14 opens the 54-slot red palette; the click is cancelled so the item stays in
        // place.
        assertShows(run("click Alice 14"), "Alice opened \"Palette: Red\" (54 slots)", "Alice click on 14 cancelled");
        // In a palette, 45 goes back to the main screen and 49 closes; in the main screen, 18
        // opens the white palette.
        assertShows(run("click Alice 45"), "Alice opened \"Choose your colour\"");
        assertShows(run("click Alice 18"), "Alice opened \"Palette: White\"");
        assertShows(run("click Alice 49"), "Alice closed the inventory");
        run("cmd Alice locatorcolor gui");
        // Choosing AFK reopens the screen, where the selected status shows as a redstone torch
        // instead of a lever.
        assertShows(run("click Alice 36"), "Alice: Your status is now AFK.", "Alice opened", "Alice   36 REDSTONE_TORCH");
        assertShows(run("click Alice 40"), "Alice closed the inventory", "Alice click on 40 cancelled");
        run("cmd Alice locatorcolor gui", "click Alice 14");
        // Slot 0 of the red palette is its lightest shade, #FF8A8A, and picking it closes the
        // screen.
        assertShows(run("click Alice 0"), "waypoint modify Alice color hex FF8A8A", "Alice closed the inventory");
        run("cmd Alice locatorcolor gui", "click Alice 14");
        assertShows(run("click Alice 53"), "Alice: Your colour has been reset.", "Alice closed the inventory");
        run("cmd Alice locatorcolor team on", "cmd Alice locatorcolor gui");
        // With team mode on, slot 11 gives the legacy blue #5555FF rather than a wool colour.
        assertShows(run("click Alice 11"), "waypoint modify Alice color hex 5555FF", "Alice closed the inventory");
        run("cmd Alice locatorcolor gui");
        // Here slot 20 does nothing but cancel the click; assertEquals proves that no other line
        // is printed.
        assertEquals("Alice click on 20 cancelled\n", run("click Alice 20"));
    }

    @Test
    void symbolOnOff() throws IOException {
        run("join Alice op", "join Bob");
        // Hiding removes the square but keeps the §r before the name.
        assertShows(run("cmd Bob locatorcolor symbol hide"), "Bob tab-list name: §rBob", "Bob: Your tab-list symbol is hidden.");
        assertShows(read("players.yml"), uuid("Bob") + ": false");
        // An op may name another player; both are told, and Bob's orange square comes back.
        assertShows(run("cmd Alice locatorcolor symbol Bob show"), "Bob tab-list name: " + ORANGE + "■ §rBob",
                "Alice: The tab-list symbol of Bob is shown.", "Bob: Your tab-list symbol is shown.");
        // Non-op Bob may change only his own symbol.
        assertShows(run("cmd Bob locatorcolor symbol Alice hide"), "Bob: You don't have permission to do that.");
    }

    @Test
    void status() {
        run("join Alice");
        // The status follows the name as a suffix, in #FF5555.
        assertShows(run("cmd Alice locatorcolor status afk"),
                "Alice tab-list name: " + WHITE + "■ §rAlice " + color("#FF5555") + "[AFK]", "Alice: Your status is now AFK.");
        assertShows(run("cmd Alice locatorcolor status list"), "Alice: Statuses: afk=AFK, working=Working, streaming=Streaming");
        // The newline in the expected text proves that nothing follows the name any more.
        assertShows(run("cmd Alice locatorcolor status clear"), "Alice tab-list name: " + WHITE + "■ §rAlice\n",
                "Alice: Your status has been cleared.");
        assertShows(run("cmd Alice locatorcolor status sleeping"), "Alice: Unknown status");
    }

    @Test
    void teamMode() throws IOException {
        run("join Alice op", "join Bob");
        assertShows(run("cmd Bob locatorcolor team on"), "Bob: You don't have permission to do that.");
        // Team mode recolours each online player: Bob's waypoint becomes #FFAA00 and Alice joins
        // talc_white with pure #FFFFFF.
        assertShows(run("cmd Alice locatorcolor team on", "list"), "waypoint modify Bob color hex FFAA00",
                "Alice: Team mode is on.", "Alice | " + color("#FFFFFF") + "■ §rAlice | talc_white WHITE", "| talc_gold GOLD");
        // The team state is saved to players.yml.
        assertShows(read("players.yml"), "enabled: true");
        // With two players, a split into 2 gives one red team and one blue team.
        assertShows(run("cmd Alice locatorcolor team set 2", "list"), "Alice: Players have been split into 2 teams.",
                "| talc_red RED", "| talc_blue BLUE");
        // Leaving team mode restores each player's own colour, such as Bob's #F9801D, and clears
        // their teams.
        assertShows(run("cmd Alice locatorcolor team off", "list"), "waypoint modify Bob color hex F9801D",
                "Alice: Team mode is off.", "Alice | " + WHITE + "■ §rAlice | no team", "Bob | " + ORANGE + "■ §rBob | no team");
    }

    @Test
    void adminSet() {
        run("join Alice op", "join Bob");
        // Both the admin and the target are told the new value.
        assertShows(run("cmd Alice locatorcolor admin set Bob blue"), "waypoint modify Bob color hex 3C44AA",
                "Alice: The colour of Bob is now #3C44AA.", "Bob: An admin set your colour to #3C44AA.");
        assertShows(run("cmd Alice locatorcolor admin set Zed blue"), "Alice: That player is not online.");
    }

    @Test
    void reload() throws IOException {
        run("join Alice op", "join Bob");
        replace("config.yml", "tab-color-mode: SYMBOL", "tab-color-mode: NAME");
        replace("players.yml", "'#F9801D'", "'#123456'");
        replace("lang/messages_en_us.yml", "Configuration, player data and languages reloaded.", "Reloaded!");
        // A single reload applies all three edits: NAME mode colours the name with no square,
        // using #123456 from players.yml, and the edited message is shown.
        assertShows(run("cmd Alice locatorcolor reload"), "Bob tab-list name: " + color("#123456") + "Bob", "Alice: Reloaded!");
        assertShows(run("cmd Bob locatorcolor reload"), "Bob: You don't have permission to do that.");
    }

    @Test
    void tabCompletion() {
        run("join Alice op", "join Bob");
        // Completions keep the plug-in's order rather than alphabetical order.
        assertShows(run("tab Bob locatorcolor s"), "[set, symbol, status]");
        assertShows(run("tab Bob locatorcolor set b"), "[blue, brown, black]");
        assertShows(run("tab Bob locatorcolor set #"), "[#FF0000, #FF7F00, #00FFAA]");
        assertShows(run("tab Bob locatorcolor status "), "[afk, working, streaming, clear, list]");
        assertShows(run("tab Bob locatorcolor team "), "[true, false, set]");
        assertShows(run("tab Bob locatorcolor team set 1"), "[16]");
        // An op gets the online names for gui; non-op Bob gets an empty list, since he may not
        // name anyone.
        assertShows(run("tab Alice locatorcolor gui "), "[Alice, Bob]");
        assertShows(run("tab Bob locatorcolor gui "), "Bob completions: []");
    }

    @Test
    void languages() {
        // Bob's client is German; Dora's is French, which has no messages file among the four
        // created.
        run("join Bob de_de", "join Dora fr_fr");
        assertShows(run("cmd Bob locatorcolor set red"), "Bob: Deine Farbe ist jetzt #B02E26.");
        assertShows(run("cmd Bob locatorcolor gui"), "Bob opened \"Wähle deine Farbe\"", "Schließen");
        // Dora falls back to English.
        assertShows(run("cmd Dora locatorcolor set"), "Dora: Usage: /locatorcolor set");
    }

    @Test
    void persistence() throws Exception {
        run("join Alice op", "join Bob", "cmd Bob locatorcolor set cyan", "cmd Bob locatorcolor symbol hide",
                "cmd Bob locatorcolor status working", "cmd Alice locatorcolor team on");
        // A key that is not a UUID is added; the restart must skip it without failing.
        replace("players.yml", "players:", "players:\n  not-a-uuid: '#FFFFFF'");
        // The new server runs on the same folder, so only saved state survives.
        start();
        // Team mode survives the restart, so Bob's waypoint is the team colour #00AAAA, and his
        // hidden symbol and Working status survive too.
        assertShows(run("join Alice op", "join Bob"), "waypoint modify Bob color hex 00AAAA",
                "Bob tab-list name: §rBob " + color("#55FFFF") + "[Working]");
        // Leaving team mode restores Bob's own cyan, #169C9C.
        assertShows(run("cmd Alice locatorcolor team off"), "waypoint modify Bob color hex 169C9C");
    }

    @Test
    void console() {
        // The console is refused before its arguments are looked at.
        assertEquals("CONSOLE: Only players can use this command.\n", run("console locatorcolor set red"));
    }
}
