/*
 * Feeds the example host scripted server messages and checks what each store records from them.
 * Lines starting with actionbar, title or game play the server, while a chat line plays another
 * player and must not count. One host and one temporary home serve the whole class, so tests on
 * running totals compare against a snapshot.
 */
package de.selrenia.opjobtracker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.selrenia.opjobtracker.example.HostExample;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job of the server's messages, as the host delivers them: through the network handler with
 * the mixin applied, and through Fabric's receive events.
 */
class ServerMessagesTest {
    @TempDir
    static Path home;
    static HostExample host;

    @BeforeAll
    static void start() throws Exception {
        // TestHost.start points user.home at the temporary directory and runs one tick before
        // returning, so TrackerEngine.current() already holds a profile when a test reads it.
        host = TestHost.start(home);
    }

    @Test
    void actionBarPayoutCountsForItsJobAllTimeHourlyAndInTheSession() throws Exception {
        // Numbers use a comma as the decimal mark: 12,5 becomes 12.5 XP, 3,20$ becomes 3.20 and
        // 42,7% becomes 42.7 progress.
        host.input("actionbar Minenarbeiter +12,5 XP | +3,20$ | Level 15 | 42,7%");

        ProfileData data = TrackerEngine.current();
        ProfileData.JobTotals total = data.jobs.get(Job.MINER);
        assertEquals(3.20, total.money, 1e-9);
        assertEquals(12.5, total.xp, 1e-9);
        assertEquals(15, total.level);
        assertEquals(42.7, total.progress, 1e-9);
        // The same payout also falls in the current hour's aggregate and counts as one session
        // payout.
        assertEquals(3.20, data.aggregate(Period.HOUR, System.currentTimeMillis()).get(Job.MINER).money, 1e-9);
        assertEquals(1, data.session(Job.MINER).payouts);
        assertEquals(Job.MINER, data.sessionCurrentJob);
    }

    @Test
    void fisherSaleCountsAllTimeHourlyAndInTheSession() throws Exception {
        // Here the dot groups thousands, so 1.234,56 $ is 1234.56.
        host.input("game Du hast 12 Fänge verkauft und 340 OPShards, 1.234,56 $ erhalten.");

        ProfileData data = TrackerEngine.current();
        assertEquals(12, data.fisherMinigameTotal.catches);
        assertEquals(340, data.fisherMinigameTotal.shards);
        assertEquals(1234.56, data.fisherMinigameTotal.money, 1e-9);
        assertEquals(12, data.fisherMinigameSession.catches);
        assertEquals(12, data.aggregateFisher(Period.DAY, System.currentTimeMillis()).catches);
    }

    @Test
    void treasureTitleCountsAndTheServerLineRightAfterCountsOnce() throws Exception {
        // The title and the confirmation line describe one find, so together they must add exactly
        // one.
        long before = JobTreasureStatsStore.total();

        host.input("title §6§lJOBSCHATZ GEFUNDEN");
        host.input("game OPSUCHT » Du hast einen Jobschatz erhalten!");

        assertEquals(before + 1, JobTreasureStatsStore.total());
    }

    @Test
    void treasureRewardsAreLoggedByKind() throws Exception {
        // 1.000$ gives 1000 money, both BOOSTER lines count as boosters whatever they boost, and
        // the upgrade credits its +250 XP to Job.HOLZFAELLER.
        host.input("game OPSUCHT » Gewinn: [1.000$]");
        host.input("game OPSUCHT » Gewinn: [25 OPShards]");
        host.input("game OPSUCHT » Gewinn: [BOOSTER | Job XP] (Job XP 50%, 30m)");
        host.input("game OPSUCHT » Gewinn: [BOOSTER | Jobgeld] (Job Geld 25%, 15m)");
        host.input("game OPSUCHT » Gewinn: [Upgrade - Holzfäller] (+250 Holzfäller-XP)");

        long now = System.currentTimeMillis();
        JobTreasureRewardStore.Summary summary = JobTreasureRewardStore.summary(Period.ALL, now);
        assertEquals(1000, summary.money);
        assertEquals(25, summary.shards);
        assertEquals(2, summary.boosters);
        assertEquals(250, JobTreasureRewardStore.jobXp(Job.HOLZFAELLER, Period.ALL, now));
    }

    @Test
    void shardTradeCountsItemsAndShards() throws Exception {
        // Shards are kept in hundredths: 12,5 is stored as 1250.
        host.input("game OPSUCHT » Du hast 64x Steinplatten in 12,5 OPShards umgetauscht.");

        long now = System.currentTimeMillis();
        assertEquals(64, ShardTradeStore.count(ShardTradeStore.Type.STONE_PLATES, Period.ALL, now));
        assertEquals(1250, ShardTradeStore.shardsHundredths(ShardTradeStore.Type.STONE_PLATES, Period.ALL, now));
    }

    @Test
    void fisherMiniGameCatchesWithAndWithoutSize() throws Exception {
        // Only the first catch names a size; both still count toward the total of 2.
        host.input("game OPSUCHT » Du hast Lachs in der Größe Mittel und der Seltenheit Episch gefangen.");
        host.input("game OPSUCHT » Du hast Kabeljau in der Seltenheit Legendär gefangen.");

        FisherMiniGameStore.Aggregate aggregate = FisherMiniGameStore.aggregate(Period.ALL, System.currentTimeMillis());
        assertEquals(2, aggregate.total);
        assertEquals(1L, aggregate.sizes.get("Mittel"));
        assertEquals(1L, aggregate.rarities.get("Legendär"));
        assertTrue(aggregate.fish.containsKey("Kabeljau"));
    }

    @Test
    void playerChatIsNeverCounted() throws Exception {
        long treasures = JobTreasureStatsStore.total();
        long money = JobTreasureRewardStore.summary(Period.ALL, System.currentTimeMillis()).money;

        // These are the same texts that count as game lines, but as chat from Bob they must change
        // neither total.
        host.input("chat Bob OPSUCHT » Du hast einen Jobschatz erhalten!");
        host.input("chat Bob OPSUCHT » Gewinn: [5$]");

        assertEquals(treasures, JobTreasureStatsStore.total());
        assertEquals(money, JobTreasureRewardStore.summary(Period.ALL, System.currentTimeMillis()).money);
    }
}
