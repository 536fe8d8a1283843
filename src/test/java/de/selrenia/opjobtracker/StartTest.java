package de.selrenia.opjobtracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrenia.opjobtracker.example.HostExample;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;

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
    }

    @Test
    void onlyATitleWithJobschatzGefundenCountsAsTreasure() throws Exception {
        host.input("tick");
        long before = JobTreasureStatsStore.total();

        assertFalse(TrackerEngine.onJobTreasureTitle("Level Up!"));
        assertTrue(TrackerEngine.onJobTreasureTitle("§6§lJobschatz\u00a0gefunden"));

        assertEquals(before + 1, JobTreasureStatsStore.total());
    }
}
