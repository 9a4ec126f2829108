/*
 * Converts between raw dumps and text made of 0 and 1 characters. In bin mode each byte of each
 * file becomes eight characters in a _conv.txt file. In txt mode the text of a file or
 * command-line argument is cut into width-character chunks, and each chunk is parsed as a base-2
 * number into one byte of a .bin file. Option checks come first and return early.
 */
package de.welbevik.pufmetrics.cmd;

import de.welbevik.pufmetrics.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import picocli.CommandLine;

@CommandLine.Command(name = "binary", mixinStandardHelpOptions = true,
        description = "Provides some binary conversion utilities.")
public class BinaryConverter implements Runnable
{
    @CommandLine.Parameters(paramLabel = "FILES/INPUT",
            description = "The files or input (with --line) to convert")
    private List<String> args = new ArrayList<>();

    @CommandLine.Option(names = {"--from", "-f"},
            description = "The current format of the files (one of: [bin, txt])", required = true)
    private String from;

    @CommandLine.Option(names = {"--bin-width", "-w"},
            description = "The binary width for the files (only for -f txt)", required = false)
    private int width = 8;

    @CommandLine.Option(names = {"--line", "-l"},
            description = "Use input from the command line instead and write to convXXX.EXT")
    private boolean line = false;

    @CommandLine.Option(names = {"--find-comma", "--comma", "-c"},
            description = "Does the memory dump begin after a comma?")
    private boolean findComma = false;

    public void run()
    {
        // from is required, so picocli has set it; lower-casing lets BIN or Txt through.
        from = from.toLowerCase(Locale.ROOT);
        if (!(from.equals("bin") || from.equals("txt")))
        {
            System.out.println("Unknown input format");
            return;
        }

        // width is checked in every mode, even bin, where it is otherwise not used.
        if (width <= 0 || width > 8)
        {
            System.out.println("Invalid binary width");
            return;
        }

        if (args.isEmpty())
        {
            if (line)
            {
                System.out.println("You must specify the input when using --line");
                return;
            }

            if (from.equals("bin"))
                args = Arrays.asList(new File(".").list((dir, name) -> name.endsWith(".bin")));
            else if (from.equals("txt"))
                args = Arrays.asList(new File(".").list((dir, name) -> name.endsWith(".txt")));
        }

        if (line)
            System.out.println("Using command line input");
        else
            System.out.println("Using files: " + args);

        if (from.equals("bin"))
        {
            // Reached only when inputs are given, since --line without inputs already returned
            // above.
            if (line)
            {
                System.out.println("Cannot use binary input using --line");
                return;
            }

            for (String file : args)
            {
                File in = new File(file);

                try
                {
                    // ISO-8859-1 maps each byte to one char, so the String index of the comma is
                    // also its byte index; with no comma indexOf gives -1 and the copy starts at
                    // 0, keeping the whole dump.
                    byte[] bytes = Files.readAllBytes(in.toPath());
                    // With -c, everything up to and including the first comma is dropped.
                    if (findComma)
                        bytes = Arrays.copyOfRange(bytes, new String(bytes, StandardCharsets.ISO_8859_1).indexOf(',') + 1, bytes.length);
                    StringBuilder temp = new StringBuilder();

                    for (byte b : bytes)
                        temp.append(Utils.padLeft(Utils.byteToBinary(b), 8, '0'));

                    Files.write(new File(Utils.stripExtension(in.toString()) + "_conv.txt").toPath(),
                            temp.toString().getBytes(StandardCharsets.UTF_8));
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        else if (from.equals("txt"))
        {
            for (String arg : args)
            {
                try
                {
                    String bin;
                    File out;

                    if (line)
                    {
                        bin = arg;
                        // Each command-line argument is a separate input, with its own output
                        // named through Utils.getFreeFilename in the working directory.
                        out = new File(Utils.getFreeFilename(new File(".").getAbsoluteFile(), "conv", "bin"));
                    }
                    else
                    {
                        File in = new File(arg);
                        // ISO-8859-1 turns each file byte into exactly one char, so the length
                        // check below counts bytes.
                        bin = new String(Files.readAllBytes(in.toPath()), StandardCharsets.ISO_8859_1);
                        out = new File(Utils.stripExtension(in.toString()) + "_conv.bin");
                    }
                    if (findComma)
                        bin = bin.substring(bin.indexOf(',') + 1);

                    // Every character counts, a trailing newline too, so 17 characters at width 8
                    // fail this check and the input is skipped.
                    if (bin.length() % width != 0)
                    {
                        System.out.println("Size not divisible by width (" + width + "), skipping " + out);
                        continue;
                    }

                    String[] split = Utils.splitEveryNChars(bin, width);
                    byte[] temp = new byte[split.length];

                    // Keeps the low width bits: width 3 gives 0x07, and width 8 gives 0xff, which
                    // as a byte is -1 and widens back to all ones.
                    byte mask = (byte) (0xff >> (8 - width));

                    // At width 3 the chunk 101 parses to 5; a chunk that is not a base-2 number,
                    // such as one holding a newline, throws NumberFormatException, which is caught
                    // below so only this input is skipped.
                    for (int i = 0; i < split.length; i++)
                        temp[i] = (byte) (Integer.parseInt(split[i], 2) & mask);

                    Files.write(out.toPath(), temp);
                }
                catch (IOException | NumberFormatException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
