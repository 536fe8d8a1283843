/*
 * Drives the shared host through HUD settings, the editor's step buttons, the period navigator,
 * HUD visibility and session resets, and asserts the values and text each one produces. All tests
 * use the one host started in start(), and the settings are static. For that reason, tests that
 * change settings end with HudSettings.resetAll(), and esc is sent after every test to close the
 * screen. PAYOUT is a miner action-bar payout whose HUD header reads as HEADER, which several
 * tests use to check whether the HUD is visible.
 */
package de.selrenia.opjobtracker;

import static de.selrenia.opjobtracker.TestHost.click;
import static de.selrenia.opjobtracker.TestHost.shows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrenia.opjobtracker.example.HostExample;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the screens, the HUD and the sessions rest on.
 */
class HudRulesTest {
    private static final String PAYOUT = "actionbar Minenarbeiter +12,5 XP | +3,20$ | Level 15 | 42,7%";
    private static final String HEADER = "Miner • Lv.15 • 42,70%";
    @TempDir
    static Path home;
    static HostExample host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(home);
    }

    @AfterEach
    void closeScreen() throws Exception {
        host.input("esc");
    }

    /**
     * Presses the labelled button the given number of times, passing the other argument on to
     * TestHost.click unchanged each time.
     */
    private static void clicks(String label, int n, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            click(host, home, label, n, 0);
        }
    }

    @Test
    void hudSettingsSurviveSaveAndLoadEvenAtTheVeryEdge() {
        // Pixel values this far below one on a 960 by 540 screen store as fractions under 0.001,
        // and the save must keep that edge to twelve places.
        HudSettings.setFromPixels(0.4, 0.3, 960, 540, 144, 100);
        HudSettings.setHideAfterSeconds(45);
        HudSettings.setTimeMode(HudSettings.TimeMode.ACTIVE_JOB);
        HudSettings.toggleShowLevel();
        double x = HudSettings.x();
        double y = HudSettings.y();
        assertTrue(x < 0.001 && y < 0.001);

        // Moving the HUD and then reloading from the config folder shows that the asserted values
        // came from the saved file, not from memory.
        HudSettings.setFromPixels(500, 300, 960, 540, 144, 100);
        HudSettings.init(home.resolve(".minecraft/config"));

        assertEquals(x, HudSettings.x(), 1e-12);
        assertEquals(y, HudSettings.y(), 1e-12);
        assertEquals(45, HudSettings.hideAfterSeconds());
        assertEquals(HudSettings.TimeMode.ACTIVE_JOB, HudSettings.timeMode());
        assertFalse(HudSettings.showLevel());
        // Restores the defaults so the static settings don't carry into later tests.
        HudSettings.resetAll();
    }

    @Test
    void editorKeepsSizeBackgroundHideAfterAndAutoResetInTheirBounds() throws Exception {
        host.input(PAYOUT);
        host.input("key key.opjobtracker.open");
        host.input("tick");
        click(host, home, "HUD einstellen");

        // Each run of clicks ends at one of the asserted bounds: size from 0.6 to 1.5 and
        // background from 0 to 0.95.
        clicks("-", 0, 4);
        assertEquals(0.6, HudSettings.scale(), 1e-9);
        clicks("+", 0, 10);
        assertEquals(1.5, HudSettings.scale(), 1e-9);
        clicks("-", 1, 7);
        assertEquals(0.0, HudSettings.opacity(), 1e-9);
        clicks("+", 1, 11);
        assertEquals(0.95, HudSettings.opacity(), 1e-9);
        clicks("-", 2, 6);
        assertEquals(5, HudSettings.hideAfterSeconds());
        // Nie sets the hide time to 0, and one plus click from there goes to 5 rather than staying
        // off.
        click(host, home, "Nie");
        assertEquals(0, HudSettings.hideAfterSeconds());
        clicks("+", 2, 1);
        assertEquals(5, HudSettings.hideAfterSeconds());
        // Starting at 295, two plus clicks end at 300, the top of the range.
        HudSettings.setHideAfterSeconds(295);
        clicks("+", 2, 2);
        assertEquals(300, HudSettings.hideAfterSeconds());
        // Auto reset likewise tops out at 72 hours from 71. From off (0) one minus click gives 3,
        // and further minus clicks stop at 1.
        HudSettings.setSessionAutoResetHours(71);
        clicks("+", 3, 2);
        assertEquals(72, HudSettings.sessionAutoResetHours());
        click(host, home, "Aus");
        assertEquals(0, HudSettings.sessionAutoResetHours());
        clicks("-", 3, 1);
        assertEquals(3, HudSettings.sessionAutoResetHours());
        clicks("-", 3, 3);
        assertEquals(1, HudSettings.sessionAutoResetHours());
        click(host, home, "Standard");
    }

    @Test
    void periodNavigatorNeverStepsIntoTheFuture() throws Exception {
        DateTimeFormatter day = DateTimeFormatter.ofPattern("dd.MM.yyyy");
        String today = LocalDate.now().format(day);
        host.input("key key.opjobtracker.open");
        host.input("tick");
        click(host, home, "Tag");

        // From today the forward button stays on today. One step back shows yesterday, and two
        // steps forward return only to today.
        click(host, home, "Tag >");
        assertTrue(shows(host, home, today));
        click(host, home, "< Tag");
        assertTrue(shows(host, home, LocalDate.now().minusDays(1).format(day)));
        click(host, home, "Tag >");
        click(host, home, "Tag >");
        assertTrue(shows(host, home, today));
    }

    @Test
    void hudHidesWhenOffWithoutActivityAndAfterItsHideTime() throws Exception {
        host.input(PAYOUT);
        host.input("tick");
        assertTrue(shows(host, home, HEADER));

        TrackerEngine.toggleHud();
        host.input("tick");
        assertFalse(shows(host, home, HEADER));
        TrackerEngine.toggleHud();

        ProfileData data = TrackerEngine.current();
        // Last activity 31 s ago hides the HUD under the current hide time, and a hide time of 0
        // then keeps it showing.
        data.sessionLastActivity = System.currentTimeMillis() - 31_000L;
        host.input("tick");
        assertFalse(shows(host, home, HEADER));
        HudSettings.setHideAfterSeconds(0);
        host.input("tick");
        assertTrue(shows(host, home, HEADER));
        HudSettings.resetAll();

        // Resetting the session leaves nothing to show, so not even the HUD title appears.
        host.input("key key.opjobtracker.reset_session");
        host.input("tick");
        assertFalse(shows(host, home, "OP JOB TRACKER"));
    }

    @Test
    void autoResetTakesOnlyASessionWhoseDataIsOlderThanTheLimit() throws Exception {
        host.input(PAYOUT);
        ProfileData data = TrackerEngine.current();
        long started = data.sessionStartedAt;

        // 0 turns auto reset off, so even data 5 hours old keeps the old start time.
        HudSettings.setSessionAutoResetHours(0);
        data.sessionLastDataAt = System.currentTimeMillis() - 5 * 3_600_000L;
        // Each sleep lets a second pass before the tick, so any reset would give a start time
        // later than started.
        Thread.sleep(1_000L);
        host.input("tick");
        assertEquals(started, data.sessionStartedAt);

        // With a 2 hour limit, data 1 hour old keeps the session, and data 3 hours old resets it,
        // leaving no payouts.
        HudSettings.setSessionAutoResetHours(2);
        data.sessionLastDataAt = System.currentTimeMillis() - 3_600_000L;
        Thread.sleep(1_000L);
        host.input("tick");
        assertEquals(started, data.sessionStartedAt);

        data.sessionLastDataAt = System.currentTimeMillis() - 3 * 3_600_000L;
        Thread.sleep(1_000L);
        host.input("tick");
        assertTrue(data.sessionStartedAt > started);
        assertEquals(0, data.sessionTotalPayouts());
        HudSettings.resetAll();
    }

    @Test
    void startOnJobWaitsOnlyWithoutPayoutsAndStartsAtTheFirstPayout() throws Exception {
        host.input(PAYOUT);
        // Turning start-on-job on while the session already holds a payout does not make the
        // session wait.
        HudSettings.toggleSessionStartOnJob();
        TrackerEngine.onSessionStartModeChanged();
        ProfileData data = TrackerEngine.current();
        assertFalse(data.sessionWaitingForJob());

        // After a reset the session waits. The next payout starts it at or after before and counts
        // as its first payout.
        TrackerEngine.resetSession();
        assertTrue(data.sessionWaitingForJob());
        long before = System.currentTimeMillis();
        host.input(PAYOUT);
        assertTrue(data.sessionStartedAt >= before);
        assertEquals(1, data.sessionTotalPayouts());

        TrackerEngine.resetSession();
        HudSettings.toggleSessionStartOnJob();
        TrackerEngine.onSessionStartModeChanged();
        assertFalse(data.sessionWaitingForJob());
    }
}
