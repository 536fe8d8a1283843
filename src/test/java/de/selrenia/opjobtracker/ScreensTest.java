/*
 * Plays the player's inputs through the tracker screen and the HUD editor and checks what they
 * show and change. This covers how the tracker opens, what its pages display, what the top buttons
 * do, how the editor's changes reach the saved files, and how sessions reset and wait for a job.
 * All tests share one host. After each test esc is sent until no screen is open, so every test
 * starts with none.
 */
package de.selrenia.opjobtracker;

import static de.selrenia.opjobtracker.TestHost.click;
import static de.selrenia.opjobtracker.TestHost.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrenia.opjobtracker.client.HudEditScreen;
import de.selrenia.opjobtracker.client.JobTrackerScreen;
import de.selrenia.opjobtracker.example.HostExample;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;

import net.minecraft.class_310;
import net.minecraft.class_437;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job the player sees and clicks, through the screens, key bindings and commands as the host
 * calls them.
 */
class ScreensTest {
    private static final String PAYOUT = "actionbar Minenarbeiter +12,5 XP | +3,20$ | Level 15 | 42,7%";
    @TempDir
    static Path home;
    static HostExample host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(home);
    }

    @AfterEach
    void closeScreen() throws Exception {
        while (screen() != null) {
            host.input("esc");
        }
    }

    /**
     * Returns the screen the host has open, or null once none is open, which the loop after each
     * test relies on.
     */
    private static class_437 screen() {
        return class_310.method_1551().field_1755;
    }

    private static void open() throws Exception {
        host.input("key key.opjobtracker.open");
        host.input("tick");
    }

    @Test
    void trackerOpensFromTheKeyTheCommandItsOtherCaseAndModMenu() throws Exception {
        open();
        assertInstanceOf(JobTrackerScreen.class, screen());
        host.input("esc");

        // A typed command opens nothing at once, and the screen appears on the next tick.
        host.input("say /opjobtracker");
        assertNull(screen());
        host.input("tick");
        assertInstanceOf(JobTrackerScreen.class, screen());
        host.input("esc");

        // The upper-case command is caught the same way. The collected log shows that it was
        // intercepted, that the screen stayed active with init and render done, and that nothing
        // went to the server.
        String log = TestHost.output(host, "say /OPJobTracker", "tick");
        assertNull(screen());
        log += TestHost.output(host, "tick");
        assertInstanceOf(JobTrackerScreen.class, screen());
        log += TestHost.output(host, "tick 8");
        assertTrue(log.contains("Client-Command-Fallback abgefangen: /opjobtracker"));
        assertTrue(log.contains("UI: Screen blieb aktiv (init=true, render=true)"));
        assertFalse(log.contains("An den Server gesendet"));
        host.input("esc");

        // The modmenu input opens the tracker without waiting for a tick.
        host.input("modmenu");
        assertInstanceOf(JobTrackerScreen.class, screen());
    }

    @Test
    void dashboardShowsEachMetricOfTheStores() throws Exception {
        host.input("actionbar Farmer +7,25 XP | +2,00$ | Level 15 | 42,7%");
        host.input("game Du hast 12 Fänge verkauft und 340 OPShards, 1.234,56 $ erhalten.");
        host.input("title JOBSCHATZ GEFUNDEN");
        open();

        assertTrue(shows(host, home, "Account: Tester"));
        // Every tab and period button of the dashboard must be on screen.
        for (String label : new String[] {"Dashboard", "Session", "Tagesdiagramm", "Stunde", "Tag", "Woche", "Monat", "Jahr", "Gesamt", "< Tag", "Heute", "Tag >"}) {
            assertTrue(shows(host, home, label), label);
        }
        assertTrue(shows(host, home, "Lv. 15  •  42,7%"));
        // The receive and payout counts shown must equal Bootstrap's own counters.
        assertTrue(shows(host, home, "Empfang: " + Bootstrap.overlayPacketsSeen() + "  •  Auszahlungen: " + Bootstrap.payoutsRecognized()));
        // Each tab is clicked and checked for one value fed in above: 7,25 XP, 12 sold catches
        // with 340 shards, no ore blocks, and one treasure in the session.
        click(host, home, "Job-XP");
        assertTrue(shows(host, home, "7,25 XP"));
        click(host, home, "Fischer");
        assertTrue(shows(host, home, "Verkauft: 12  ·  OPShards: 340"));
        click(host, home, "Erze");
        assertTrue(shows(host, home, "Keine Erzblöcke"));
        click(host, home, "Schätze/Shards");
        assertTrue(shows(host, home, "Aktuelle Session: 1"));
        click(host, home, "Geld");
    }

    @Test
    void sessionPageFollowsTheCurrentJobUntilARowShowsItsJob() throws Exception {
        host.input("actionbar Jäger +2 XP | +1,50$ | Level 4 | 10,0%");
        open();
        // The HUD beneath the screen shows "Session" first.
        click(host, home, "Session", 1, 0);
        assertTrue(shows(host, home, "Angezeigt: Jäger  •  Lv. 4  •  10,00%"));
        // With no row chosen, the page follows the newest payout's job.
        host.input("actionbar Farmer +3 XP | +2,00$ | Level 3 | 20,0%");
        host.input("tick");
        assertTrue(shows(host, home, "Angezeigt: Farmer  •  Lv. 3  •  20,00%"));

        // Clicking a row shows that job instead, even a job with no data, which shows level 0 at
        // 0,00%.
        click(host, home, "Jäger");
        assertTrue(shows(host, home, "Angezeigt: Jäger  •  Lv. 4  •  10,00%"));
        click(host, home, "Builder");
        assertTrue(shows(host, home, "Angezeigt: Builder  •  Lv. 0  •  0,00%"));
        click(host, home, "Dashboard");
    }

    @Test
    void dayChartShowsTheSelectedHoursJobs() throws Exception {
        host.input(PAYOUT);
        open();
        click(host, home, "Tagesdiagramm");
        assertTrue(shows(host, home, "Heute"));

        int hour = LocalTime.now().getHour();
        // The click assumes hour columns 37 pixels apart starting at x 30, and aims 10 pixels into
        // the current hour's column. At hour 14 that is x 558.
        host.input("click " + (30 + hour * 37 + 10) + " 300");
        host.input("tick");
        // The details line names the hour and the next one, wrapping 23 to 00, and at least one
        // line names a Miner amount other than 0 $.
        String details = String.format("%02d:00–%02d:00  •  Gesamt: ", hour, (hour + 1) % 24);
        assertTrue(TestHost.texts(host, home).stream().anyMatch(line -> line.contains(details)));
        assertTrue(TestHost.texts(host, home).stream().anyMatch(line -> line.contains(" Miner: ") && !line.endsWith("Miner: 0 $")));
        click(host, home, "Dashboard");
    }

    @Test
    void topButtonsToggleTheHudOpenTheEditorAndResetTheSession() throws Exception {
        host.input(PAYOUT);
        open();

        // The HUD button's label gives its current state, so clicking AN turns the HUD off and
        // clicking AUS turns it on again.
        click(host, home, "HUD: AN");
        assertFalse(TrackerEngine.current().hudEnabled);
        click(host, home, "HUD: AUS");
        assertTrue(TrackerEngine.current().hudEnabled);

        click(host, home, "Session zurücksetzen");
        assertEquals(0, TrackerEngine.current().sessionTotalPayouts());

        click(host, home, "HUD einstellen");
        assertInstanceOf(HudEditScreen.class, screen());
    }

    @Test
    void hudShowsTheSessionWhileItHasRecentDataAndTheOresWhenAsked() throws Exception {
        host.input(PAYOUT);
        host.input("tick");

        assertTrue(shows(host, home, "Miner • Lv.15 • 42,70%"));
        assertTrue(shows(host, home, "Ø / Stunde"));
        // A session just started shows 0 minutes of time, and the ore section stays hidden until
        // the ore HUD is on.
        assertTrue(TestHost.texts(host, home).stream().anyMatch(line -> line.contains("Zeit  0m")));
        assertFalse(shows(host, home, "Erze (Session)"));

        // Two silk ores of the first type give the ore HUD something to list once all types are
        // selected and it is enabled. It is switched off again afterwards.
        ResourceStatsStore.addOreSilk(OreType.values()[0], 2, System.currentTimeMillis());
        OreHudSettings.selectAll();
        OreHudSettings.toggleEnabled();
        host.input("tick");
        assertTrue(shows(host, home, "Erze (Session)"));
        OreHudSettings.toggleEnabled();
    }

    @Test
    void editorMovesAndConfiguresTheHudAndEscSavesIt() throws Exception {
        host.input(PAYOUT);
        open();
        click(host, home, "HUD einstellen");

        // Dragging the HUD header to 400, 300 moves it past 0.3 and 0.4 of the screen, and on
        // release the exact x is written to hud.json.
        click(host, home, "Miner • Lv.15 • 42,70%");
        host.input("drag 400 300");
        host.input("release 400 300");
        String hud = Files.readString(TestHost.config(home).resolve("hud.json"));
        assertTrue(HudSettings.x() > 0.3 && HudSettings.y() > 0.4, hud);
        assertTrue(hud.contains("\"x\": " + HudSettings.x()));
        click(host, home, "Größe", 0, 1);
        assertEquals(0.02, HudSettings.x());

        click(host, home, "+");
        assertEquals(1.0, HudSettings.scale(), 1e-9);
        click(host, home, "Zeit");
        assertFalse(HudSettings.showTime());
        click(host, home, "Erz-HUD: AUS");
        // After the ore HUD is switched on, Keine and then Kohle leave exactly one selected type.
        click(host, home, "Keine");
        click(host, home, "Kohle");
        assertTrue(OreHudSettings.enabled());
        assertEquals(1, OreHudSettings.selectedTypes().size());
        // Hiding the window swaps the button label and hides the ore list heading until the window
        // is shown again.
        click(host, home, "Fenster ausblenden");
        assertTrue(shows(host, home, "Fenster anzeigen"));
        assertFalse(shows(host, home, "ERZE IM HUD"));
        click(host, home, "Fenster anzeigen");

        // With both files deleted, esc must write them again with the new settings.
        Files.delete(TestHost.config(home).resolve("hud.json"));
        Files.delete(TestHost.config(home).resolve("hud_ores.json"));
        host.input("esc");
        assertTrue(Files.readString(TestHost.config(home).resolve("hud.json")).contains("\"showTime\": false"));
        assertTrue(Files.readString(TestHost.config(home).resolve("hud_ores.json")).contains("\"enabled\": true"));

        open();
        click(host, home, "HUD einstellen");
        // Standard restores the defaults of both the HUD and the ore HUD.
        click(host, home, "Standard");
        assertTrue(HudSettings.showTime());
        assertFalse(OreHudSettings.enabled());
    }

    @Test
    void sessionsResetByKeyAndButtonAndStartOnTheFirstJobWhenAsked() throws Exception {
        host.input(PAYOUT);
        host.input("key key.opjobtracker.reset_session");
        host.input("tick");
        assertEquals(0, TrackerEngine.current().sessionTotalPayouts());

        // Turning start-on-job on right after a reset leaves the empty session waiting. The first
        // payout starts it with one payout, and the reset button makes it wait again.
        HudSettings.toggleSessionStartOnJob();
        TrackerEngine.onSessionStartModeChanged();
        assertTrue(TrackerEngine.current().sessionWaitingForJob());
        host.input(PAYOUT);
        assertFalse(TrackerEngine.current().sessionWaitingForJob());
        assertEquals(1, TrackerEngine.current().sessionTotalPayouts());

        open();
        click(host, home, "Session zurücksetzen");
        assertTrue(TrackerEngine.current().sessionWaitingForJob());
        HudSettings.toggleSessionStartOnJob();
        TrackerEngine.onSessionStartModeChanged();
        assertFalse(TrackerEngine.current().sessionWaitingForJob());
    }
}
