package org.tornenex.sting.utils.interval;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.picard.util.Interval;
import net.sf.picard.util.IntervalList;

import org.tornenex.cga.tools.CGAToolsException;
import org.tornenex.sting.utils.GenomeLoc;
import org.tornenex.sting.utils.GenomeLocParser;
import org.tornenex.sting.utils.text.XReadLines;

/**
 * Reads -L arguments into GenomeLocs and sorts and merges them; GenomeLocParser's contig ordering
 * must be set up first.
 */
public class IntervalUtils {

    /**
     * Each argument is a file or one interval. A file is an interval_list (header lines starting
     * with '@') or holds one interval a line. Returns the locations in the order given.
     */
    public static List<GenomeLoc> parseIntervalArguments(final List<String> intervalArgs, final boolean allowEmptyIntervalList) {
        List<GenomeLoc> locs = new ArrayList<GenomeLoc>();
        for (String intervalArg : intervalArgs) {
            // An argument naming an existing regular file is always read as a file, even if it
            // would also parse as an interval. A directory or a missing path is parsed as one
            // interval.
            File file = new File(intervalArg);
            if (file.isFile()) {
                locs.addAll(intervalsFromFile(file));
            } else {
                locs.add(GenomeLocParser.parseGenomeLoc(intervalArg));
            }
        }
        // A single interval argument either adds one location or throws. So only files with no
        // intervals, or an empty argument list, reach this check.
        if (locs.isEmpty() && !allowEmptyIntervalList) {
            throw new CGAToolsException("No intervals in " + intervalArgs);
        }
        return locs;
    }

    private static List<GenomeLoc> intervalsFromFile(final File file) {
        List<GenomeLoc> locs = new ArrayList<GenomeLoc>();
        try {
            for (String line : new XReadLines(file)) {
                // An interval_list opens with its header, so its first line tells which kind this is.
                if (line.startsWith("@")) {
                    for (Interval interval : IntervalList.fromFile(file)) {
                        locs.add(GenomeLocParser.createGenomeLoc(interval.getSequence(), interval.getStart(), interval.getEnd()));
                    }
                    // IntervalList.fromFile has already read the whole file, so the loop stops
                    // here rather than parsing the header and the interval lines a second time.
                    break;
                }
                // Blank lines are skipped, and surrounding whitespace is trimmed before parsing.
                if (line.trim().length() > 0) {
                    locs.add(GenomeLocParser.parseGenomeLoc(line.trim()));
                }
            }
        } catch (FileNotFoundException e) {
            // The failure is rethrown unchecked, so callers declare no exception.
            throw new CGAToolsException(e);
        }
        return locs;
    }

    /**
     * Sorts locs in place into dictionary order and replaces, in place, each run of locations that
     * overlap or abut (the rule ALL) with one location spanning them.
     */
    public static void sortAndMergeIntervals(final List<GenomeLoc> locs, final IntervalMergingRule rule) {
        // After sorting, each contig's locations are together in start order. Each location then
        // only needs comparing with the last merged one, and that one's start is never greater.
        Collections.sort(locs);
        List<GenomeLoc> merged = new ArrayList<GenomeLoc>();
        for (GenomeLoc loc : locs) {
            GenomeLoc last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            // The +1 merges abutting locations: chrB:1-10 and chrB:11-12 become chrB:1-12, because
            // 11 <= 10 + 1.
            if (last != null && last.getContig().equals(loc.getContig()) && loc.getStart() <= last.getStop() + 1) {
                // Takes the larger stop, so a location lying inside the last one does not shorten
                // it: 30-50 followed by 35-40 stays 30-50.
                merged.set(merged.size() - 1, GenomeLocParser.createGenomeLoc(last.getContig(), last.getStart(),
                        Math.max(last.getStop(), loc.getStop())));
            } else {
                merged.add(loc);
            }
        }
        // The result replaces the caller's contents, so locs must be a modifiable list.
        locs.clear();
        locs.addAll(merged);
    }
}
