package org.tornenex.sting.utils.interval;

/**
 * How IntervalUtils.sortAndMergeIntervals merges locations.
 */
public enum IntervalMergingRule {
    /** Locations that overlap or abut are merged into one. */
    ALL
}
