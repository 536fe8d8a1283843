package de.selrenia.opjobtracker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selrenia.opjobtracker.example.HostExample;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Special blocks: a spawner or reinforced deepslate counts when it is gone within 5 s of the
 * player's own attack on it.
 */
class SpecialBlockTrackingTest {
    @TempDir
    static Path home;
    static HostExample host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(home);
    }

    private static long special(SpecialBlockType type) {
        return ResourceStatsStore.aggregate(Period.ALL, System.currentTimeMillis()).special(type);
    }

    @Test
    void aSpawnerTheAttackCallbackReportedCountsOnceItIsGone() throws Exception {
        long before = special(SpecialBlockType.SPAWNER);

        host.input("block 0 70 0 minecraft:spawner");
        host.input("look 0 70 0");
        // Only the callback sees this attack: the key is up again before the next tick.
        host.input("attack on");
        host.input("attack off");
        host.input("block 0 70 0 minecraft:air");
        host.input("tick");

        assertEquals(before + 1, special(SpecialBlockType.SPAWNER));
    }

    @Test
    void aBlockThatVanishesWithNoOwnAttackIsNotCounted() throws Exception {
        long before = special(SpecialBlockType.REINFORCED_DEEPSLATE);

        host.input("block 100 70 0 minecraft:reinforced_deepslate");
        host.input("look 100 70 0");
        host.input("tick");
        host.input("block 100 70 0 minecraft:air");
        host.input("tick");

        assertEquals(before, special(SpecialBlockType.REINFORCED_DEEPSLATE));
    }
}
