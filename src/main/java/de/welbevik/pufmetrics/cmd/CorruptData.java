/*
 * Makes three damaged copies of each binary dump. The first bits bits, optionally those after the
 * first comma, are copied most significant bit first, and a block of bitsToCorrupt bits is left at
 * 0 at the start (_corrTop), in the middle (_corrMid) or at the end (_corrBot). With -r an
 * undamaged _aug0 copy is written too, and -d deletes the input once all outputs are written. With
 * no files named, names in the working directory ending in .bin are used.
 */
package de.welbevik.pufmetrics.cmd;

import de.welbevik.pufmetrics.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import picocli.CommandLine;

@CommandLine.Command(name = "corrupt", mixinStandardHelpOptions = true,
        description = "Corrupts the given binary dumps.")
public class CorruptData implements Runnable
{
    @CommandLine.Parameters(paramLabel = "FILES", description = "The binary memory dump files to use")
    private List<String> args = new ArrayList<>();

    @CommandLine.Option(names = {"--find-comma", "--comma", "-c"},
            description = "Does the memory dump begin after a comma?")
    private boolean findComma = false;

    @CommandLine.Option(names = {"--corrupt-percentage", "-p"},
            description = "Percentage of the dump that should be corrupted")
    private int corruptPercentage = 15;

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

        // Takes the floor of bits times percent over 100, so the defaults give 262144 * 15 / 100 =
        // 39321; at 0 percent all three outputs equal the plain copy.
        long bitsToCorrupt = Math.floorDiv(bits * corruptPercentage, 100L);
        System.out.println("Using files: " + args);

        for (String file : args)
        {
            File in = new File(file);

            try
            {
                byte[] bytes = Files.readAllBytes(in.toPath());

                if (regenOriginal)
                {
                    File out = new File(Utils.stripExtension(in.toString()) + "_aug" + 0 + ".bin");
                    // New arrays start at 0, so a short input leaves the rest of the output 0.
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

                            // index starts at 0 and grows by 8 per byte, so source bit i goes to
                            // bit i of the same-numbered output byte and bytes are copied whole.
                            for (int i = 7; i >= 0; i--)
                            {
                                if (index >= bits)
                                    break generate;
                                byte nextBit = (byte) ((b >> i) & 0x1);
                                temp[index / 8] |= nextBit << i;
                                index++;
                            }
                        }
                    }

                    Files.write(out.toPath(), temp);
                }

                File outTop = new File(Utils.stripExtension(in.toString()) + "_corrTop.bin");
                File outMid = new File(Utils.stripExtension(in.toString()) + "_corrMid.bin");
                File outBot = new File(Utils.stripExtension(in.toString()) + "_corrBot.bin");

                // All three buffers start at 0, so a damaged bit is one that is simply never OR-ed
                // in.
                byte[] tempTop = new byte[(int) Utils.ceilDiv(bits, 8)];
                byte[] tempMid = new byte[(int) Utils.ceilDiv(bits, 8)];
                byte[] tempBot = new byte[(int) Utils.ceilDiv(bits, 8)];

                // One pass over the input fills all three outputs, each testing the same index
                // against its own range.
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

                            // Leaves indices 0 to bitsToCorrupt - 1 at 0, which is 0 to 39320 with
                            // the defaults; the bottom test below keeps only index < bits -
                            // bitsToCorrupt, which is 0 to 222822 with the defaults.
                            if (index >= bitsToCorrupt)
                                tempTop[index / 8] |= nextBit << i;
                            // Clears the bitsToCorrupt bits from bits/2 - bitsToCorrupt/2 on. The
                            // defaults clear 39321 bits, indices 111412 to 150732.
                            if (index < bits / 2 - bitsToCorrupt / 2 || index >= bits / 2 - bitsToCorrupt / 2 + bitsToCorrupt)
                                tempMid[index / 8] |= nextBit << i;
                            // Clears the last bitsToCorrupt bits.
                            if (bits - index > bitsToCorrupt)
                                tempBot[index / 8] |= nextBit << i;

                            index++;
                        }
                    }
                }

                // Outputs are written only after the pass, and an IOException here or earlier
                // skips the delete below and moves on to the next file.
                Files.write(outTop.toPath(), tempTop);
                Files.write(outMid.toPath(), tempMid);
                Files.write(outBot.toPath(), tempBot);

                if (deleteOriginalFile)
                    Files.delete(in.toPath());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
