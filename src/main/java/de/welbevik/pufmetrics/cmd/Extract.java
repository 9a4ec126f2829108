/*
 * Reads a dump byte by byte and writes chosen bits as 0 and 1 characters to a key file. The stable
 * file lists bit positions, one per line. Positions are counted from the first byte after the
 * comma when -c is given, or from the start otherwise. Reading stops at the first empty or missing
 * line, or at the end of the dump.
 */
package de.welbevik.pufmetrics.cmd;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import picocli.CommandLine;

@CommandLine.Command(name = "extract", mixinStandardHelpOptions = true,
        description = "Extracts a key out of a memory dump and a stable.pos file")
public class Extract implements Runnable
{
    @CommandLine.Parameters(paramLabel = "BIN_FILE", description = "The binary memory dump file to use")
    private String binFile = "out0.bin";

    @CommandLine.Parameters(paramLabel = "STABLE_FILE", description = "The stable.pos file to use")
    private String stableFile = "stable.pos";

    @CommandLine.Option(names = {"--out-file", "-o"}, description = "The output file for the extracted key")
    private String outFile = "export.key";

    @CommandLine.Option(names = {"--find-comma", "--comma", "-c"},
            description = "Does the memory dump begin after a comma?")
    private boolean findComma = false;

    public void run()
    {
        try
        {
            try (InputStream binReader = new BufferedInputStream(Files.newInputStream(Paths.get(binFile)));
                 BufferedReader stableReader = Files.newBufferedReader(Paths.get(stableFile));
                 BufferedWriter outWriter = Files.newBufferedWriter(Paths.get(outFile)))
            {
                boolean commaFound = !findComma;
                long index = 0;
                // The stable file needs at least one line; later lines are read with parseInt, so
                // they must fit in an int.
                long stableNext = Long.parseLong(stableReader.readLine());

                int nextByte;
                while ((nextByte = binReader.read()) != -1)
                {
                    if (commaFound)
                    {
                        for (int i = 7; i >= 0; i--)
                        {
                            // index only rises, so positions must rise too, because a position
                            // already passed never matches and no later one is reached; for
                            // example, bytes 0xA5 0x0F with positions 3 and 12 give 01.
                            if (index == stableNext)
                            {
                                // Bits are read most significant first
                                byte nextBit = (byte) ((nextByte >> i) & 0x1);
                                outWriter.write(String.valueOf(nextBit));
                                String nextLine = stableReader.readLine();
                                if (nextLine == null || nextLine.isEmpty())
                                    return;

                                stableNext = Integer.parseInt(nextLine);
                            }
                            index++;
                        }
                    }
                    else
                    {
                        // The comma byte itself is not counted as a bit.
                        if (nextByte == ',')
                            commaFound = true;
                    }
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
