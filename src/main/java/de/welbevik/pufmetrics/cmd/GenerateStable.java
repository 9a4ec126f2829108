/*
 * Finds bit positions that hold the same value in every given memory dump and writes a random
 * choice of keyLength of them, sorted, to an index file. All non-empty dumps are read in lockstep,
 * one byte at a time, through Utils.readNext. Each bit of the current bytes is compared across
 * dumps, and its position is recorded as a stable zero or a stable one. After the streams are
 * closed, positions are drawn at random from both lists in turn and written one per line in
 * ascending order.
 */
package de.welbevik.pufmetrics.cmd;

import de.welbevik.pufmetrics.util.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import picocli.CommandLine;

@CommandLine.Command(name = "genstable", mixinStandardHelpOptions = true,
        description = "Generates a stable.pos file out of given memory dumps")
public class GenerateStable implements Runnable {
    @CommandLine.Parameters(paramLabel = "FILES", description = "The binary memory dump files to use")
    private List<String> args = new ArrayList<>();

    @CommandLine.Option(names = {"--key-size", "-k"}, required = true, description = "The desired key size")
    private int keyLength = 256;

    @CommandLine.Option(names = {"--out-file", "-o"}, description = "The output file for the stable indices")
    private String outFile = "stable.pos";

    @CommandLine.Option(names = {"--find-comma", "--comma", "-c"}, description = "Does the memory dump begin after a comma?")
    private boolean findComma = false;

    @Override
    public void run() {
        if (args.isEmpty()) {
            args = Arrays.asList(new File(".").list((dir, name) -> name.endsWith(".bin")));
        }

        List<InputStream> readers = new ArrayList<>(args.size());
        List<Long> stableOnes = new ArrayList<>();
        List<Long> stableZeroes = new ArrayList<>();

        for (String arg : args) {
            File in = new File(arg);
            // Empty files are left out of the comparison.
            if (in.length() > 0) {
                try {
                    readers.add(new BufferedInputStream(Files.newInputStream(in.toPath())));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        List<Integer> nexts = new ArrayList<>(readers.size());

        byte firstBit;
        // Bit position counted from the first byte after the comma, or from the start without -c.
        // It advances once per bit, stable or not, so it names the same offset in every dump.
        long index = 0;
        // Without -c, counting starts at once. With -c, bytes are skipped until a step where every
        // dump reads a comma, and that comma byte is itself not counted.
        boolean commaFound = !findComma;

        while (Utils.readNext(readers, nexts)) {
            if (commaFound) {
                for (int j = 7; j >= 0; j--) {
                    Iterator<Integer> iter = nexts.iterator();
                    // Bits are taken most significant first, and the first dump's bit is the
                    // reference the others must match.
                    firstBit = (byte) ((iter.next() >> j) & 1);

                    boolean isStable = true;
                    while (iter.hasNext()) {
                        byte nextBit = (byte) ((iter.next() >> j) & 1);
                        if (firstBit != nextBit) {
                            isStable = false;
                            index++;
                            break;
                        }
                    }

                    if (isStable) {
                        if (firstBit == 0) {
                            stableZeroes.add(index);
                        } else {
                            stableOnes.add(index);
                        }
                        index++;
                    }
                }
            } else if (nexts.stream().allMatch((val) -> val == ',')) {  // every dump is at a comma
                commaFound = true;
            }
        }

        for (InputStream reader : readers) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Each pass below needs a new stable zero and then a new stable one, so half the key,
        // rounded up, comes from the zeroes and the rest from the ones.
        if (stableZeroes.size() < (keyLength + 1) / 2 || stableOnes.size() < keyLength / 2) {
            System.out.println("Not enough stable bits for key size " + keyLength);
            return;
        }

        try (PrintWriter writer = new PrintWriter(outFile)) {
            // The TreeSet drops repeated draws and keeps the indices sorted. Each list holds
            // distinct positions and the two share none, so the size check above lets the draw
            // loops always find new entries and finish.
            Set<Long> indices = new TreeSet<>();
            Random rnd = new SecureRandom();

            // Each pass adds one stable zero and one stable one, redrawing on duplicates. An odd
            // keyLength therefore ends with a stable zero.
            while (indices.size() < keyLength) {
                while (!indices.add(stableZeroes.get(rnd.nextInt(stableZeroes.size())))) ;
                while (indices.size() < keyLength && !indices.add(stableOnes.get(rnd.nextInt(stableOnes.size())))) ;
            }

            int item = 0;
            for (long k : indices) {
                writer.print(k);
                // The separator goes only between entries, so the file has no trailing line break:
                // with 3 indices it follows the first two.
                if (item++ < indices.size() - 1) {
                    writer.print(System.lineSeparator());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
