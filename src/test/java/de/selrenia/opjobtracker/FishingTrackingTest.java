/*
 * Checks that fishing loot counts only inside a window around the reel. A fish given in the same
 * tick as the bobber goes away, or extra loot given in the tick after, lands in the fishing
 * stores, while loot given 1.5 s later counts in neither store. All tests share one host, started
 * once with a fishing rod in hand. Each test reads the store totals before and after, so counts
 * left by earlier tests cancel out.
 */
package de.selrenia.opjobtracker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selrenia.opjobtracker.example.HostExample;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fish and the other fishing loot: items that arrive as the line is reeled in, or within 1.4 s
 * after the reel.
 */
class FishingTrackingTest {
    @TempDir
    static Path home;
    static HostExample host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(home);
        host.input("hand minecraft:fishing_rod");
        host.input("tick");
    }

    private static long fish(FishingItem item) {
        return ResourceStatsStore.aggregate(Period.ALL, System.currentTimeMillis()).fishing.get(item);
    }

    private static long extra(ExtraFishingItem item) {
        return VanillaFishingExtraStore.aggregate(Period.ALL, System.currentTimeMillis()).get(item);
    }

    /**
     * Casts and reels with a tick after each step, so loot given next arrives one tick after the
     * reel.
     */
    private static void castAndReel() throws Exception {
        host.input("bobber on");
        host.input("tick");
        host.input("bobber off");
        host.input("tick");
    }

    @Test
    void aFishThatArrivesAsTheLineIsReeledInCounts() throws Exception {
        long before = fish(FishingItem.COD);

        host.input("bobber on");
        host.input("tick");
        host.input("bobber off");
        // The cod is given before the tick that follows the reel, so it arrives together with the
        // reel.
        host.input("give minecraft:cod 1");
        host.input("tick");

        assertEquals(before + 1, fish(FishingItem.COD));
    }

    @Test
    void extraLootThatArrivesJustAfterTheReelCounts() throws Exception {
        long before = extra(ExtraFishingItem.LEATHER);

        castAndReel();
        host.input("give minecraft:leather 1");
        host.input("tick");

        assertEquals(before + 1, extra(ExtraFishingItem.LEATHER));
    }

    @Test
    void loot1500MsAfterTheReelIsNoCatch() throws Exception {
        long fishBefore = fish(FishingItem.SALMON);
        long extraBefore = extra(ExtraFishingItem.BONE);

        castAndReel();
        // 1.5 s is past the 1.4 s window, so neither the salmon nor the bone may count.
        Thread.sleep(1_500L);
        host.input("give minecraft:salmon 1");
        host.input("give minecraft:bone 1");
        host.input("tick");

        assertEquals(fishBefore, fish(FishingItem.SALMON));
        assertEquals(extraBefore, extra(ExtraFishingItem.BONE));
    }
}
