/*
 * Splits all loci of a header's sequence dictionary, taken as one run of sequences laid end to
 * end, into jobCount IntervalLists, one per next() call. Each list holds chunkSize =
 * total/jobCount loci and may span several sequences; the last list also takes every locus left
 * over, so together the lists cover each sequence from 1 to its end. The helpers share the
 * position kept in currentSequence and start, and the object is its own iterator, so it can be
 * walked only once.
 */
package org.tornenex.cga.tools.gatk.scattergather;

import java.util.Iterator;

import net.sf.picard.util.Interval;
import net.sf.picard.util.IntervalList;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMSequenceRecord;

import org.tornenex.cga.tools.CGAToolsException;

public class SequencePartitioner implements Iterator<IntervalList>, Iterable<IntervalList> {

    private final Iterator<SAMSequenceRecord> sequenceIterator;

    private SAMSequenceRecord currentSequence;

    private long start;

    private final long chunkSize;

    private final SAMFileHeader fileHeader;

    private long chunksServed = 0;

    private final long jobCount;

    /**
     * Running counter that names intervals 0, 1, 2 and so on across all lists.
     */
    private int intervalCount = 0;

    public SequencePartitioner(final SAMFileHeader fileHeader, final int jobCount) {

        long totalLength = 0;

        for (SAMSequenceRecord sequence : fileHeader.getSequenceDictionary().getSequences()) {
            totalLength += sequence.getSequenceLength();
        }

        this.fileHeader = fileHeader;

        this.sequenceIterator = fileHeader.getSequenceDictionary().getSequences().iterator();

        // Moves to the first sequence; an empty dictionary makes the iterator throw here.
        startNextSequence();

        // With more jobs than loci, each job gets one locus and only totalLength jobs are served.
        // Otherwise, for 1000 loci and 3 jobs, chunkSize is 333 and the last job takes 334.
        if (jobCount > totalLength) {
            chunkSize = 1;
            this.jobCount = totalLength;
        } else {
            this.chunkSize = totalLength / jobCount;
            this.jobCount = jobCount;
        }
    }

    @Override
    public boolean hasNext() {
        return chunksServed < this.jobCount;
    }

    @Override
    public IntervalList next() {
        checkDone();

        IntervalList intervalList = new IntervalList(this.fileHeader);

        // The previous list ended exactly at the end of this sequence.
        if (start > currentSequence.getSequenceLength()) {
            startNextSequence();
        }

        long carryOver = addInterval(intervalList, chunkSize);

        // For sequences of 100 and 200 loci and a chunkSize of 150, the first list gets 1-100 with
        // carry 50, then 1-50 of the second sequence, and start becomes 51.
        while (carryOver > 0) {
            startNextSequence();
            carryOver = addInterval(intervalList, carryOver);
        }

        if (isLastChunk()) {
            addRemainder(intervalList);
        }

        chunksServed++;

        return intervalList;
    }


    /**
     * Adds the rest of the current sequence, if any remains, and then every remaining sequence
     * whole.
     */
    private void addRemainder(IntervalList intervalList) {

        if (currentSequence.getSequenceLength() >= start) {
            intervalList.add(new Interval(currentSequence.getSequenceName(), (int) start, currentSequence.getSequenceLength(), false, String.valueOf(intervalCount++)));
        }

        while (this.sequenceIterator.hasNext()) {
            currentSequence = this.sequenceIterator.next();
            intervalList.add(new Interval(currentSequence.getSequenceName(), 1, currentSequence.getSequenceLength(), false, String.valueOf(intervalCount++)));
        }
    }

    private void startNextSequence() {
        currentSequence = this.sequenceIterator.next();
        start = 1;
    }

    /**
     * Adds up to priorCarryOver loci from start, capped at the end of the sequence, moves start
     * past them and returns how many loci still have to be placed.
     */
    private long addInterval(IntervalList intervalList, final long priorCarryOver) {
        long end = Math.min(priorCarryOver + (start - 1), currentSequence.getSequenceLength());
        intervalList.add(new Interval(currentSequence.getSequenceName(), (int) start, (int) end, false, String.valueOf(intervalCount++)));
        long carryOver = priorCarryOver - (end - (start - 1));
        start = end + 1;
        return carryOver;
    }

    /**
     * Checked before next() increments chunksServed.
     */
    private boolean isLastChunk() {
        return chunksServed + 1 == jobCount;
    }

    private void checkDone() {
        if (!hasNext()) {
            throw new CGAToolsException("SeqenceChuncker exhausted");
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Iterator<IntervalList> iterator() {
        return this;
    }

}
