/*
 * Immutable result of one parsed fisher sale message.
 */
package de.selrenia.opjobtracker;

public record FisherSale(long timestamp, long catches, long shards, double money) {}
