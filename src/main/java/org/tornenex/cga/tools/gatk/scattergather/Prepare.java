/*
 * Command-line tool that splits one GATK run into scatter jobs: it builds an interval list per
 * job, writes each list to a numbered file in the working directory, prints one argument line per
 * job and then one gather line. Jobs cover either the -L intervals, which are parsed, merged and
 * split evenly by IntervalFilePartitioner, or, with no -L, the whole sequence dictionary of the
 * reference or input files, split by SequencePartitioner or, for job count 0, one job per
 * sequence. parseArguments fills the fields that execute reads, so it must run first; the header
 * comes from the reference when one is given, else from the SAM/BAM inputs.
 */
package org.tornenex.cga.tools.gatk.scattergather;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.sf.picard.io.IoUtil;
import net.sf.picard.reference.IndexedFastaSequenceFile;
import net.sf.picard.util.Interval;
import net.sf.picard.util.IntervalList;
import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMSequenceRecord;
import net.sf.samtools.util.SequenceUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.tornenex.cga.tools.CGAToolsException;
import org.tornenex.sting.utils.GenomeLoc;
import org.tornenex.sting.utils.GenomeLocParser;
import org.tornenex.sting.utils.interval.IntervalMergingRule;
import org.tornenex.sting.utils.interval.IntervalUtils;
import org.tornenex.sting.utils.text.XReadLines;

public class Prepare {
    private static final String FILE_PREFIX = "gatk-scatter";
    private static final String FILE_SUFFIX = "interval_list";

    /**
     * Values of every -L or --intervals flag, in order; empty means the job intervals come from
     * the sequence dictionary.
     */
    private final List<String> intervalArgs = new ArrayList<String>();
    private Integer jobCount;
    /**
     * SAM/BAM inputs from -I, replaced after parsing by the list with .list files expanded.
     */
    private List<File> samFiles = new ArrayList<File>();
    /**
     * Values of every -o or --out flag, repeated on the gather line.
     */
    private final List<String > outputFiles = new ArrayList<String>();
    /**
     * All arguments after the job count, reused as the template for each scatter line.
     */
    private String[] commandLineArguments;
    private File libdir;
    /**
     * Set by -R; when present, its dictionary is used in place of any input file's header.
     */
    private IndexedFastaSequenceFile referenceFile;

    public static void main(String[] args) {
        SAMFileReader.setDefaultValidationStringency(SAMFileReader.ValidationStringency.SILENT);
        Logger.getRootLogger().setLevel(Level.OFF);
        Prepare prepare = new Prepare();

        parseArguments(args, prepare);
        // The exit status is execute's result, 0 on success; failures escape as exceptions
        // instead.
        System.exit(prepare.execute());
    }

    /**
     * Exits with status 1 after printing usage, so no caller continues past it.
     */
    private static void printUsageAndExit() {
        System.out.println("Usage: prepare <libdir> <job-count> [-L | --intervals interval_file] [-I | --input_file sam_or_bam_files] [other gatk arguments]");
        System.out.println("one of reference or sam file is required.");
        System.out.println("if job-count = 0, each sequence in the sequence dictionary of the sam file runs in its own scatter job.");
        System.out.println("if no interval list file is specified and job-count > 0, each job is given an equal portion of loci such that the entire sequence dictionary is covered.");
        System.out.println("if an interval list file is specified, each job is given an equal portion of intervals such that the entire interval list is covered.");
        System.exit(1);
    }

    /**
     * Fills prepare's fields from args: args[0] is libdir, args[1] the job count, and the rest are
     * scanned for -L, -R, -I and -o while also being kept whole for the scatter lines.
     */
    private static void parseArguments(String[] args, Prepare prepare) {
        if (args.length < 2) {
            printUsageAndExit();
        }

        prepare.libdir = new File(args[0]);
        if (!prepare.libdir.exists() || !prepare.libdir.isDirectory()) {
            System.out.println("ERROR: libdir must be a valid directory: " + args[0]);
            printUsageAndExit();
        }

        try {
            // args[1] must parse; zero means one job per sequence and needs SAM/BAM or reference
            // input.
            prepare.jobCount = new Integer(args[1]);
        } catch (NumberFormatException e) {
            System.out.println("ERROR: jobCount must be a valid number >= 0: " + args[1]);
            printUsageAndExit();
        }
        if (prepare.jobCount < 0) {
            System.out.println("ERROR: jobCount must be a valid number >= 0: " + args[1]);
            printUsageAndExit();
        }

        // Matches -I or --input_file alone or with a suffix after a colon, such as -I:tumor; the
        // whole argument must match.
        Pattern inputSwitchPattern = Pattern.compile("((-I)|(--input_file))(:.+)?");

        // Each recognised flag takes the next argument as its value by advancing i, so that value
        // is not itself tested as a flag; a flag given as the last argument has no value and
        // indexes past the end of args. Unrecognised arguments are used only in the scatter lines.
        for (int i = 2; i < args.length; i++) {
            String argumentName = args[i];
            if (argumentName.equals("-L") || argumentName.equals("--intervals")) {
                prepare.intervalArgs.add(args[++i]);
            }
            if (argumentName.equals("-R") || argumentName.equals("--reference_sequence")) {
                try {
                    // The reference is opened here; a missing file stops parsing with a
                    // CGAToolsException.
                    prepare.referenceFile = new IndexedFastaSequenceFile(new File(args[++i]));
                } catch (FileNotFoundException e) {
                    throw new CGAToolsException(e);
                }
            }
            if (inputSwitchPattern.matcher(argumentName).matches()) {
                prepare.samFiles.add(new File(args[++i]));
            }

            if (argumentName.equals("-o") || argumentName.equals("--out")) {
                prepare.outputFiles.add(args[++i]);
            }
        }

        prepare.samFiles = unpackList(prepare.samFiles);

        // A header from a reference or input file is needed to know the sequences, and to parse
        // and order intervals; input files given with intervals are read only once, in execute.
        if ((prepare.useSequenceDictionary() || prepare.samFiles.isEmpty()) && prepare.getSamFileHeader() == null) {
            System.out.println("ERROR: at least one input_file or reference file must be specified");
            printUsageAndExit();
        }
        // Intervals are split over jobCount jobs, so there must be at least one.
        if (prepare.jobCount == 0 && !prepare.useSequenceDictionary()) {
            System.out.println("ERROR: jobCount must be > 0 when intervals are specified: " + args[1]);
            printUsageAndExit();
        }
        // Drops libdir and the job count, which are this tool's own arguments.
        prepare.commandLineArguments = Arrays.copyOfRange(args, 2, args.length);
    }

    /**
     * Expands each .list file into the paths on its lines, keeps .bam files and turns - into
     * /dev/stdin; for anything else it prints a message and leaves the file out. Extension checks
     * ignore case, and paths read from a .list file are added as they are, without checking their
     * extensions.
     */
    private static List<File> unpackList(List<File> inputFiles) {
        List<File> unpackedReads = new ArrayList<File>();
        for (File inputFile : inputFiles) {
            if (inputFile.getName().toLowerCase().endsWith(".list")) {
                //then load the contents of the list file into it...
                try {
                    for (String fileName : new XReadLines(inputFile)) {
                        unpackedReads.add(new File(fileName));
                    }
                } catch (FileNotFoundException ex) {
                    throw new RuntimeException("Unable to find file while unpacking reads", ex);
                }
            } else if (inputFile.getName().toLowerCase().endsWith(".bam")) {
                unpackedReads.add(inputFile);
            } else if (inputFile.getName().equals("-")) {
                unpackedReads.add(new File("/dev/stdin"));
            } else {
                System.out.println(String.format("The GATK reads argument (-I) supports only BAM files with the .bam extension and lists of BAM " +
                        "files with the .list extension, but the file %s has neither extension.  Please ensure that your BAM file or list of " +
                        "BAM files is in the correct format, update the extension, and try again.",inputFile.getName()));
            }
        }
        return unpackedReads;
    }

    /**
     * True when no -L was given, which selects whole-dictionary splitting.
     */
    private boolean useSequenceDictionary() {
        return intervalArgs.size() == 0;
    }


    /**
     * Builds the job interval lists, then for each list writes its file and prints its scatter
     * line before moving on, and prints the gather line last; I/O errors come out as
     * CGAToolsException.
     */
    private int execute() {
        try {
            List<IntervalList> jobIntervals;
            if (useSequenceDictionary()) {
                jobIntervals = intervalsFromSamFiles();
            } else {
                jobIntervals = intervalsFromIntervalFile();
            }

            for (int jobIndex = 0; jobIndex < jobIntervals.size(); jobIndex++) {
                // Job index 0 gives gatk-scatter.0000000001.interval_list; the ten-digit zero
                // padding keeps the names sorting in job order.
                File jobIntervalsFile = new File(".", String.format("%s.%010d.%s", FILE_PREFIX, jobIndex + 1, FILE_SUFFIX));

                // createNewFile fails if the file exists, so a rerun in the same directory stops
                // at the first clash instead of overwriting; files written earlier in the run
                // remain.
                if (!jobIntervalsFile.createNewFile()) {
                    throw new CGAToolsException("File already exists: " + jobIntervalsFile.getAbsolutePath());
                }

                jobIntervals.get(jobIndex).write(jobIntervalsFile);

                outputScatterArguments(jobIntervalsFile, jobIndex);
            }

            outputGatherArguments();
        } catch (IOException e) {
            throw new CGAToolsException(e);
        }
        return 0;
    }

    /**
     * Parses all -L values against the header's dictionary, sorts and merges them, and splits the
     * result into jobCount groups of whole intervals.
     */
    private List<IntervalList> intervalsFromIntervalFile() {
        SAMFileHeader samFileHeader = getSamFileHeader();
        // The contig ordering is set from the header before the -L values are parsed and sorted.
        GenomeLocParser.setupRefContigOrdering(samFileHeader.getSequenceDictionary());

        IntervalList allIntervals = new IntervalList(samFileHeader);

        List<GenomeLoc> parsedIntervals = IntervalUtils.parseIntervalArguments(intervalArgs, true);
        IntervalUtils.sortAndMergeIntervals(parsedIntervals, IntervalMergingRule.ALL);

        for (GenomeLoc genomeLoc : parsedIntervals) {
            // GenomeLoc positions are long; they are narrowed to int for the Picard Interval,
            // which is placed on the positive strand.
            allIntervals.add(new Interval(genomeLoc.getContig(), (int) genomeLoc.getStart(),
                    (int) genomeLoc.getStop(), false, "interval"));
        }

        // parseArguments has rejected jobCount 0, on which IntervalFilePartitioner would divide
        // by zero.
        return createIntervalLists(new IntervalFilePartitioner(allIntervals, jobCount));
    }

    /**
     * Prints the quoted libdir followed by each quoted -o value, in the order given.
     */
    private void outputGatherArguments() {
        List<String> gatherArguments = new ArrayList<String>();
        gatherArguments.add(quoteArgument(libdir.getAbsolutePath()));

        for (String outputFile : outputFiles) {
            gatherArguments.add(quoteArgument(outputFile));
        }

        System.out.println(StringUtils.join(gatherArguments, " "));
    }

    /**
     * Prints one scatter line: the stored arguments, with -L values pointed at this job's file,
     * ${jobNumber} filled in and each argument quoted.
     */
    private void outputScatterArguments(File jobIntervalsFile, int jobIndex) {
        // Works on a copy so each job starts from the unchanged template.
        String[] commandLineArgumentsCopy = Arrays.copyOf(commandLineArguments, commandLineArguments.length);
        boolean intervalSet = false;
        for (int i = 0; i < commandLineArgumentsCopy.length; i++) {
            if (commandLineArgumentsCopy[i].equals("--intervals") || commandLineArgumentsCopy[i].equals("-L")) {
                // Every -L value is replaced by this job's file, so several -L flags all name the
                // same file; the value is then quoted on the next pass of the loop.
                commandLineArgumentsCopy[i + 1] = jobIntervalsFile.getAbsolutePath();
                intervalSet = true;
            }
            // Job numbers are 1-based, so for jobIndex 0 the argument out.${jobNumber}.vcf becomes
            // out.1.vcf.
            commandLineArgumentsCopy[i] = commandLineArgumentsCopy[i].replace("${jobNumber}", String.format("%d", jobIndex+1));
            commandLineArgumentsCopy[i] = quoteArgument(commandLineArgumentsCopy[i]);
        }

        // When there is no -L, as in dictionary mode, -L and the file are appended unquoted.
        if (!intervalSet) {
            commandLineArgumentsCopy = Arrays.copyOf(commandLineArgumentsCopy, commandLineArgumentsCopy.length + 2);
            commandLineArgumentsCopy[commandLineArgumentsCopy.length - 2] = "-L";
            commandLineArgumentsCopy[commandLineArgumentsCopy.length - 1] = jobIntervalsFile.getAbsolutePath();
        }

        System.out.println(StringUtils.join(commandLineArgumentsCopy, " "));
    }

    /**
     * Uses single quotes when the argument holds a double quote, so a"b becomes 'a"b', and double
     * quotes otherwise.
     */
    private String quoteArgument(String argument) {
        String quoted;
        if (argument.contains("\"")) {
            quoted = "'" + argument + "'";
        } else {
            quoted = "\"" + argument + "\"";
        }
        return quoted;
    }

    /**
     * Needs a reference or an input file; a positive job count splits all loci evenly, and 0 gives
     * one job per sequence.
     */
    private List<IntervalList> intervalsFromSamFiles() {
        if (referenceFile == null && (samFiles == null || samFiles.isEmpty())) {
            throw new CGAToolsException("SAM/BAM file not specified");
        } else if (jobCount > 0) {
            return createIntervalLists(new SequencePartitioner(getSamFileHeader(), jobCount));
        } else {
            return createIntervalLists(intervalListsFromSamHeader(getSamFileHeader()));
        }
    }

    /**
     * Makes one list per dictionary sequence, each holding that sequence from 1 to its length and
     * named after it.
     */
    private Iterable<IntervalList> intervalListsFromSamHeader(SAMFileHeader fileHeader) {

        List<IntervalList> intervalLists = new ArrayList<IntervalList>();

        for (SAMSequenceRecord sequence : fileHeader.getSequenceDictionary().getSequences()) {
            IntervalList intervalList = new IntervalList(fileHeader);
            intervalList.add(new Interval(sequence.getSequenceName(), 1, sequence.getSequenceLength(), false, sequence.getSequenceName()));
            intervalLists.add(intervalList);
        }

        return intervalLists;
    }

    /**
     * Returns the reference's dictionary wrapped in a bare header when -R was given. Otherwise it
     * returns the first input file's header, after checking that every later file has an equal
     * dictionary, which throws if not. It returns null when there is neither a reference nor an
     * input file, and opens and closes each file in turn.
     */
    private SAMFileHeader getSamFileHeader() {
        SAMFileHeader fileHeader = null;

        if (referenceFile != null) {
            fileHeader = new SAMFileHeader();
            fileHeader.setSequenceDictionary(referenceFile.getSequenceDictionary());

        } else {
            for (File file : samFiles) {
                IoUtil.assertFileIsReadable(file);

                final SAMFileReader fileReader = new SAMFileReader(file);

                if (fileHeader == null) {
                    fileHeader = fileReader.getFileHeader();
                } else {
                    SequenceUtil.assertSequenceDictionariesEqual(fileHeader.getSequenceDictionary(), fileReader.getFileHeader().getSequenceDictionary());
                }
                fileReader.close();
            }
        }
        return fileHeader;
    }

    /**
     * Drains the partitioner into a list; jobCount only sets the initial capacity, and the list's
     * size decides how many job files are written.
     */
    private List<IntervalList> createIntervalLists(Iterable<IntervalList> partitioner) {
        List<IntervalList> jobIntervals = new ArrayList<IntervalList>(jobCount);

        for (IntervalList intervalList : partitioner) {
            jobIntervals.add(intervalList);
        }
        return jobIntervals;
    }
}
