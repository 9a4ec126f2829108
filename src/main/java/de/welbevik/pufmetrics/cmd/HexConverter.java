/*
 * Converts between hex-digit text and text made of 0 and 1 characters, in the direction set by the
 * required --from. From hex, each file is read, optionally cut after its first comma, and every
 * pair of hex digits is written as eight binary digits to <name>_conv.txt. From txt, each group of
 * eight binary digits becomes two uppercase hex digits in <name>_conv.hex. With --line, the
 * arguments themselves are the inputs and each gets a file name from Utils.getFreeFilename. An
 * input that fails to read or parse is printed and skipped.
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

@CommandLine.Command(name = "hex", mixinStandardHelpOptions = true,
        description = "Provides some hexadecimal conversion utilities.")
public class HexConverter implements Runnable {

    @CommandLine.Parameters(paramLabel = "FILES/INPUT", description = "The files or input (with --line) to convert")
    private List<String> args = new ArrayList<>();

    @CommandLine.Option(names = {"--from", "-f"}, description = "The current format of the files (one of: [hex, txt])", required = true)
    private String from;

    @CommandLine.Option(names = {"--line", "-l"}, description = "Use input from the command line instead and write to convXXX.EXT")
    private boolean line = false;

    @CommandLine.Option(names = {"--find-comma", "--comma", "-c"}, description = "Does the memory dump begin after a comma?")
    private boolean findComma = false;

    @Override
    public void run() {
        from = from.toLowerCase(Locale.ROOT);
        if (!from.equals("hex") && !from.equals("txt")) {
            System.out.println("Unknown input format");
            return;
        }

        if (args.isEmpty()) {
            if (line) {
                System.out.println("You must specify the input when using --line");
                return;
            }

            if (from.equals("hex")) {
                // Without arguments, every .hex or .txt file in the current directory is used;
                // --line forbids this because its input must come from the arguments.
                args = Arrays.asList(new File(".").list((dir, name) -> name.endsWith(".hex")));
            } else if (from.equals("txt")) {
                args = Arrays.asList(new File(".").list((dir, name) -> name.endsWith(".txt")));
            }
        }
        if (line) {
            System.out.println("Using command line input");
        } else {
            System.out.println("Using files: " + args);
        }

        if (from.equals("hex")) {
            if (line) {
                // Hex input is read only from files, so with --line nothing is converted.
                System.out.println("Cannot use binary input using --line");
            } else {
                for (String file : args) {
                    File in = new File(file);
                    try {
                        byte[] bytes = Files.readAllBytes(in.toPath());
                        String hex = new String(bytes, StandardCharsets.ISO_8859_1);
                        // With -c, everything up to and including the first comma is dropped.
                        if (findComma) {
                            // Without a comma, indexOf gives -1, so the whole string is kept.
                            hex = hex.substring(hex.indexOf(',') + 1);
                        }
                        // Each pair of hex digits is one byte. Any character that isn't a hex
                        // digit, a trailing newline included, makes parseInt throw
                        // NumberFormatException, which skips this file.
                        String[] split = Utils.splitEveryNChars(hex, 2);
                        StringBuilder temp = new StringBuilder();
                        for (String s : split) {
                            temp.append(Utils.padLeft(
                                    Utils.byteToBinary(
                                            (byte) (Integer.parseInt(s, 16) & 0xFF)), 8, '0'
                            ));
                        }
                        Files.write(new File(Utils.stripExtension(in.toString()) + "_conv.txt").toPath(), temp.toString().getBytes(StandardCharsets.UTF_8));
                    } catch (IOException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (from.equals("txt")) {
            for (String arg : args) {
                try {
                    String bin;
                    File out;

                    if (line) {
                        bin = arg;
                        out = new File(Utils.getFreeFilename(new File(".").getAbsoluteFile(), "conv", "hex"));
                    } else {
                        File in = new File(arg);
                        bin = new String(Files.readAllBytes(in.toPath()), StandardCharsets.ISO_8859_1);
                        out = new File(Utils.stripExtension(in.toString()) + "_conv.hex");
                    }
                    if (findComma) {
                        // As in the hex branch, everything through the first comma is dropped, and
                        // input without a comma is kept whole.
                        bin = bin.substring(bin.indexOf(',') + 1);
                    }

                    // The check runs after the comma cut, so only the remaining characters count.
                    // A trailing newline makes a 64-digit file 65 characters long, and that file
                    // is skipped.
                    if ((bin.length() % 8) != 0) {
                        System.out.println("Size not divisible by 8, skipping " + out);
                        continue;
                    }

                    String[] split = Utils.splitEveryNChars(bin, 8);
                    StringBuilder temp = new StringBuilder();
                    for (String s : split) {
                        temp.append(Utils.padLeft(
                                Utils.byteToHex(
                                        (byte) (Integer.parseInt(s, 2) & 0xFF)
                                ),
                                2,
                                '0'));
                    }

                    // Upper-casing is applied to the whole joined string, whatever case
                    // Utils.byteToHex returned.
                    Files.write(out.toPath(), temp.toString().toUpperCase().getBytes(StandardCharsets.UTF_8));
                } catch (IOException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
