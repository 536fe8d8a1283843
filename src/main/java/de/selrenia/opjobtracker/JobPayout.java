/*
 * A single recorded payout: time, job, money, XP, level and progress.
 */
package de.selrenia.opjobtracker;

public record JobPayout(long timestamp, Job job, double money, double xp, int level, double progress) {}
