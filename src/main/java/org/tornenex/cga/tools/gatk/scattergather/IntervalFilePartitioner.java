/*
 * Splits an interval list into jobCount consecutive groups that keep the original order, handing
 * out one group per next() call from one shared iterator over the intervals. Each group takes
 * size/jobCount intervals, and the first size%jobCount groups take one extra, so group sizes
 * differ by at most one. The object is its own iterator, so it can be walked only once.
 */
package org.tornenex.cga.tools.gatk.scattergather;

import java.util.Iterator;
import java.util.NoSuchElementException;

import net.sf.picard.util.Interval;
import net.sf.picard.util.IntervalList;

public class IntervalFilePartitioner implements Iterable<IntervalList>, Iterator<IntervalList> {

    private final IntervalList allIntervals;

    private final Iterator<Interval> intervalIterator;

    private final int jobCount;

    private final int chunkSize;

    private final int remainder;

    private int chunksServed = 0;

    public IntervalFilePartitioner(final IntervalList allIntervals, final int jobCount) {

        this.allIntervals = allIntervals;

        this.intervalIterator = allIntervals.iterator();

        this.jobCount = jobCount;

        // For 10 intervals and 3 jobs, chunkSize is 3 and remainder 1, giving groups of 4, 3 and
        // 3; with more jobs than intervals, the later groups come out empty.
        chunkSize = allIntervals.getIntervals().size() / jobCount;

        remainder = allIntervals.getIntervals().size() % jobCount;
    }

    @Override
    public Iterator<IntervalList> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return chunksServed < this.jobCount;
    }

    @Override
    public IntervalList next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }

        chunksServed++;

        IntervalList jobIntervals = new IntervalList(this.allIntervals.getHeader());

        while (jobIntervals.getIntervals().size() < this.chunkSize && this.intervalIterator.hasNext()) {
            jobIntervals.add(this.intervalIterator.next());
        }

        // chunksServed has already been incremented, so groups 1 to remainder take the extra
        // interval.
        if (chunksServed <= remainder && this.intervalIterator.hasNext()) {
            jobIntervals.add(this.intervalIterator.next());
        }

        return jobIntervals;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
