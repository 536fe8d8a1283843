/*
 * Lists the tracked metric kinds with German display labels, and marks money and job XP as the job
 * metrics.
 */
package de.selrenia.opjobtracker;

public enum Metric
{
    MONEY("Geld"),
    XP("Job-XP"),
    FISHING("Fischer"),
    ORES("Erze"),
    TREASURES("Schätze");

    public final String label;

    Metric(String label)
    {
        this.label = label;
    }

    public boolean isJobMetric()
    {
        return this == MONEY || this == XP;
    }
}
