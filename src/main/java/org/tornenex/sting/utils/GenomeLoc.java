package org.tornenex.sting.utils;

/**
 * A location on the reference: contig, start and stop, 1-based and inclusive. Ordered by the
 * contig's place in the sequence dictionary, then by start.
 */
public class GenomeLoc implements Comparable<GenomeLoc> {

    private final String contig;

    private final int contigIndex;

    private final long start;

    private final long stop;

    /**
     * contigIndex is the contig's place in the sequence dictionary; GenomeLocParser looks it up.
     */
    public GenomeLoc(final String contig, final int contigIndex, final long start, final long stop) {
        this.contig = contig;
        this.contigIndex = contigIndex;
        this.start = start;
        this.stop = stop;
    }

    public String getContig() {
        return contig;
    }

    public long getStart() {
        return start;
    }

    public long getStop() {
        return stop;
    }

    @Override
    public int compareTo(final GenomeLoc other) {
        // Compares the dictionary index rather than the contig name, so a contig listed first in
        // the dictionary sorts first even when its name sorts later.
        if (contigIndex != other.contigIndex) {
            return Integer.compare(contigIndex, other.contigIndex);
        }
        if (start != other.start) {
            return Long.compare(start, other.start);
        }
        // When starts are equal, the location with the smaller stop comes first.
        return Long.compare(stop, other.stop);
    }
}
