/*
 * Implements the random command. It writes one file per given name, or rnd.bin if none is given.
 * Each file holds bits packed most significant first, and each bit is set with probability
 * 1/weight drawn from a SecureRandom.
 */
package de.welbevik.pufmetrics.cmd;

import de.welbevik.pufmetrics.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import picocli.CommandLine;

@SuppressWarnings("FieldCanBeLocal")
@CommandLine.Command(name = "random", mixinStandardHelpOptions = true,
        description = "Generates a random binary dump.")
public class RandomData implements Runnable
{
    @CommandLine.Parameters(paramLabel = "FILES", description = "The binary memory dump files to write to")
    private List<String> args = new ArrayList<>();

    /**
     * Must be positive, because nextInt throws IllegalArgumentException otherwise. The default of
     * 100 sets about one bit in a hundred.
     */
    @CommandLine.Option(names = {"--hamming-weight", "-w"},
            description = "Inverse of the fractional Hamming weight (1024 means FHW of 1/1024)")
    private int weight = 100;

    @CommandLine.Option(names = {"--bits", "-b"}, description = "Number of bits to generate")
    private int bits = 256*1024;

    @Override
    public void run()
    {
        if(args.isEmpty())
            args = Collections.singletonList("rnd.bin");

        System.out.println("Generating files: " + args);
        Random rnd = new SecureRandom();
        for(String file : args)
        {
            try
            {
                File out = new File(file);
                // Rounds up so trailing bits get a whole byte, for example 10 bits gives 2 bytes.
                // The unused low bits stay zero.
                byte[] bytes = new byte[Utils.ceilDiv(bits, 8)];
                for (int i = 0; i < bits; i++)
                {
                    // nextInt(weight) returns 0 with chance 1/weight.
                    if (rnd.nextInt(weight) == 0)
                        bytes[i/8] |= 1 << (7 - i % 8);
                }
                Files.write(out.toPath(), bytes);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
