/*
 * Starts the example host from nothing and checks the client entrypoint's registrations, the
 * profile load on the first tick, the command that opens the tracker screen, saving on quit across
 * two processes, and which titles count as a job treasure.
 */
package de.selrenia.opjobtracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrenia.opjobtracker.client.JobTrackerScreen;
import de.selrenia.opjobtracker.example.HostExample;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    private static final UUID ID = UUID.fromString("8667ba71-b85a-4004-af54-457a9734eed7");
    @TempDir
    static Path home;
    static HostExample host;

    @BeforeAll
    static void start() throws Exception {
        // This must be set before the host is built so the profile file lands under the temporary
        // home; until the first tick no profile is loaded.
        System.setProperty("user.home", home.toString());
        host = new HostExample("Tester", ID);
        assertNull(TrackerEngine.current());
    }

    @Test
    void clientEntrypointRegistersItsPartsAndATickLoadsTheProfile() throws Exception {
        assertNotNull(KeyBindingHelper.registered("key.opjobtracker.open"));
        assertNotNull(KeyBindingHelper.registered("key.opjobtracker.reset_session"));

        host.input("tick");

        assertEquals("Tester", TrackerEngine.current().username);
        assertTrue(Files.exists(home.resolve(".minecraft/config/opjobtracker/profiles/" + ID + "/profile.json")));

        // The fisher payout gives the screen a job row, and its 3,0% is drawn as 3,00%.
        host.input("actionbar Fischer +1 XP | +1,00$ | Level 2 | 3,0%");
        host.input("say /opjobtracker");
        host.input("tick");
        assertInstanceOf(JobTrackerScreen.class, class_310.method_1551().field_1755);
        assertTrue(TestHost.shows(host, home, "Fischer • Lv.2 • 3,00%"));
        // Closes the screen again so it does not stay open for the other tests.
        host.input("esc");
    }

    @Test
    void quitSavesAndTheNextStartLoadsItAgain() throws Exception {
        UUID other = UUID.fromString("0f6c7d8e-1a2b-4c3d-8e9f-a0b1c2d3e4f5");
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), HostExample.class.getName(), "Zweiter", other.toString());
        // The child JVM does not see the user.home property set in this one, so the temporary home
        // reaches it through APPDATA.
        builder.environment().put("APPDATA", home.toString());
        // Discarding the child's output keeps it from stalling on a full pipe.
        Process example = builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try (var in = example.getOutputStream()) {
            // Script: load the profile, a digger payout of 4,50, a fishing rod in hand with the
            // bobber out and back, one leather arriving, then quit, which must save before exit
            // code 0; closing the stream ends the input.
            in.write(("tick\nactionbar Gräber +8 XP | +4,50$ | Level 9 | 50,0%\n"
                    + "hand minecraft:fishing_rod\ntick\nbobber on\ntick\nbobber off\ngive minecraft:leather 1\ntick\nquit\n").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(0, example.waitFor());

        // Switches this host to the second player; the following tick must load what the child
        // saved.
        host.input("account Zweiter " + other);
        host.input("tick");

        assertEquals(other, TrackerEngine.current().uuid);
        assertEquals(4.50, TrackerEngine.current().jobs.get(Job.GRAEBER).money, 1e-9);
        assertEquals(1L, VanillaFishingExtraStore.aggregate(Period.ALL, System.currentTimeMillis()).get(ExtraFishingItem.LEATHER));
    }

    @Test
    void onlyATitleWithJobschatzGefundenCountsAsTreasure() throws Exception {
        host.input("tick");
        long before = JobTreasureStatsStore.total();

        assertFalse(TrackerEngine.onJobTreasureTitle("Level Up!"));
        // Formatting codes, mixed case and a non-breaking space in place of a space still match.
        assertTrue(TrackerEngine.onJobTreasureTitle("§6§lJobschatz\u00a0gefunden"));

        assertEquals(before + 1, JobTreasureStatsStore.total());
    }
}
