/*
 * Groups related cases of the plug-in's rules: colour parsing and duplicates, first-join colours,
 * team balancing, shade palettes, tab-list layout and language choice. Like JobsTest, it drives
 * the server with console lines and edits files, then reloads or calls start() to restart on the
 * same folder. Several checks use assertEquals on the whole output to prove that nothing beyond
 * the expected line was printed.
 */
package com.eldabex.tabandlocatorcolor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
        // A refused colour leaves players.yml unchanged.
        assertEquals(before, read("players.yml"));

        replace("players.yml", "'#F9FFFE'", "'#gggggg'");
        start();
        // With a malformed saved colour, the join prints only its own line: no waypoint command
        // and no tab-list name.
        assertEquals("Alice joined\n", run("join Alice"));
    }

    @Test
    void colourInputAndDuplicates() throws Exception {
        run("join Alice op", "join Bob op");
        assertShows(run("cmd Alice locatorcolor set Red"), "Alice: Your colour is now #B02E26.");
        // Hex works without the # and is shown in upper case.
        assertShows(run("cmd Alice locatorcolor set ff8800"), "Alice: Your colour is now #FF8800.");
        // The comparison ignores case, so this matches the current #FF8800.
        assertShows(run("cmd Alice locatorcolor set #Ff8800"), "Alice: That is already the current colour.");
        start();
        run("join Bob op");
        // Alice is offline after the restart, yet her saved #FF8800 still blocks Bob, so saved
        // colours count as taken.
        assertShows(run("cmd Bob locatorcolor set #ff8800"), "Bob: Another player already has that colour.");

        run("join Alice", "cmd Bob locatorcolor team on", "cmd Bob locatorcolor set white");
        // In team mode the name gold gives the legacy #FFAA00.
        assertShows(run("cmd Bob locatorcolor set gold"), "Bob: Your colour is now #FFAA00.");
        run("cmd Bob locatorcolor team off");
        replace("config.yml", "allow-duplicate-colors: false", "allow-duplicate-colors: true");
        run("cmd Bob locatorcolor reload");
        // With duplicates allowed, Bob may take Alice's #FF8800.
        assertShows(run("cmd Bob locatorcolor set #FF8800"), "Bob: Your colour is now #FF8800.");
    }

    @Test
    void firstColour() throws Exception {
        // The first three joiners each get a different colour.
        assertShows(run("join Alice", "join Bob", "join Carl"), "waypoint modify Alice color hex F9FFFE",
                "waypoint modify Bob color hex F9801D", "waypoint modify Carl color hex C74EBD");
        replace("config.yml", "random-color-on-first-join: true", "random-color-on-first-join: false");
        start();
        // With the random option off, Dora gets #F9FFFE even though Alice already holds it.
        assertShows(run("join Dora"), "waypoint modify Dora color hex F9FFFE");
    }

    @Test
    void teamColours() {
        run("join Alice op", "join Bob", "join Carl", "join Dora", "cmd Alice locatorcolor team on");
        // In team mode an exact hex becomes a legacy colour: #FF0000 turns into dark red #AA0000.
        assertShows(run("cmd Alice locatorcolor set #FF0000"), "Alice: Your colour is now #AA0000.");
        // Keys each team line by the text after its last "| " (team and colour) and counts the
        // players in each team.
        Map<String, Long> sizes = run("cmd Alice locatorcolor team set 3", "list").lines().filter(l -> l.contains("| talc_"))
                .collect(Collectors.groupingBy(l -> l.substring(l.lastIndexOf("| ") + 2), Collectors.counting()));
        assertEquals(List.of("talc_blue BLUE", "talc_red RED", "talc_yellow YELLOW"), sizes.keySet().stream().sorted().toList());
        // Four players in 3 teams: the sizes here are 1, 1 and 2.
        assertEquals(List.of(1L, 1L, 2L), sizes.values().stream().sorted().toList());
    }

    @Test
    void shadePalettes() {
        run("join Alice", "cmd Alice locatorcolor gui");
        // In SIMPLE mode a wool click opens its shade palette; white runs down to #D2D2D2 at slot
        // 44.
        assertShows(run("click Alice 0"), "Alice   44 LEATHER_HORSE_ARMOR " + color("#D2D2D2") + "#D2D2D2 [");
        // Each palette is left through slot 45 before the next wool is clicked; black runs from
        // #464646 to #000000.
        assertShows(run("click Alice 45", "click Alice 15"), "Alice   0 LEATHER_HORSE_ARMOR " + color("#464646") + "#464646 [",
                "Alice   44 LEATHER_HORSE_ARMOR " + color("#000000") + "#000000 [");
        assertShows(run("click Alice 45", "click Alice 1"), "Alice   44 LEATHER_HORSE_ARMOR " + color("#C26508") + "#C26508 [");
        assertShows(run("click Alice 45", "click Alice 14"), "Alice   0 LEATHER_HORSE_ARMOR " + color("#FF8A8A") + "#FF8A8A [",
                "Alice   44 LEATHER_HORSE_ARMOR " + color("#AD0303") + "#AD0303 [");
    }

    @Test
    void tabListLayout() throws Exception {
        run("join Alice op", "cmd Alice locatorcolor status afk");
        String white = color("#F9FFFE");
        String afk = color("#B02E26") + "[AFK]";
        // The AFK colour is padded and capitalised, yet it still resolves to red #B02E26.
        replace("config.yml", "color: \"#FF5555\"", "color: \"  Red \"");
        replace("config.yml", "tab-color-mode: SYMBOL", "tab-color-mode: NAME");
        assertShows(run("cmd Alice locatorcolor reload"), "Alice tab-list name: " + white + "Alice " + afk + "\n");
        replace("config.yml", "tab-color-mode: NAME", "tab-color-mode: BOTH");
        replace("config.yml", "display-mode: SUFFIX", "display-mode: PREFIX");
        // BOTH with PREFIX puts the status first, then the square, then the name, each with its
        // own colour code instead of §r.
        assertShows(run("cmd Alice locatorcolor reload"), "Alice tab-list name: " + afk + " " + white + "■ " + white + "Alice\n");
        // OFF is quoted because YAML would otherwise read it as false.
        replace("config.yml", "display-mode: PREFIX", "display-mode: \"OFF\"");
        // With the status display off and the symbol hidden, only the coloured name is left.
        assertShows(run("cmd Alice locatorcolor reload", "cmd Alice locatorcolor symbol hide"),
                "Alice tab-list name: " + white + "Alice\n");
    }

    /**
     * Edits a file, has the admin Alice reload, and gives what the player's bare command prints.
     */
    private String usageAfterEdit(String player, String file, String from, String to) throws Exception {
        replace(file, from, to);
        run("cmd Alice locatorcolor reload");
        return run("cmd " + player + " locatorcolor");
    }

    @Test
    void languageResolution() throws Exception {
        run("join Alice op", "join Carl de-AT", "join Dora fr_fr");
        // The locale de-AT, with a hyphen and a region that has no file, still gives German.
        assertShows(run("cmd Carl locatorcolor"), "Carl: Verwendung:");
        // Dora's French has no file, so she gets default-locale.
        assertShows(usageAfterEdit("Dora", "config.yml", "default-locale: en_us", "default-locale: de_de"), "Dora: Verwendung:");
        // An unknown default-locale falls back to English.
        assertShows(usageAfterEdit("Dora", "config.yml", "default-locale: de_de", "default-locale: xx_xx"), "Dora: Usage:");

        // A langs entry sets Carl's own language, and after the reload it outranks his client
        // locale.
        Files.writeString(data("players.yml"), "langs:\n  " + uuid("Carl") + ": en_us\n", StandardOpenOption.APPEND);
        run("cmd Alice locatorcolor reload");
        assertShows(run("cmd Carl locatorcolor"), "Carl: Usage:");
        // force-language outranks even the saved choice.
        assertShows(usageAfterEdit("Carl", "config.yml", "force-language: auto", "force-language: de_de"), "Carl: Verwendung:");

        // With the German key renamed, that message falls back to English.
        assertShows(usageAfterEdit("Carl", "lang/messages_de_de.yml", "  usage_main:", "  unused:"), "Carl: Usage:");
        // With the key gone from English as well, the key path itself is shown.
        assertShows(usageAfterEdit("Carl", "lang/messages_en_us.yml", "  usage_main:", "  unused:"), "Carl: messages.usage_main");
    }
}
