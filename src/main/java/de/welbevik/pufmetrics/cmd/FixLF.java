/*
 * Rewrites each given dump, or every .bin file in the current directory when none is given, with
 * each CR LF pair turned into a single LF. The result goes to a new file next to the input. A
 * failure on one file is printed and the loop goes on to the next.
 */
package de.welbevik.pufmetrics.cmd;

import de.welbevik.pufmetrics.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import picocli.CommandLine;

@CommandLine.Command(name = "fixlf", mixinStandardHelpOptions = true,
        description = "Rigorously fixes CRLF conversions in memory dumps")
public class FixLF implements Runnable {
    @CommandLine.Parameters(paramLabel = "FILES", description = "The binary memory dump files to use")
    private List<String> args = new ArrayList<>();

    @CommandLine.Option(names = {"--out-suffix", "--suffix", "-s"}, description = "The new file suffix for the fixed files")
    private String suffix = "-fixed";

    @Override
    public void run() {
        if (args.isEmpty()) {
            args = Arrays.asList(new File(".").list((dir, name) -> name.endsWith(".bin")));
        }
        System.out.println("Using files: " + args);

        for (String file : args) {
            File in = new File(file);
            // The output path is Utils.stripExtension of the input path, then the suffix, a dot
            // and Utils.getExtension of the bare file name.
            File out = new File(Utils.stripExtension(in.toString()) + suffix + "." + Utils.getExtension(in.getName()));

            // The output stream is opened before the input is read, so the output file is created
            // even when reading fails.
            try (BufferedOutputStream bos = new BufferedOutputStream(Files.newOutputStream(out.toPath()))) {
                byte[] bytes = Files.readAllBytes(in.toPath());

                // ISO-8859-1 maps every byte to one char, so the round trip keeps all other bytes intact
                bos.write(
                        new String(bytes, StandardCharsets.ISO_8859_1)
                                .replace("\r\n", "\n")
                                .getBytes(StandardCharsets.ISO_8859_1)
                );

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
