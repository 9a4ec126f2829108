/*
 * Builds noisy copies of binary dumps. The first bits bits of each file, optionally those after
 * the first comma, are copied most significant bit first into a fresh buffer, and every copied bit
 * may flip, with separate chances for zeros and ones. Copies are written next to the input as
 * _aug1 up to _augN, and -r adds an unflipped _aug0. With no files named, names in the working
 * directory ending in .bin are used. Picocli fills the options before run is called.
 */
package de.welbevik.pufmetrics.cmd;

import de.welbevik.pufmetrics.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import picocli.CommandLine;

@CommandLine.Command(name = "augment", mixinStandardHelpOptions = true,
        description = "Augments the given binary dumps into a bigger AI dataset.")
public class AugmentData implements Runnable
{
    @CommandLine.Parameters(paramLabel = "FILES", description = "The binary memory dump files to use")
    private List<String> args = new ArrayList<>();

    @CommandLine.Option(names = {"--find-comma", "--comma", "-c"},
            description = "Does the memory dump begin after a comma?")
    private boolean findComma = false;

    @CommandLine.Option(names = {"--flip-chance-0", "-f0"},
            description = "Inverse of the flip chance for each 0-bit in the response (1024 means 1/1024 chance)")
    private int flipChance0 = 8192;

    @CommandLine.Option(names = {"--flip-chance-1", "-f1"},
            description = "Inverse of the flip chance for each 1-bit in the response (1024 means 1/1024 chance)")
    private int flipChance1 = 64;

    @CommandLine.Option(names = {"--augment-factor", "-a"},
            description = "Number of augmented files to generate per dump")
    private int augmentFactor = 15;

    /**
     * Every output holds this many bits whether the input is longer or shorter; the default is
     * 262144.
     */
    @CommandLine.Option(names = {"--bits", "-b"}, description = "Number of bits to consider")
    private long bits = 1024 * 256;

    @CommandLine.Option(names = {"--regen-original", "-r"}, description = "Also regenerate the original file")
    private boolean regenOriginal = false;

    @CommandLine.Option(names = {"--delete-original", "-d"}, description = "Also delete the original file")
    private boolean deleteOriginalFile = false;

    public void run()
    {
        if (args.isEmpty())
            args = Arrays.asList(new File(".").list((dir, name) -> name.endsWith(".bin")));
        System.out.println("Using files: " + args);

        // One unseeded generator serves all files and copies, so the outputs differ from run to
        // run.
        Random rnd = new Random();

        for (String file : args)
        {
            File in = new File(file);

            try
            {
                byte[] bytes = Files.readAllBytes(in.toPath());

                if (regenOriginal)
                {
                    File out = new File(Utils.stripExtension(in.toString()) + "_aug" + 0 + ".bin");
                    // New arrays start at 0, so if the input runs out before bits bits, the rest
                    // of the output stays 0.
                    byte[] temp = new byte[(int) Utils.ceilDiv(bits, 8)];

                    int index = 0;
                    boolean commaFound = false;
                    generate:
                    {
                        for (byte b : bytes)
                        {
                            // Bytes up to and including the first comma are skipped and not
                            // counted in index.
                            if (findComma && !commaFound)
                            {
                                if (b == ',')
                                    commaFound = true;
                                continue;
                            }

                            // index starts at 0 and grows by 8 per input byte, so bit i of the
                            // source lands in bit i of temp[index / 8] and whole bytes copy
                            // unchanged; with bits = 12 the second output byte gets only its top
                            // four bits.
                            for (int i = 7; i >= 0; i--)
                            {
                                // The labeled break leaves both loops at once when bits bits are
                                // written.
                                if (index >= bits)
                                    break generate;
                                // The & 0x1 keeps only bit i, so the sign extension of negative
                                // bytes has no effect.
                                byte nextBit = (byte) ((b >> i) & 0x1);
                                temp[index / 8] |= nextBit << i;
                                index++;
                            }
                        }
                    }

                    Files.write(out.toPath(), temp);
                }

                // An augmentFactor below 1 writes no noisy copies.
                for (int aug = 1; aug <= augmentFactor; aug++)
                {
                    File out = new File(Utils.stripExtension(in.toString()) + "_aug" + aug + ".bin");
                    byte[] temp = new byte[(int) Utils.ceilDiv(bits, 8)];

                    int index = 0;
                    boolean commaFound = false;
                    generate:
                    {
                        for (byte b : bytes)
                        {
                            if (findComma && !commaFound)
                            {
                                if (b == ',')
                                    commaFound = true;
                                continue;
                            }

                            for (int i = 7; i >= 0; i--)
                            {
                                if (index >= bits)
                                    break generate;
                                byte nextBit = (byte) ((b >> i) & 0x1);
                                // Each bit is flipped by its own chance only. nextInt needs a
                                // positive bound, so both chances must be at least 1.
                                if (nextBit == 0 && rnd.nextInt(flipChance0) == 0)
                                    nextBit = 1;
                                else if (nextBit == 1 && rnd.nextInt(flipChance1) == 0)
                                    nextBit = 0;
                                temp[index / 8] |= nextBit << i;
                                index++;
                            }
                        }
                    }

                    Files.write(out.toPath(), temp);
                }

                // Runs only after every output for this file was written without an exception.
                if (deleteOriginalFile)
                    Files.delete(in.toPath());
            }
            catch (IOException e)
            {
                // The failure is printed and the loop moves on to the next file; outputs already
                // written stay on disk.
                e.printStackTrace();
            }
        }
    }
}
