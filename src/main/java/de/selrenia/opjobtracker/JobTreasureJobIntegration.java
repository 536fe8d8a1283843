/*
 * Appends a job-treasure XP suffix to dashboard XP values when the reward store reports a positive
 * bonus.
 */
package de.selrenia.opjobtracker;

public final class JobTreasureJobIntegration {
    private JobTreasureJobIntegration() {}

    public static String decorateDashboardValue(String value, Job job, Period period, long now, Metric metric) {
        if (value == null) value = "";
        // Non-XP metrics, or a null job or period, return the value unchanged, with null already
        // turned into an empty string.
        if (metric != Metric.XP || job == null || period == null) return value;
        long bonus = JobTreasureRewardStore.jobXp(job, period, now);
        if (bonus <= 0L) return value;
        return value + "  · Schatz +" + JobTreasureRewardStore.formatLong(bonus) + " XP";
    }
}
