package org.tornenex.sting.utils;

import net.sf.samtools.SAMSequenceDictionary;
import net.sf.samtools.SAMSequenceRecord;

import org.tornenex.cga.tools.CGAToolsException;

/**
 * Turns interval text into GenomeLocs against the sequence dictionary set with
 * setupRefContigOrdering, which must be called first.
 */
public class GenomeLocParser {

    /**
     * This is one static dictionary for the whole process. Each setupRefContigOrdering call
     * replaces it for every caller.
     */
    private static SAMSequenceDictionary contigInfo;

    /**
     * Sets the dictionary whose order parsing and sorting use.
     */
    public static void setupRefContigOrdering(final SAMSequenceDictionary dictionary) {
        contigInfo = dictionary;
    }

    /**
     * Parses "contig", meaning the whole sequence, or "contig:start-stop". A name that is itself
     * in the dictionary is taken whole, so contig names holding ':' still parse.
     */
    public static GenomeLoc parseGenomeLoc(final String text) {
        SAMSequenceRecord sequence = contigInfo.getSequence(text);
        if (sequence != null) {
            return createGenomeLoc(text, 1, sequence.getSequenceLength());
        }

        int colon = text.lastIndexOf(':');
        // The colon is the last one in the text, so earlier colons stay in the contig name:
        // "a:b:1-5" gives contig "a:b", start 1, stop 5. The dash is searched only after that
        // colon, so a dash in the name is kept.
        int dash = text.indexOf('-', colon + 1);
        if (colon < 0 || dash < 0) {
            throw new CGAToolsException("Interval is neither a contig in the sequence dictionary nor contig:start-stop: " + text);
        }
        // Start and stop are used as written. A non-numeric one raises NumberFormatException, not
        // CGAToolsException.
        return createGenomeLoc(text.substring(0, colon), Long.parseLong(text.substring(colon + 1, dash)),
                Long.parseLong(text.substring(dash + 1)));
    }

    /**
     * Rejects a contig that is not in the dictionary, naming it.
     */
    public static GenomeLoc createGenomeLoc(final String contig, final long start, final long stop) {
        SAMSequenceRecord sequence = contigInfo.getSequence(contig);
        if (sequence == null) {
            throw new CGAToolsException("Contig is not in the sequence dictionary: " + contig);
        }
        // The dictionary index stored here is what GenomeLoc.compareTo sorts by.
        return new GenomeLoc(contig, sequence.getSequenceIndex(), start, stop);
    }
}
