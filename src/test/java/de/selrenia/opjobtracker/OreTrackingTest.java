/*
 * Places an ore, attacks it, swaps it for air and gives its drop, then reads the resource totals
 * before and after a miner payout. The tests cover the fortune and drop counters, the silk-touch
 * split, how long an unconfirmed gain is held, and gains made without an attack or around an open
 * screen. All tests share one host that starts with a diamond pickaxe in hand, so each test
 * compares totals against its own earlier reading.
 */
package de.selrenia.opjobtracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import de.selrenia.opjobtracker.example.HostExample;

import java.nio.file.Path;

import net.minecraft.class_310;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Ores mined in the stand-in world: drops that arrive while the attack key is held on an ore block
 * count once a Minenarbeiter payout confirms the farm world. Each test mines at a place of its own.
 */
class OreTrackingTest {
    private static final String PAYOUT = "actionbar Minenarbeiter +12,5 XP | +3,20$ | Level 15 | 42,7%";
    @TempDir
    static Path home;
    static HostExample host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(home);
        host.input("hand minecraft:diamond_pickaxe");
        host.input("tick");
    }

    private static ResourceAggregate ores() {
        return ResourceStatsStore.aggregate(Period.ALL, System.currentTimeMillis());
    }

    /** Attacks the ore at X 64 0 for a tick, breaks it and the drop arrives in the next tick. */
    private static void mine(int x, String ore, String drop, int count) throws Exception {
        // The attack key stays down until after the tick that delivers the drop, so the gain
        // arrives while the ore is still being attacked.
        host.input("block " + x + " 64 0 " + ore);
        host.input("look " + x + " 64 0");
        host.input("attack on");
        host.input("tick");
        host.input("block " + x + " 64 0 minecraft:air");
        host.input("give " + drop + " " + count);
        host.input("tick");
        host.input("attack off");
    }

    @Test
    void fortuneDropsOfAnAttackedOreCountWithTheirDropTypeOnceAMinerPayoutComes() throws Exception {
        ResourceAggregate before = ores();

        mine(0, "minecraft:iron_ore", "minecraft:raw_iron", 2);
        // The payout after mining confirms the farm world. So the two raw iron count as two
        // iron-ore fortune drops and two raw-iron drops, and silk stays unchanged.
        host.input(PAYOUT);

        ResourceAggregate after = ores();
        assertEquals(2, after.oreFortune.get(OreType.IRON_ORE) - before.oreFortune.get(OreType.IRON_ORE));
        assertEquals(2, after.oreDrops.get(OreDropType.RAW_IRON) - before.oreDrops.get(OreDropType.RAW_IRON));
        assertEquals(before.oreSilkTotal(), after.oreSilkTotal());
    }

    @Test
    void theToolsSilkTouchDecidesWhetherABlockDropCountsAsSilkOrAsFortune() throws Exception {
        ResourceAggregate before = ores();

        // The same block dropping itself counts once as silk with the silk-touch pickaxe and once
        // as fortune without it. Only the fortune one adds to the drop counter.
        host.input("hand minecraft:diamond_pickaxe silk");
        mine(100, "minecraft:gilded_blackstone", "minecraft:gilded_blackstone", 1);
        host.input("hand minecraft:diamond_pickaxe");
        mine(100, "minecraft:gilded_blackstone", "minecraft:gilded_blackstone", 1);
        host.input(PAYOUT);

        ResourceAggregate after = ores();
        assertEquals(1, after.oreSilk.get(OreType.GILDED_BLACKSTONE) - before.oreSilk.get(OreType.GILDED_BLACKSTONE));
        assertEquals(1, after.oreFortune.get(OreType.GILDED_BLACKSTONE) - before.oreFortune.get(OreType.GILDED_BLACKSTONE));
        assertEquals(1, after.oreDrops.get(OreDropType.GILDED_BLACKSTONE) - before.oreDrops.get(OreDropType.GILDED_BLACKSTONE));
    }

    @Test
    void aGainWithNoPayoutIsHeldAndRejectedOnceOlderThanEightSeconds() throws Exception {
        // A new account starts with no farm world confirmed.
        host.input("account Neuling");
        host.input("tick");
        ResourceAggregate before = ores();

        // The payout comes after 8.1 s, past the eight-second hold, so the three coal count
        // nowhere.
        mine(200, "minecraft:coal_ore", "minecraft:coal", 3);
        Thread.sleep(8_100L);
        host.input("tick");
        host.input(PAYOUT);

        assertEquals(before.oreFortune.get(OreType.COAL_ORE), ores().oreFortune.get(OreType.COAL_ORE));
        assertEquals(before.oreDrops.get(OreDropType.COAL), ores().oreDrops.get(OreDropType.COAL));
    }

    @Test
    void gainsCountForNothingWithoutAnAttackOrWithAScreenOpenAndJustAfterItCloses() throws Exception {
        host.input(PAYOUT);
        long before = ores().oreDrops.get(OreDropType.RAW_COPPER);

        // Without the attack key the copper drop counts nothing.
        host.input("block 300 64 0 minecraft:copper_ore");
        host.input("look 300 64 0");
        host.input("tick");
        host.input("give minecraft:raw_copper 2");
        host.input("tick");
        assertEquals(before, ores().oreDrops.get(OreDropType.RAW_COPPER));

        // With attack held, gains made while the screen is open and in the tick right after esc
        // are both ignored.
        host.input("attack on");
        host.input("tick");
        host.input("key key.opjobtracker.open");
        host.input("tick");
        assertNotNull(class_310.method_1551().field_1755);
        host.input("give minecraft:raw_copper 2");
        host.input("tick");
        host.input("esc");
        host.input("tick");
        host.input("give minecraft:raw_copper 2");
        host.input("tick");
        assertEquals(before, ores().oreDrops.get(OreDropType.RAW_COPPER));

        // Only after 800 ms more does a single raw copper count, so the pause after closing ends
        // within that time.
        Thread.sleep(800L);
        host.input("give minecraft:raw_copper 1");
        host.input("tick");
        host.input("attack off");
        assertEquals(before + 1, ores().oreDrops.get(OreDropType.RAW_COPPER));
    }
}
