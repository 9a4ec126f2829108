/*
 * Implements the metrics command, which loads the given binary dumps, or every .bin file in the
 * working directory, and compares every bit of a shared byte range against a repeating 32-bit init
 * value. run reads the files, keeps the smallest nonzero length and hands the byte arrays to
 * analyze. analyze splits the counted bytes among a thread pool. Each worker fills its own
 * per-file PufMetric objects and one TotalMetric, then adds them into the shared results. Per-file
 * metrics count zeros, ones and mismatches with the expected bit. The total metric counts
 * positions where all dumps, some dumps, or exactly one of two dumps mismatch.
 */
package de.welbevik.pufmetrics.cmd;

import de.welbevik.pufmetrics.api.PufMetric;
import de.welbevik.pufmetrics.api.TotalMetric;
import de.welbevik.pufmetrics.util.Match;
import de.welbevik.pufmetrics.util.Pair;
import de.welbevik.pufmetrics.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import picocli.CommandLine;

@CommandLine.Command(name = "metrics", mixinStandardHelpOptions = true, description = "Prints some metrics about given memory dumps")
public class PufMetrics implements Runnable
{
    /**
     * Positional file names. If none are given, run uses the .bin files in the working directory.
     */
    @CommandLine.Parameters(paramLabel = "FILES", description = "The binary memory dump files to use")
    private List<String> args = new ArrayList<>();

    @CommandLine.Option(names = {"--only-total", "-t"}, description = "Print only total metrics")
    private boolean onlyTotal = false;

    @CommandLine.Option(names = {"--find-comma", "--find-character", "--comma", "--character", "-c"},
            description = "Does the memory dump begin after some character?")
    private boolean findCharacter = false;

    @CommandLine.Option(names = {"--start-indicator", "--start", "-s"},
            description = "The start character for the memory dump (if -c is set)")
    private char startIndicator = ',';

    /**
     * Parsed as unsigned hexadecimal, so eight digits such as FFFFFFFF still fit in an int. A
     * non-hex value makes run throw NumberFormatException.
     */
    @CommandLine.Option(names = {"--init-value", "--initval", "-v"},
            description = "The init value (challenge) for the PUF")
    private String initValueString = "00000000";

    /**
     * Also sets the number of slices in analyze. A value of zero makes the slice division there
     * throw ArithmeticException.
     */
    @CommandLine.Option(names = {"--jobs", "-j"},
            description = "Enables multi-threading with the given amount of threads")
    private int jobs = 4;

    /**
     * padCenter fills title lines to this width. A 5-character file name gets 21 '=' on each side.
     */
    private static final int TITLE_WIDTH = 47;

    @Override
    public void run()
    {
        if(args.isEmpty())
            args = Arrays.asList(new File(".").list((dir, name) -> name.endsWith(".bin")));

        List<String> files = new ArrayList<>(args.size());
        List<byte[]> bytes = new ArrayList<>(args.size());
        // size ends as the smallest nonzero length. For example, dumps of 1024 and 1000 bytes give
        // 1000 and set sizeWarn.
        boolean sizeWarn = false;
        long size = 0;
        for(String file : args)
        {
            File in = new File(file);
            long len = in.length();
            // A missing file reports length 0, so it is skipped here just like an empty file.
            if(len > 0)
            {
                if (size == 0)
                    size = len;
                else if (len != size)
                {
                    sizeWarn = true;
                    size = Math.min(size, len);
                }
                // size was already updated above, so a file that then fails to read still narrows
                // the range even though it is left out.
                try
                {
                    bytes.add(Files.readAllBytes(in.toPath()));
                    // files and bytes grow together, so index i names the same dump in both lists
                    // and in the PufMetric array that analyze returns.
                    files.add(file);
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        final int usedFiles = bytes.size();
        if(usedFiles == 0)
        {
            System.err.println("No valid files specified!");
            return;
        }
        System.out.println("Using files: " + files);


        Pair<TotalMetric, PufMetric[]> results = analyze(findCharacter, startIndicator, size,
                Integer.parseUnsignedInt(initValueString, 16), bytes, jobs);

        // One block per dump, titled by its file name, in the same order as the files list.
        if(!onlyTotal)
        {
            PufMetric[] pufMetrics = results.getValue();
            for (int i = 0; i < usedFiles; i++)
            {
                System.out.println();
                System.out.println(Utils.padCenter(files.get(i), TITLE_WIDTH, '='));
                System.out.println();
                System.out.println(pufMetrics[i]);
            }
        }

        System.out.println();
        System.out.println(Utils.padCenter("", TITLE_WIDTH, '='));
        System.out.println(Utils.padCenter("", TITLE_WIDTH, '='));
        System.out.println();
        System.out.println(results.getKey());
        System.out.println();
        System.out.println(Utils.padCenter("", TITLE_WIDTH, '='));
        System.out.println(Utils.padCenter("", TITLE_WIDTH, '='));
        System.out.println();
        if (sizeWarn)
            System.out.println("Files had different lengths. I hope you knew what you were doing!");
    }

    /**
     * The counted bytes run from the one after the first position where every dump holds the
     * start indicator (from the first byte without findComma) to size. Each of the jobs workers
     * covers a slice of them, the last one running to size. It counts into its own local
     * metrics and merges them into the shared ones only once, after the slice ends.
     */
    private static Pair<TotalMetric, PufMetric[]> analyze(boolean findComma, char startIndicator,
                                                          long size, int initValue,
                                                          List<byte[]> bytes, int jobs)
    {
        final int usedFiles = bytes.size();

        PufMetric[] pufMetrics = Stream.generate(PufMetric::new)
                .limit(usedFiles).toArray(PufMetric[]::new);
        TotalMetric totalMetric = new TotalMetric(usedFiles);

        // Holds the byte at index i of each dump and is refilled by readNext on every step.
        List<Integer> found = new ArrayList<>();
        // If no position holds the indicator in every dump, start stays at size, so the range is
        // empty and no bits are counted.
        int start = findComma ? (int) size : 0;
        for (int i = 0; findComma && i < size && Utils.readNext(bytes, i, found); i++)
        {
            // ALL means every dump has the indicator at i. A position where only some dumps have
            // it is passed over.
            if (Match.match(found, val -> val == startIndicator) == Match.ALL)
            {
                start = i + 1;
                break;
            }
        }
        final int first = start;
        // Integer division, so the last worker takes the remainder. With size 10, first 0 and jobs
        // 4, slice is 2 and the workers cover 0–2, 2–4, 4–6 and 6–10.
        final int slice = (int) ((size - first) / jobs);

        ExecutorService executorService = Executors.newFixedThreadPool(jobs);
        CompletableFuture<?>[] futures = new CompletableFuture[jobs];
        for (int k = 0; k < jobs; k++)
        {
            final int threadId = k;
            futures[k] = CompletableFuture.runAsync(() -> {
                // readNext refills this list for each byte. The zeros only give it its starting
                // size.
                List<Integer> nexts = new ArrayList<>(Collections.nCopies(usedFiles, 0));
                PufMetric[] localPufMetrics = Stream.generate(PufMetric::new)
                        .limit(usedFiles).toArray(PufMetric[]::new);
                TotalMetric localTotalMetric = new TotalMetric(usedFiles);
                // Reused at every bit position to hold the current bit of each dump for the Match
                // call.
                byte[] nextBits = new byte[usedFiles];
                // The comparison starts at bit 31 of initValue at the first counted byte, so each
                // worker starts at the bit that its first byte has in the 32-bit cycle.
                int initValueCounter = 31 - (threadId * slice % 4) * 8;
                // For example, worker 1 with slice 25 starts 200 bits past first. 200 mod 32 is 8,
                // so it begins at bit 31 − 8 = 23. The loop also stops early if any dump has no
                // byte at byteCounter.
                for (int byteCounter = first + threadId * slice,
                     byteCounterStop = threadId == jobs - 1 ? (int) size : first + (threadId + 1) * slice;
                     byteCounter < byteCounterStop && Utils.readNext(bytes, byteCounter, nexts);
                     byteCounter++)
                {
                    // Bits are taken most significant first, so bit 7 of each byte meets the
                    // current init value bit.
                    for (int i = 7; i >= 0; i--)
                    {
                        final byte expectedBit = (byte) ((initValue >> initValueCounter) & 1);
                        for (int j = 0; j < usedFiles; j++)
                        {
                            PufMetric metric = localPufMetrics[j];
                            // readNext yields signed bytes, but a shift of at most 7 followed by
                            // masking with 1 still reads the right bit of a negative value.
                            byte nextBit = (byte) ((nexts.get(j) >> i) & 1);
                            nextBits[j] = nextBit;
                            if (nextBit == 0)
                            {
                                metric.addZero();
                            } else
                            {
                                metric.addOne();
                            }
                            // A flip is a dump bit that differs from the init value bit at this
                            // position.
                            if (nextBit != expectedBit)
                            {
                                metric.addFlip();
                            }
                        }

                        Match match = Match.match(nextBits, val -> val != expectedBit);
                        if (match.some())
                        {
                            // Every dump flipped here. With a single dump, any flip is ALL.
                            if (match == Match.ALL)
                            {
                                localTotalMetric.addFlipSame();
                            } else if (usedFiles == 2)
                            {
                                // The match is not ALL, so if dump 1 differs then dump 2 matched
                                // the expected bit.
                                if (nextBits[0] != expectedBit)
                                {
                                    localTotalMetric.addFlip1Not2();
                                } else
                                {
                                    localTotalMetric.addFlip2Not1();
                                }
                            }
                            localTotalMetric.addFlip();
                        }

                        // Steps down one bit and wraps from 0 to 31, since (0 + 31) % 32 = 31. The
                        // init value therefore repeats every 32 bits.
                        initValueCounter = (initValueCounter + 31) % 32;
                    }
                }
                // Every local PufMetric was fed the same positions, so the first file's count
                // stands for all of them.
                localTotalMetric.setTotalBits(localPufMetrics[0].getTotalBits());
                for (int i = 0; i < usedFiles; i++)
                {
                    pufMetrics[i].add(localPufMetrics[i]);
                }
                totalMetric.add(localTotalMetric);
            }, executorService);
        }
        // Waits for all workers. An exception in any worker comes out of join as a
        // CompletionException.
        CompletableFuture.allOf(futures).join();
        executorService.shutdown();
        return new Pair<>(totalMetric, pufMetrics);
    }
}
