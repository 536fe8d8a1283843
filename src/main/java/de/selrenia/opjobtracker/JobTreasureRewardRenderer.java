/*
 * Draws the reward-history panel below the fixed blocks above it, passing every shape and string
 * to DirectRenderBridge. It first draws a totals line for the chosen period, then the per-job XP
 * gains wrapped over one or more lines, then the newest rewards one per row with their local time.
 * All figures come from JobTreasureRewardStore queries for the same period and time. The reward
 * list moves down by one row for each extra XP line. Any failure is logged, and the rest of the
 * frame still draws without the panel.
 */
package de.selrenia.opjobtracker;

import de.selrenia.opjobtracker.integration.DirectRenderBridge;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class JobTreasureRewardRenderer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");

    private JobTreasureRewardRenderer() {
    }

    public static void render(Object graphics, int width, int height, long nowMillis, boolean hasPeriodNavigator, Period period) {
        try {
            // The panel starts below the fixed blocks drawn above it: 283 with the period navigator
            // (128+55+100) and 261 otherwise.
            int top = (hasPeriodNavigator ? 128 : 106) + 55 + 100;
            // The panel keeps a 28 px bottom margin and needs at least 75 px in height. For
            // example, height 350 with the navigator gives bottom 322, and 322 - 283 = 39, so the
            // panel is skipped.
            int bottom = height - 28;
            if (bottom - top < 75) {
                System.out.println("[OPJobTracker] Reward panel skipped: height=" + height + ", y=" + top);
                return;
            }
            DirectRenderBridge.fill(graphics, 18, top, width - 18, bottom, 0xE821252C);
            DirectRenderBridge.drawText(graphics, "Belohnungsverlauf", 28, top + 10, 0xFFF2F4F7);
            JobTreasureRewardStore.Summary summary = JobTreasureRewardStore.summary(period, nowMillis);
            // The totals line is highlighted only when the four counters add up to more than zero;
            // otherwise it is grey.
            DirectRenderBridge.drawText(graphics,
                    "Im Zeitraum: " + JobTreasureRewardStore.formatLong(summary.money) + "$  |  "
                            + JobTreasureRewardStore.formatLong(summary.shards) + " OPShards  |  "
                            + JobTreasureRewardStore.formatLong(summary.jobXp) + " Job-XP  |  Booster: " + summary.boosters,
                    28, top + 28,
                    summary.money + summary.shards + summary.jobXp + summary.boosters > 0 ? 0xFFFFA726 : 0xFF9CA6B5);
            Map<Job, Long> jobXp = JobTreasureRewardStore.jobXpByJob(period, nowMillis);
            List<String> xpEntries = new ArrayList<>();
            // Walking Job.values() keeps the jobs in enum order and leaves out jobs with no XP in
            // the period.
            for (Job job : Job.values()) {
                long amount = jobXp.getOrDefault(job, 0L);
                if (amount > 0) {
                    xpEntries.add(job.displayName + " +" + JobTreasureRewardStore.formatLong(amount) + " XP");
                }
            }
            int xpRows = 0;
            if (!xpEntries.isEmpty()) {
                // The XP area is 43% of the inner width, clamped to 300..390 px, and text is
                // measured at about 6 px per character. With width 800, the area is 764*43/100 =
                // 328, the left limit is 782 - 328 = 454, and the text width is (454 - 128) / 6 =
                // 54 characters, with a floor of 24.
                int xpPanelWidth = Math.max(300, Math.min(390, (width - 36) * 43 / 100));
                int xpLimitRight = width - 18;
                int xpLimitLeft = Math.max(18, xpLimitRight - xpPanelWidth);
                int xpTextWidth = Math.max(24, (xpLimitLeft - 18 - 110) / 6);
                List<String> xpLines = wrapSegments(xpEntries, xpTextWidth);
                for (int i = 0; i < xpLines.size(); i++) {
                    // Only the first line carries the label, starting at x 28; continuation lines
                    // are indented to 110 and spaced 16 px apart.
                    int x = i == 0 ? 28 : 110;
                    String prefix = i == 0 ? "Jobschatz-XP: " : "";
                    DirectRenderBridge.drawText(graphics, prefix + xpLines.get(i), x, top + 44 + i * 16, 0xFFF2F4F7);
                }
                xpRows = xpLines.size();
            }
            List<JobTreasureRewardStore.Entry> entries = JobTreasureRewardStore.entries(period, nowMillis);
            // With no XP lines the list starts at top+50; each XP line adds 16 px, so two lines
            // start it at top+82. The row count is at least 1 even when little space is left.
            int y = top + (xpRows > 0 ? 50 + 16 + (xpRows - 1) * 16 : 50);
            int rows = Math.max(1, (bottom - y - 8) / 18);
            if (entries.isEmpty()) {
                DirectRenderBridge.drawText(graphics, "Noch keine Belohnungen in diesem Zeitraum erfasst.", 28, y, 0xFF9CA6B5);
                return;
            }
            for (int index = 0; index < entries.size() && index < rows; index++) {
                JobTreasureRewardStore.Entry entry = entries.get(index);
                // Uses the system default zone, the same zone the store's period filter uses.
                String time = Instant.ofEpochMilli(entry.timestamp)
                        .atZone(ZoneId.systemDefault()).format(TIME);
                String line = time + "  " + JobTreasureRewardStore.describe(entry);
                DirectRenderBridge.drawText(graphics, line, 28, y + index * 18, rewardColor(entry));
            }
        } catch (Throwable failure) {
            System.err.println("[OPJobTracker] Reward render failed: " + failure);
            failure.printStackTrace(System.err);
        }
    }

    /**
     * Packs the segments greedily into lines joined by a 5-character "  |  " separator. A segment
     * is never split, so one longer than maxChars still gets a line of its own. With maxChars 30
     * and segments of 15 and 12 characters, 15+5+12 = 32 is too long, giving two lines. An empty
     * input gives an empty list.
     */
    private static List<String> wrapSegments(List<String> segments, int maxChars) {
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (String segment : segments) {
            int separator = current.length() == 0 ? 0 : 5;
            if (current.length() > 0 && current.length() + separator + segment.length() > maxChars) {
                lines.add(current.toString());
                current.setLength(0);
            }
            if (current.length() > 0) {
                current.append("  |  ");
            }
            current.append(segment);
        }
        if (current.length() > 0) {
            lines.add(current.toString());
        }
        return lines;
    }

    /**
     * A null entry, a booster, or a job-XP entry without a job gets the default text color; a
     * job-XP entry with a job takes that job's own color.
     */
    private static int rewardColor(JobTreasureRewardStore.Entry entry) {
        if (entry == null) {
            return 0xFFF2F4F7;
        }
        return switch (entry.type) {
            case MONEY -> 0xFFFFA726;
            case OPSHARDS -> 0xFF66BB6A;
            case JOB_XP -> entry.job == null ? 0xFFF2F4F7 : entry.job.color;
            case XP_BOOSTER, MONEY_BOOSTER -> 0xFFF2F4F7;
        };
    }

}
