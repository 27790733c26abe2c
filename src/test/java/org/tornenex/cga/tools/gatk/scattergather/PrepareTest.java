/*
 * Each test builds inputs under a temporary folder (header-only BAMs, or a reference with its
 * index and dictionary, plus interval files), runs Prepare through run, then checks the command
 * lines it prints and the gatk-scatter interval_list files it leaves in workDir. Every call passes
 * libdir first and the job count second; the remaining arguments are tool arguments that Prepare
 * echoes back per job.
 */
package org.tornenex.cga.tools.gatk.scattergather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMSequenceRecord;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Prepare as a user does: a separate java process in a fresh working directory.
 */
public class PrepareTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File inputs;

    private File workDir;

    private File libdir;

    /**
     * Standard output of the latest run, one element per line, read by the tests after each call
     * to run.
     */
    private List<String> output;

    @Before
    public void setUp() throws IOException {
        // The canonical forms give the expected paths built from these folders the same form as
        // the paths Prepare prints.
        inputs = temp.newFolder("inputs").getCanonicalFile();
        workDir = temp.newFolder("work").getCanonicalFile();
        libdir = temp.newFolder("lib").getCanonicalFile();
    }

    /** Writes a header-only BAM holding the given sequence names and lengths. */
    static File makeBam(File file, Object... namesAndLengths) {
        SAMFileHeader header = new SAMFileHeader();
        for (int i = 0; i < namesAndLengths.length; i += 2) {
            header.addSequence(new SAMSequenceRecord((String) namesAndLengths[i], (Integer) namesAndLengths[i + 1]));
        }
        // Closing the writer without adding records leaves a BAM that holds only the header and
        // its sequence dictionary.
        new SAMFileWriterFactory().makeBAMWriter(header, false, file).close();
        return file;
    }

    /** Runs Prepare in workDir, standard input from stdin when given; keeps standard output. */
    private int run(File stdin, String... args) throws Exception {
        // The child uses this JVM's java binary and class path, starts Prepare's main class, and
        // gets libdir followed by the caller's arguments.
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                Prepare.class.getName(), libdir.getPath()));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(workDir);
        // Standard error is passed through rather than captured, so output holds standard output
        // only.
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        if (stdin != null) {
            builder.redirectInput(stdin);
        }
        Process process = builder.start();
        // Reading all of standard output before waitFor keeps the child from blocking on a full
        // pipe.
        String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // String.split drops trailing empty strings, so a final newline adds no empty last element
        // to output.
        output = Arrays.asList(text.split("\n"));
        return process.waitFor();
    }

    private String jobPath(int jobNumber) {
        // Job numbers are zero-padded to ten digits, e.g. job 2 is
        // gatk-scatter.0000000002.interval_list, and the ./ stays in the path, the form the
        // expected command lines use.
        return new File(workDir, String.format("./gatk-scatter.%010d.interval_list", jobNumber)).getPath();
    }

    /** The interval lines of a job file, without its header. */
    private List<String> jobIntervals(int jobNumber) throws IOException {
        List<String> intervals = new ArrayList<String>();
        for (String line : Files.readAllLines(new File(jobPath(jobNumber)).toPath())) {
            if (!line.startsWith("@")) {
                // Each interval line is contig, start and stop, then a tab and the '+' strand;
                // cutting at the tab before '+' keeps the first three fields.
                intervals.add(line.substring(0, line.indexOf("\t+")));
            }
        }
        return intervals;
    }

    private List<String> jobFiles() {
        List<String> jobFiles = new ArrayList<String>();
        for (String name : workDir.list()) {
            if (name.startsWith("gatk-scatter.")) {
                jobFiles.add(name);
            }
        }
        return jobFiles;
    }

    @Test
    public void scattersBamLociEvenlyOverJobs() throws Exception {
        File bam = makeBam(new File(inputs, "in.bam"), "chr1", 100, "chr2", 50, "chr3", 31);

        // ${jobNumber} in an argument is expected to be replaced with each job's number.
        assertEquals(0, run(null, "3", "-T", "X", "-I", bam.getPath(), "-o", "out.${jobNumber}.vcf"));

        for (int job = 1; job <= 3; job++) {
            // Each job line quotes every original argument, with ${jobNumber} filled in, then
            // appends an unquoted -L naming that job's file.
            assertEquals("\"-T\" \"X\" \"-I\" \"" + bam.getPath() + "\" \"-o\" \"out." + job + ".vcf\" -L " + jobPath(job),
                    output.get(job - 1));
        }
        // After the job lines comes one more line, quoting libdir and the output pattern with
        // ${jobNumber} left unexpanded.
        assertEquals("\"" + libdir.getPath() + "\" \"out.${jobNumber}.vcf\"", output.get(3));
        assertEquals(4, output.size());
        // The 181 bases split 60, 60, 61: chr1:1-60; chr1:61-100 plus chr2:1-20; and chr2:21-50
        // plus all 31 bases of chr3, which come out as two lines, 1-30 and 31-31.
        assertEquals(Arrays.asList("chr1\t1\t60"), jobIntervals(1));
        assertEquals(Arrays.asList("chr1\t61\t100", "chr2\t1\t20"), jobIntervals(2));
        assertEquals(Arrays.asList("chr2\t21\t50", "chr3\t1\t30", "chr3\t31\t31"), jobIntervals(3));
    }

    @Test
    public void jobCountZeroGivesOneJobPerSequenceFromStandardInput() throws Exception {
        File bam = makeBam(new File(inputs, "in.bam"), "chr1", 100, "chr2", 50);

        // Job count 0 asks for one job per dictionary sequence, and "-" has the BAM read from
        // standard input, redirected here from the file.
        assertEquals(0, run(bam, "0", "-I", "-"));

        // No -L was given, so Prepare appends one; the second line belongs to job 2.
        assertEquals("\"-I\" \"-\" -L " + jobPath(2), output.get(1));
        assertEquals(Arrays.asList("chr1\t1\t100"), jobIntervals(1));
        assertEquals(Arrays.asList("chr2\t1\t50"), jobIntervals(2));
        assertEquals(2, jobFiles().size());
    }

    @Test
    public void rejectsBadArgumentsAndLeftOverJobFiles() throws Exception {
        File bam = makeBam(new File(inputs, "in.bam"), "chr1", 100);

        // A negative job count exits with status 1, prints the error and then the usage to
        // standard output, and writes no job files.
        assertEquals(1, run(null, "-1", "-I", bam.getPath()));
        assertEquals("ERROR: jobCount must be a valid number >= 0: -1", output.get(0));
        assertTrue(output.get(1).startsWith("Usage: prepare <libdir> <job-count>"));
        assertEquals(0, jobFiles().size());

        // Intervals alone give no sequence dictionary to parse them against.
        assertEquals(1, run(null, "2", "-L", "chr1:1-5"));
        assertEquals("ERROR: at least one input_file or reference file must be specified", output.get(0));
        assertEquals(0, jobFiles().size());

        // A job file left by an earlier run makes Prepare fail without overwriting it or writing
        // others, so exactly one file remains.
        File leftOver = new File(workDir, "gatk-scatter.0000000001.interval_list");
        Files.write(leftOver.toPath(), "earlier run\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(1, run(null, "2", "-I", bam.getPath()));
        assertEquals("earlier run", Files.readAllLines(leftOver.toPath()).get(0));
        assertEquals(1, jobFiles().size());
    }

    @Test
    public void scattersSortedMergedIntervalsOfAReference() throws Exception {
        // Dictionary order chrB, chrA, chrC is not alphabetical, so sorting must follow it.
        StringBuilder fasta = new StringBuilder();
        StringBuilder index = new StringBuilder();
        // The .dict file is a SAM header, @HD then one @SQ per sequence, in the order chrB, chrA,
        // chrC.
        StringBuilder dict = new StringBuilder("@HD\tVN:1.0\n");
        Object[] sequences = {"chrB", 60, "chrA", 40, "chrC", 20};
        for (int i = 0; i < sequences.length; i += 2) {
            int length = (Integer) sequences[i + 1];
            fasta.append('>').append(sequences[i]).append('\n');
            // A .fai line holds name, length, byte offset of the bases, bases per line and bytes
            // per line; fasta.length() is read after the header line, so chrB's offset is 6
            // (">chrB\n") and chrA's is 73 (6 + 61 + 6).
            index.append(String.format("%s\t%d\t%d\t%d\t%d\n", sequences[i], length, fasta.length(), length, length + 1));
            fasta.append("ACGT".repeat(length / 4)).append('\n');
            dict.append(String.format("@SQ\tSN:%s\tLN:%d\n", sequences[i], length));
        }
        File reference = new File(inputs, "ref.fa");
        Files.writeString(reference.toPath(), fasta);
        Files.writeString(new File(inputs, "ref.fa.fai").toPath(), index);
        Files.writeString(new File(inputs, "ref.dict").toPath(), dict);
        File intervals = new File(inputs, "intervals.txt");
        // chrC alone means the whole 20-base sequence; the chrB pieces are unsorted, 30-40 and
        // 35-50 overlap, and 1-10 and 11-12 abut.
        Files.writeString(intervals.toPath(), "chrC\nchrB:30-40\nchrB:1-10\nchrB:35-50\nchrB:11-12\n");

        // -L and --intervals both name interval sources, and each is expected to be replaced by
        // the job's file path.
        assertEquals(0, run(null, "2", "-R", reference.getPath(), "-L", intervals.getPath(), "--intervals", "chrA:5-9"));

        for (int job = 1; job <= 2; job++) {
            assertEquals("\"-R\" \"" + reference.getPath() + "\" \"-L\" \"" + jobPath(job) + "\" \"--intervals\" \""
                    + jobPath(job) + "\"", output.get(job - 1));
        }
        // Merging yields chrB 1-12 and 30-50, then chrA 5-9 and chrC 1-20 in dictionary order;
        // none is cut, so job 1 holds 33 bases and job 2 holds 25.
        assertEquals(Arrays.asList("chrB\t1\t12", "chrB\t30\t50"), jobIntervals(1));
        assertEquals(Arrays.asList("chrA\t5\t9", "chrC\t1\t20"), jobIntervals(2));
    }

    @Test
    public void readsTaggedBamListsThatShareOneDictionary() throws Exception {
        File list = new File(inputs, "bams.list");
        Files.write(list.toPath(), Arrays.asList(makeBam(new File(inputs, "a.bam"), "chr1", 100, "chr2", 50).getPath(),
                makeBam(new File(inputs, "b.bam"), "chr1", 100, "chr2", 50).getPath()));

        // The tag on -I:tumor is kept in the echoed argument, and the .list names two BAMs with
        // matching dictionaries, giving one job per sequence.
        assertEquals(0, run(null, "0", "-I:tumor", list.getPath()));
        assertEquals("\"-I:tumor\" \"" + list.getPath() + "\" -L " + jobPath(2), output.get(1));
        assertEquals(Arrays.asList("chr2\t1\t50"), jobIntervals(2));
        assertEquals(2, jobFiles().size());

        // A fresh workDir is needed, since the job files from the first run would make this run
        // fail on their own.
        workDir = temp.newFolder("mismatch");
        Files.write(list.toPath(), Arrays.asList(new File(inputs, "a.bam").getPath(),
                makeBam(new File(inputs, "c.bam"), "chr1", 100, "chr2", 51).getPath()));
        // c.bam's chr2 has 51 bases instead of 50, so the dictionaries differ and Prepare must
        // fail before writing any job file.
        assertTrue(run(null, "0", "-I:tumor", list.getPath()) != 0);
        assertEquals(0, jobFiles().size());
    }
}
