/*
 * Checks that a named shard product counts only when it appears in the same tick as raw material
 * leaving the inventory.
 */
package de.selrenia.opjobtracker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.selrenia.opjobtracker.example.HostExample;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Shard products: a named product that arrives while its raw material leaves the inventory.
 */
class ShardProductTrackingTest {
    @TempDir
    static Path home;
    static HostExample host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(home);
        // 64 diorite are given and ticked in up front, so a test can remove them as the raw
        // material.
        host.input("give minecraft:diorite 64");
        host.input("tick");
    }

    @Test
    void stonePlatesCountWhenTheyArriveAsTheRawStoneLeaves() throws Exception {
        long before = ShardProductStore.total(ShardProductStore.Type.STONE_PLATES);

        // The removal and the arrival both happen before one tick, which then sees them together.
        host.input("take minecraft:diorite 64");
        host.input("give minecraft:smooth_stone_slab 1 §6Steinplatten");
        host.input("tick");

        assertEquals(before + 1, ShardProductStore.total(ShardProductStore.Type.STONE_PLATES));
    }

    @Test
    void aProductWithNoRawLossIsNotCounted() throws Exception {
        long before = ShardProductStore.total(ShardProductStore.Type.WOOD_BUNDLES);

        // Named planks arrive while nothing leaves the inventory, so the total must stay
        // unchanged.
        host.input("give minecraft:oak_planks 1 Holzbündel");
        host.input("tick");

        assertEquals(before, ShardProductStore.total(ShardProductStore.Type.WOOD_BUNDLES));
    }
}
