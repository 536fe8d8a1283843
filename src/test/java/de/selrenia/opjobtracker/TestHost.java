package de.selrenia.opjobtracker;

import de.selrenia.opjobtracker.example.HostExample;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

/**
 * Starts the example host for a test class, with its data under a temporary home, and reads what
 * it prints and draws.
 */
final class TestHost {
    static final UUID ID = UUID.fromString("8667ba71-b85a-4004-af54-457a9734eed7");

    private TestHost() {
    }

    static HostExample start(Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        HostExample host = new HostExample("Tester", ID);
        host.input("tick");
        return host;
    }

    static Path config(Path home) {
        return home.resolve(".minecraft/config/opjobtracker");
    }

    /**
     * What the host and the mod print while the lines run.
     */
    static String output(HostExample host, String... lines) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) {
                host.input(line);
            }
        } finally {
            System.setOut(out);
        }
        return captured.toString(StandardCharsets.UTF_8);
    }

    /**
     * Every text of the last frame, as "x,y text".
     */
    static List<String> texts(HostExample host, Path home) throws Exception {
        return output(host, "screenshot " + home.resolve("frame.png")).lines()
                .filter(line -> line.startsWith("[Host] ")).map(line -> line.substring(7)).toList();
    }

    static boolean shows(HostExample host, Path home, String text) throws Exception {
        return texts(host, home).stream().anyMatch(line -> line.substring(line.indexOf(' ') + 1).equals(text));
    }

    /**
     * Clicks the n-th text (0 first drawn) that reads exactly label in the last frame, a row marker
     * ("› " selected, "● " active) aside, then renders a frame.
     */
    static void click(HostExample host, Path home, String label, int n, int button) throws Exception {
        List<String> matches = texts(host, home).stream()
                .filter(line -> line.substring(line.indexOf(' ') + 1).replaceFirst("^[›●] ", "").equals(label)).toList();
        String match = matches.get(n);
        String[] at = match.substring(0, match.indexOf(' ')).split(",");
        host.input("click " + (Integer.parseInt(at[0]) + 2) + " " + (Integer.parseInt(at[1]) + 2) + " " + button);
        host.input("tick");
    }

    static void click(HostExample host, Path home, String label) throws Exception {
        click(host, home, label, 0, 0);
    }
}
