/*
 * Sets GenomeLocParser's static dictionary, then checks that parseIntervalArguments reads a Picard
 * interval_list file and that an argument naming a contig outside the dictionary stops parsing
 * with a CGAToolsException.
 */
package org.tornenex.sting.utils.interval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import net.sf.picard.util.Interval;
import net.sf.picard.util.IntervalList;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMSequenceRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tornenex.cga.tools.CGAToolsException;
import org.tornenex.sting.utils.GenomeLoc;
import org.tornenex.sting.utils.GenomeLocParser;

public class IntervalUtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void readsIntervalListFilesAndRejectsUnknownContigs() throws Exception {
        SAMFileHeader header = new SAMFileHeader();
        header.addSequence(new SAMSequenceRecord("chr2", 500));
        header.addSequence(new SAMSequenceRecord("chr1", 900));
        // The parser's dictionary is static and must be set before any parsing; here chr2 has
        // index 0 and chr1 index 1.
        GenomeLocParser.setupRefContigOrdering(header.getSequenceDictionary());

        IntervalList written = new IntervalList(header);
        written.add(new Interval("chr1", 5, 80, false, "a"));
        written.add(new Interval("chr2", 7, 9, false, "b"));
        File file = temp.newFile("written.interval_list");
        // IntervalList.write puts the @ header first, which makes intervalsFromFile read the file
        // as an interval_list.
        written.write(file);

        // The path names a regular file, so it is read as a file and not parsed as an interval.
        List<GenomeLoc> locs = IntervalUtils.parseIntervalArguments(Arrays.asList(file.getPath()), true);
        assertEquals(2, locs.size());
        assertEquals("chr1", locs.get(0).getContig());
        assertEquals(5, locs.get(0).getStart());
        assertEquals(80, locs.get(0).getStop());
        assertEquals("chr2", locs.get(1).getContig());

        try {
            // chr1:1-5 parses, but chrX fails in createGenomeLoc, whose message names the contig.
            IntervalUtils.parseIntervalArguments(Arrays.asList("chr1:1-5", "chrX:1-5"), true);
            fail("chrX is not in the dictionary");
        } catch (CGAToolsException e) {
            assertEquals("Contig is not in the sequence dictionary: chrX", e.getMessage());
        }
    }
}
