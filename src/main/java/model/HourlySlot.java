/*
 * A plain mutable holder with public fields. DatePickerHelper edits count in place before writing
 * the slots back.
 */
package model;

/**
 * One hour of a day record: count and sum hold the hour's steps and walking time in ms. steps and
 * duration carry totals, and start and end the bounds of the current hour in ms.
 */
public class HourlySlot {
    public long count;
    public long sum;
    public long steps;
    public long duration;
    public long start;
    public long end;
}
