/*
 * Checks how the two scatter partitioners split work, each driven through next until hasNext turns
 * false: IntervalFilePartitioner by how many intervals each job gets, SequencePartitioner by which
 * bases each job covers.
 */
package org.tornenex.cga.tools.gatk.scattergather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import net.sf.picard.util.Interval;
import net.sf.picard.util.IntervalList;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMSequenceRecord;

import org.junit.Test;

public class PartitionerTest {

    /**
     * Builds count non-overlapping six-base intervals on chr1 (10-15, 20-25 and so on), all inside
     * the 1000-base sequence.
     */
    private static IntervalList intervals(SAMFileHeader header, int count) {
        IntervalList list = new IntervalList(header);
        for (int i = 1; i <= count; i++) {
            list.add(new Interval("chr1", i * 10, i * 10 + 5));
        }
        return list;
    }

    @Test
    public void intervalFilePartitionerSpreadsTheRemainderOverTheFirstJobs() {
        SAMFileHeader header = new SAMFileHeader();
        header.addSequence(new SAMSequenceRecord("chr1", 1000));

        IntervalFilePartitioner partitioner = new IntervalFilePartitioner(intervals(header, 10), 3);
        // 10 intervals over 3 jobs is 3 each with 1 left over, and that one goes to the first job,
        // giving 4, 3, 3.
        assertEquals(4, partitioner.next().size());
        assertEquals(3, partitioner.next().size());
        assertEquals(3, partitioner.next().size());
        assertFalse(partitioner.hasNext());

        partitioner = new IntervalFilePartitioner(intervals(header, 2), 3);
        // With 2 intervals and 3 jobs, the first two jobs get one each and the third still comes
        // out, empty.
        assertEquals(1, partitioner.next().size());
        assertEquals(1, partitioner.next().size());
        assertEquals(0, partitioner.next().size());
        assertFalse(partitioner.hasNext());
    }

    @Test
    public void sequencePartitionerGivesOneBaseAJobWhenJobsOutnumberBases() {
        SAMFileHeader header = new SAMFileHeader();
        header.addSequence(new SAMSequenceRecord("chr1", 2));
        header.addSequence(new SAMSequenceRecord("chr2", 1));

        // Only 3 bases exist for 5 requested jobs, so just 3 jobs come out, one base each, and
        // chr2 gets its own job rather than sharing one with chr1.
        SequencePartitioner partitioner = new SequencePartitioner(header, 5);
        assertEquals(new Interval("chr1", 1, 1), partitioner.next().getIntervals().get(0));
        assertEquals(new Interval("chr1", 2, 2), partitioner.next().getIntervals().get(0));
        assertEquals(new Interval("chr2", 1, 1), partitioner.next().getIntervals().get(0));
        assertFalse(partitioner.hasNext());
    }
}
