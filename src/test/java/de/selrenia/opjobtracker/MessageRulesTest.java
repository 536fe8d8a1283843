/*
 * Feeds chat, title and overlay lines into the shared host and checks how the parsers, the job
 * names and the reward, trade, treasure and catch stores react. Malformed or unknown lines must
 * count nothing, and repeats count again only after each store's window. Totals must survive a
 * shutdown and reload, and each account must keep its own profile folder. Counts are read before
 * and after each step, since all tests share one host started once. Tests that switch accounts
 * switch back to the profile under ID, so later tests keep using it.
 */
package de.selrenia.opjobtracker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrenia.opjobtracker.example.HostExample;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.class_2561;
import net.minecraft.class_7439;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the server-message jobs rest on.
 */
class MessageRulesTest {
    private static final UUID ID = TestHost.ID;
    private static final String TRADE = "game OPSUCHT » Du hast 3x Holzbündel in 1,5 OPShards umgetauscht.";
    private static final String REWARD = "game OPSUCHT » Gewinn: [7$]";
    private static final String CATCH = "game OPSUCHT » Du hast Hecht in der Seltenheit Schatz gefangen.";
    @TempDir
    static Path home;
    static HostExample host;

    @BeforeAll
    static void start() throws Exception {
        host = TestHost.start(home);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    @Test
    void parsersRejectPayoutsAndSalesThatAreIncomplete() {
        // Each of these payouts lacks one part: the percentage, a known job name, or the XP
        // number.
        assertNull(OpsuchtParser.parse("Minenarbeiter +12,5 XP | +3,20$ | Level 15", 1L));
        assertNull(OpsuchtParser.parse("Bäcker +12,5 XP | +3,20$ | Level 15 | 42,7%", 1L));
        assertNull(OpsuchtParser.parse("Minenarbeiter XP | +3,20$ | Level 15 | 42,7%", 1L));
        // A sale of zero catches is rejected, while one catch in the singular wording is accepted.
        assertNull(FisherSaleParser.parse("Du hast 0 Fänge verkauft und 3 OPShards, 1 $ erhalten.", 1L));
        assertNotNull(FisherSaleParser.parse("Du hast 1 Fang verkauft und 3 OPShards, 1 $ erhalten.", 1L));
    }

    @Test
    void everyJobIsRecognisedWithAndWithoutUmlauts() {
        for (Job job : Job.values()) {
            // Every job is found from its server name placed behind a colour code and in front of
            // trailing level text.
            assertEquals(job, Job.fromActionbar("§a" + job.serverName + " Level 3"));
        }
        // The three umlaut jobs are also matched when written with ae.
        assertEquals(Job.HOLZFAELLER, Job.fromActionbar("Holzfaeller"));
        assertEquals(Job.GRAEBER, Job.fromActionbar("Graeber"));
        assertEquals(Job.JAEGER, Job.fromActionbar("Jaeger"));
    }

    @Test
    void unknownRewardAndTradeFormatsCountNothing() throws Exception {
        // Trade counts are kept per type and indexed by the enum's ordinal, so each type can be
        // compared afterwards.
        long rewards = JobTreasureRewardStore.entries(Period.ALL, now()).size();
        long[] trades = new long[ShardTradeStore.Type.values().length];
        for (ShardTradeStore.Type type : ShardTradeStore.Type.values()) {
            trades[type.ordinal()] = ShardTradeStore.count(type, Period.ALL, now());
        }

        // A reward that is an item rather than money or shards, and a trade of an item with no
        // trade type, must leave every count unchanged.
        host.input("game OPSUCHT » Gewinn: [Diamantschwert]");
        host.input("game OPSUCHT » Du hast 5x Erde in 1 OPShards umgetauscht.");

        assertEquals(rewards, JobTreasureRewardStore.entries(Period.ALL, now()).size());
        for (ShardTradeStore.Type type : ShardTradeStore.Type.values()) {
            assertEquals(trades[type.ordinal()], ShardTradeStore.count(type, Period.ALL, now()));
        }
    }

    @Test
    void aTreasureWithinThreeSecondsOfTheLastCountsOnce() throws Exception {
        long before = JobTreasureStatsStore.total();

        // The second title comes at once, inside the three-second window, so only one treasure is
        // added. A third title 3.05 s later counts again.
        host.input("title JOBSCHATZ GEFUNDEN");
        host.input("title JOBSCHATZ GEFUNDEN");
        assertEquals(before + 1, JobTreasureStatsStore.total());

        Thread.sleep(3_050L);
        host.input("title JOBSCHATZ GEFUNDEN");
        assertEquals(before + 2, JobTreasureStatsStore.total());
    }

    @Test
    void aRepeatedLineCountsAgainOnlyAfterItsStoresWindow() throws Exception {
        long trades = ShardTradeStore.count(ShardTradeStore.Type.WOOD_BUNDLES, Period.ALL, now());
        long money = JobTreasureRewardStore.summary(Period.ALL, now()).money;
        long catches = FisherMiniGameStore.aggregate(Period.ALL, now()).total;

        // Each pass sends all three lines, and the second pass repeats them within each store's
        // window. So the trade adds 3 bundles once, the reward adds 7 once and the catch adds 1
        // once.
        for (int i = 0; i < 2; i++) {
            host.input(TRADE);
            host.input(REWARD);
            host.input(CATCH);
        }
        assertEquals(trades + 3, ShardTradeStore.count(ShardTradeStore.Type.WOOD_BUNDLES, Period.ALL, now()));
        assertEquals(money + 7, JobTreasureRewardStore.summary(Period.ALL, now()).money);
        assertEquals(catches + 1, FisherMiniGameStore.aggregate(Period.ALL, now()).total);

        // After 2.05 s the same lines count again, so the gains grow to 6, 14 and 2.
        Thread.sleep(2_050L);
        host.input(TRADE);
        host.input(REWARD);
        host.input(CATCH);
        assertEquals(trades + 6, ShardTradeStore.count(ShardTradeStore.Type.WOOD_BUNDLES, Period.ALL, now()));
        assertEquals(money + 14, JobTreasureRewardStore.summary(Period.ALL, now()).money);
        assertEquals(catches + 2, FisherMiniGameStore.aggregate(Period.ALL, now()).total);
    }

    @Test
    void overlayGameMessagesTakeTheActionBarPath() throws Exception {
        long catches = TrackerEngine.current().fisherMinigameTotal.catches;
        long money = JobTreasureRewardStore.summary(Period.ALL, now()).money;
        long payouts = TrackerEngine.current().jobs.get(Job.GRAEBER).payouts;

        // The payout arrives as an overlay line and counts as a Gräber payout. The sale and the
        // reward, both delivered with the flag set to true, leave the catch and money totals
        // unchanged.
        host.input("overlay Gräber +3 XP | +1,25$ | Level 6 | 8,0%");
        host.deliver("method_43596", new class_7439(class_2561.method_43470("Du hast 4 Fänge verkauft und 1 OPShards, 2 $ erhalten."), true));
        host.deliver("method_43596", new class_7439(class_2561.method_43470("OPSUCHT » Gewinn: [9$]"), true));

        assertEquals(payouts + 1, TrackerEngine.current().jobs.get(Job.GRAEBER).payouts);
        assertEquals(catches, TrackerEngine.current().fisherMinigameTotal.catches);
        assertEquals(money, JobTreasureRewardStore.summary(Period.ALL, now()).money);
    }

    @Test
    void everyStoreKeepsItsTotalsAcrossARestart() throws Exception {
        host.input("actionbar Fischer +4 XP | +2,50$ | Level 7 | 12,0%");
        host.input("game Du hast 2 Fänge verkauft und 5 OPShards, 10 $ erhalten.");
        host.input("game OPSUCHT » Gewinn: [3 OPShards]");
        host.input("game OPSUCHT » Du hast 2x Gräbergemisch in 4 OPShards umgetauscht.");
        host.input("game OPSUCHT » Du hast Karpfen in der Größe Klein und der Seltenheit Häufig gefangen.");
        ProfileData data = TrackerEngine.current();
        double fisherMoney = data.jobs.get(Job.FISCHER).money;
        long sold = data.fisherMinigameTotal.catches;
        long treasures = JobTreasureStatsStore.total();
        long shards = JobTreasureRewardStore.summary(Period.ALL, now()).shards;
        long mix = ShardTradeStore.count(ShardTradeStore.Type.DIGGER_MIX, Period.ALL, now());
        long catches = FisherMiniGameStore.aggregate(Period.ALL, now()).total;

        // Shutdown empties the in-memory stores, as the zero counts confirm, and the next tick
        // loads the profile again as a new object.
        TrackerEngine.shutdown();
        assertEquals(0, ShardTradeStore.count(ShardTradeStore.Type.DIGGER_MIX, Period.ALL, now()));
        assertEquals(0, FisherMiniGameStore.aggregate(Period.ALL, now()).total);
        assertEquals(0, JobTreasureRewardStore.summary(Period.ALL, now()).shards);
        host.input("tick");

        ProfileData loaded = TrackerEngine.current();
        assertTrue(loaded != data);
        // Every total read before the shutdown must come back unchanged from disk.
        assertEquals(fisherMoney, loaded.jobs.get(Job.FISCHER).money, 1e-9);
        assertEquals(sold, loaded.fisherMinigameTotal.catches);
        assertEquals(treasures, JobTreasureStatsStore.total());
        assertEquals(shards, JobTreasureRewardStore.summary(Period.ALL, now()).shards);
        assertEquals(mix, ShardTradeStore.count(ShardTradeStore.Type.DIGGER_MIX, Period.ALL, now()));
        assertEquals(catches, FisherMiniGameStore.aggregate(Period.ALL, now()).total);
    }

    @Test
    void rewardsAndCatchesAreNotSavedOverAFileThatFailedToLoadAndCountOnceItLoads() throws Exception {
        host.input("game OPSUCHT » Gewinn: [11$]");
        host.input("game OPSUCHT » Du hast Zander in der Seltenheit Episch gefangen.");
        long money = JobTreasureRewardStore.summary(Period.ALL, now()).money;
        long catches = FisherMiniGameStore.aggregate(Period.ALL, now()).total;
        // While another account is active, the default profile's two store files are cut to half
        // their bytes so they can no longer be read.
        host.input("account Anders");
        host.input("tick");
        JobTreasureRewardStore.summary(Period.ALL, now());
        FisherMiniGameStore.aggregate(Period.ALL, now());
        Path dir = TestHost.config(home).resolve("profiles/" + ID);
        Path[] files = {dir.resolve("treasure_rewards.dat.gz"), dir.resolve("fisher_minigame_catches.dat.gz")};
        byte[][] full = {Files.readAllBytes(files[0]), Files.readAllBytes(files[1])};
        for (int i = 0; i < 2; i++) {
            Files.write(files[i], Arrays.copyOf(full[i], full[i].length / 2));
        }

        // Back on the default account the files fail to load. The new reward and catch must not
        // overwrite them, so each file still holds exactly the cut bytes.
        host.input("account Tester " + ID);
        host.input("tick");
        host.input("game OPSUCHT » Gewinn: [12$]");
        host.input("game OPSUCHT » Du hast Barsch in der Seltenheit Episch gefangen.");
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(Arrays.copyOf(full[i], full[i].length / 2), Files.readAllBytes(files[i]));
            // Once the full files are restored, only the 13 $ reward and the one catch after it
            // add to the totals read before the switch.
            Files.write(files[i], full[i]);
        }

        host.input("game OPSUCHT » Gewinn: [13$]");
        host.input("game OPSUCHT » Du hast Wels in der Seltenheit Episch gefangen.");
        assertEquals(money + 13, JobTreasureRewardStore.summary(Period.ALL, now()).money);
        assertEquals(catches + 1, FisherMiniGameStore.aggregate(Period.ALL, now()).total);
    }

    @Test
    void accountsKeepTheirOwnProfiles() throws Exception {
        host.input("actionbar Builder +1 XP | +1,00$ | Level 2 | 5,0%");
        double builderMoney = TrackerEngine.current().jobs.get(Job.BUILDER).money;

        // A name with no UUID gets the offline UUID built from OfflinePlayer: plus the name, and
        // it starts with no builder money. The previous profile's statistics file is on disk by
        // then.
        host.input("account Alice");
        host.input("tick");
        UUID offline = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        assertEquals(offline, TrackerEngine.current().uuid);
        assertEquals(0.0, TrackerEngine.current().jobs.get(Job.BUILDER).money);
        assertTrue(Files.exists(home.resolve(".minecraft/config/opjobtracker/profiles/" + ID + "/statistics.dat.gz")));

        // The same UUID under a new name loads the old profile with its builder money and takes
        // the new name.
        host.input("account Umbenannt " + ID);
        host.input("tick");
        assertEquals(ID, TrackerEngine.current().uuid);
        assertEquals("Umbenannt", TrackerEngine.current().username);
        assertEquals(builderMoney, TrackerEngine.current().jobs.get(Job.BUILDER).money, 1e-9);

        // After shutdown the saved profile records only the new name as lastUsername, and the next
        // tick loads the profile again.
        TrackerEngine.shutdown();
        String json = Files.readString(home.resolve(".minecraft/config/opjobtracker/profiles/" + ID + "/profile.json"));
        assertTrue(json.contains("\"lastUsername\": \"Umbenannt\""));
        assertFalse(json.contains("Tester"));
        host.input("tick");
    }

    @Test
    void profileFilesThatCannotBeReadAreKeptAsideAcrossRestarts() throws Exception {
        UUID id = UUID.fromString("11111111-2222-3333-4444-555555555555");
        Path dir = TestHost.config(home).resolve("profiles/" + id);
        Files.createDirectories(dir);
        // The statistics bytes are not gzip. The events file ends in a single 0xff byte, which
        // ISO-8859-1 writes as one byte and which is never valid UTF-8.
        byte[] compact = "kaputt".getBytes(StandardCharsets.UTF_8);
        byte[] events = "{\"ts\":1700000000000,\"job\":\"MINER\",\"money\":10.0,\"xp\":1.0,\"level\":3,\"progress\":5.0}\n\u00ff\n"
                .getBytes(StandardCharsets.ISO_8859_1);
        Files.write(dir.resolve("statistics.dat.gz"), compact);
        Files.write(dir.resolve("events.jsonl"), events);
        // The fisher minigame file holds one line with 3 catches.
        Files.writeString(dir.resolve("fisher_minigame.jsonl"), "{\"ts\":1700000000000,\"catches\":3,\"shards\":4,\"money\":5.0}\n");

        host.input("account Alt " + id);
        host.input("tick");
        // The catches come from that file. After a restart they are 3 again, not added twice.
        assertEquals(3, TrackerEngine.current().fisherMinigameTotal.catches);
        TrackerEngine.shutdown();
        host.input("tick");

        assertEquals(3, TrackerEngine.current().fisherMinigameTotal.catches);
        // The unreadable files are kept in the same folder under the suffix .unlesbar, with their
        // bytes unchanged.
        assertArrayEquals(events, Files.readAllBytes(dir.resolve("events.jsonl.unlesbar")));
        assertArrayEquals(compact, Files.readAllBytes(dir.resolve("statistics.dat.gz.unlesbar")));
        host.input("account Tester " + ID);
        host.input("tick");
    }
}
