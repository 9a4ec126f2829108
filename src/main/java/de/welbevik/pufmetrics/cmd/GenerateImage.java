/*
 * Converts between binary memory dumps and black-and-white PNG images, one output per input, in
 * the direction set by --from. From bin, each bit of each byte, most significant first, becomes
 * one pixel in row-major order. From img, each pixel becomes one bit, and eight pixels pack into a
 * byte in the same order. Without file arguments, every .bin or .png in the current directory is
 * used, matching the direction.
 */
package de.welbevik.pufmetrics.cmd;

import de.welbevik.pufmetrics.util.Utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import picocli.CommandLine;

@CommandLine.Command(name = "image", mixinStandardHelpOptions = true,
        description = "Converts memory dumps <-> images.")
public class GenerateImage implements Runnable {

    @CommandLine.Parameters(paramLabel = "FILES", description = "The binary memory dump files to use")
    private List<String> args = new ArrayList<>();

    @CommandLine.Option(names = {"--from", "-f"}, description = "The original file format (one of: [bin, img])")
    private String from = "bin";

    @CommandLine.Option(names = {"--find-comma", "--comma", "-c"}, description = "Does the memory dump begin after a comma?")
    private boolean findComma = false;

    @CommandLine.Option(names = {"--image-width", "--width", "-w"}, description = "Width of the exported image")
    private int imgWidth = 32;

    @CommandLine.Option(names = {"--image-height", "--height", "-H"}, description = "Height of the exported image (or 0 to ignore)")
    private int imgHeight = 0;

    @Override
    public void run() {
        from = from.toLowerCase(Locale.ROOT);
        if (!from.equals("bin") && !from.equals("img")) {
            System.out.println("Unknown input format");
            return;
        }

        if (args.isEmpty()) {
            if (from.equals("bin")) {
                args = Arrays.asList(new File(".").list((dir, name) -> name.endsWith(".bin")));
            } else if (from.equals("img")) {
                args = Arrays.asList(new File(".").list((dir, name) -> name.endsWith(".png")));
            }
        }
        System.out.println("Using files: " + args);

        if (from.equals("bin")) {
            for (String file : args) {
                File in = new File(file);
                File out = new File(Utils.stripExtension(in.toString()) + ".png");

                int currHeight = 0;

                try {
                    byte[] bytes = Files.readAllBytes(in.toPath());
                    int size = bytes.length * 8;
                    int index = 0;

                    boolean commaFound = false;

                    BufferedImage img = null;

                    pixels:
                    for (byte b : bytes) {
                        if (findComma && !commaFound) {
                            // Every byte up to and including the first comma is skipped and taken
                            // off the bit count. With a comma at byte 3 of a 100-byte dump, size
                            // becomes 800 - 32 = 768 bits.
                            size -= 8;

                            if (b == ',') {
                                commaFound = true;
                            }
                        } else {
                            if (img == null) {
                                // Height is fixed at the first kept bit, so it reflects the
                                // skipped prefix: width 32 and 768 bits give 24 rows, and bits
                                // short of a full row are dropped. A height of 0 makes the
                                // BufferedImage constructor throw IllegalArgumentException, which
                                // is caught below.
                                currHeight = imgHeight == 0 ? (size / imgWidth) : imgHeight;
                                img = new BufferedImage(imgWidth, currHeight, BufferedImage.TYPE_INT_RGB);
                            }

                            for (int i = 7; i >= 0; i--) {
                                int y = index / imgWidth;
                                if (y >= currHeight) {
                                    break pixels;
                                }

                                byte nextBit = (byte) ((b >> i) & 1);
                                // A 1 bit is written as -1, i.e. 0xFFFFFFFF, which an RGB image
                                // stores as white; a 0 bit stays 0, black.
                                img.setRGB(index % imgWidth, y, nextBit * -1);
                                index++;
                            }
                        }
                    }
                    // If no byte was kept (empty file, or no comma with -c), img is still null and
                    // ImageIO.write throws IllegalArgumentException, which is caught and printed.
                    ImageIO.write(img, "png", out);
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        } else if (from.equals("img")) {
            for (String file : args) {
                File in = new File(file);
                File out = new File(Utils.stripExtension(in.toString()) + ".bin");

                try {
                    BufferedImage img = ImageIO.read(in);

                    int width = img.getWidth();
                    int height = img.getHeight();
                    // Pixels past the last full group of eight are ignored: a 32x25 image gives
                    // 100 bytes, and a 3x3 image gives one byte from its first eight pixels.
                    byte[] bytes = new byte[width * height / 8];
                    int index = 0;

                    bytesLoop:
                    for (int j = 0; j < bytes.length; j++) {
                        byte curr = 0;

                        for (int i = 7; i >= 0; i--) {
                            int y = index / width;
                            if (y >= height) {
                                break bytesLoop;
                            }

                            int rgb = img.getRGB(index % width, y);
                            // Only a pixel reading exactly -1, opaque white as the bin direction
                            // writes it, counts as 1; any other color gives 0.
                            int b = rgb == -1 ? 1 : 0;
                            // Shifting left and then OR-ing packs bits most significant first,
                            // mirroring the bin direction, so a round trip restores the bytes
                            // drawn as full groups of eight pixels.
                            curr = (byte) ((curr << 1) | b);

                            index++;
                        }

                        bytes[j] = curr;
                    }
                    Files.write(out.toPath(), bytes);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
