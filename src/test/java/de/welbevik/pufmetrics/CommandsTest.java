package de.welbevik.pufmetrics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import picocli.CommandLine;

/**
 * Runs every command as a user does, through the program's command line, on small files in a
 * temporary folder.
 */
class CommandsTest
{
    @TempDir
    Path dir;

    private String run(String... args)
    {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try
        {
            assertEquals(0, new CommandLine(new Main()).execute(args));
        }
        finally
        {
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }

    private String write(String name, byte... bytes) throws IOException
    {
        return Files.write(dir.resolve(name), bytes).toString();
    }

    private String write(String name, String text) throws IOException
    {
        return write(name, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private byte[] read(String name) throws IOException
    {
        return Files.readAllBytes(dir.resolve(name));
    }

    private String readText(String name) throws IOException
    {
        return new String(read(name), StandardCharsets.ISO_8859_1);
    }

    @Test
    void rootListsCommandsAndVersion()
    {
        String usage = run();
        for (String cmd : new String[]{"metrics", "augment", "binary", "corrupt", "extract", "fixlf",
                "image", "genstable", "hex", "nistavg", "random"})
            assertTrue(usage.contains("  " + cmd + " "), cmd);
        assertEquals("pufmetrics 1.0.0", run("hex", "-V").trim());
    }

    @Test
    void metricsCountsAgainstChallenge() throws IOException
    {
        // The challenge ff000000 repeats as ff 00 00 00 ff 00 00 00: a flips in bytes 2 and 4, b in
        // bytes 1 and 2.
        String a = write("a.bin", "\u00ff\0\u00ff\0\0\0\0\0");
        String b = write("b.bin", "\u00ff\u00ff\u00ff\0\u00ff\0\0\0");
        String out = run("metrics", "-j", "1", "-v", "ff000000", a, b);
        assertTrue(out.contains("Bits:                   64"), out);
        assertTrue(out.contains("Ones (Hamming Weight):  16\nBitflips:               16"), out);
        assertTrue(out.contains("Ones (Hamming Weight):  32\nBitflips:               16"), out);
        assertTrue(out.contains("Total bitflips:         24\nSame bitflips:          8\n"
                + "Hamming distance:       16"), out);
        assertTrue(out.contains("Bitflips in 1 not in 2: 8\nBitflips in 2 not in 1: 8"), out);
    }

    @Test
    void metricsSameForEveryJobCount() throws IOException
    {
        // The indicator falls into the second of four equal slices of the whole file, and the 9
        // counted bytes split unevenly.
        String a = write("a.bin", "head,\u000f\u00f0\u0055\u00aa\u0012\u0034\u0056\u0078\u009a");
        String b = write("b.bin", "tail,\u000f\u00f0\u0055\u00aa\u0012\u0034\u0056\u0078\u00ff");
        String one = run("metrics", "-c", "-j", "1", "-v", "12345678", a, b);
        assertTrue(one.contains("Bits:                   72"), one);
        assertEquals(one, run("metrics", "-c", "-j", "4", "-v", "12345678", a, b));
        assertEquals(one, run("metrics", "-c", "-j", "20", "-v", "12345678", a, b));
    }

    @Test
    void augmentFlipsEachBitByItsOwnChance() throws IOException
    {
        String in = write("d.bin", (byte) 0x0f, (byte) 0xf0);
        run("augment", "-a", "1", "-r", "-b", "16", "-f0", "1", "-f1", "1", in);
        assertArrayEquals(new byte[]{0x0f, (byte) 0xf0}, read("d_aug0.bin"));
        assertArrayEquals(new byte[]{(byte) 0xf0, 0x0f}, read("d_aug1.bin"));
    }

    @Test
    void corruptClearsExactlyThePercentage() throws IOException
    {
        run("corrupt", "-b", "8", "-p", "50", write("d.bin", (byte) 0xff));
        assertArrayEquals(new byte[]{0x0f}, read("d_corrTop.bin"));
        assertArrayEquals(new byte[]{(byte) 0xc3}, read("d_corrMid.bin"));
        assertArrayEquals(new byte[]{(byte) 0xf0}, read("d_corrBot.bin"));
    }

    @Test
    void binaryRoundTrip() throws IOException
    {
        run("binary", "-f", "bin", write("d.bin", (byte) 0x0f, (byte) 0xa5));
        assertEquals("0000111110100101", readText("d_conv.txt"));
        // A file with a non-binary character is skipped, and the next one is still converted.
        run("binary", "-f", "txt", write("bad.txt", "0000111\n"), dir.resolve("d_conv.txt").toString());
        assertArrayEquals(new byte[]{0x0f, (byte) 0xa5}, read("d_conv_conv.bin"));
    }

    @Test
    void hexRoundTrip() throws IOException
    {
        run("hex", "-f", "hex", write("bad.hex", "0F\n"), write("d.hex", "0FA5"));
        assertEquals("0000111110100101", readText("d_conv.txt"));
        run("hex", "-f", "txt", dir.resolve("d_conv.txt").toString());
        assertEquals("0FA5", readText("d_conv_conv.hex"));
    }

    @Test
    void binaryAndHexDropTheHeaderWithComma() throws IOException
    {
        run("binary", "-f", "bin", "-c", write("a.bin", "ab,\u000f"));
        assertEquals("00001111", readText("a_conv.txt"));
        run("binary", "-f", "txt", "-c", write("b.txt", "hd,0000111111110000"));
        assertArrayEquals(new byte[]{0x0f, (byte) 0xf0}, read("b_conv.bin"));
        run("hex", "-f", "hex", "-c", write("c.hex", "xy,0F"));
        assertEquals("00001111", readText("c_conv.txt"));
        run("hex", "-f", "txt", "-c", write("d.txt", "zz,11110000"));
        assertEquals("F0", readText("d_conv.hex"));
    }

    @Test
    void fixlfCollapsesCrlf() throws IOException
    {
        run("fixlf", write("d.bin", (byte) 1, (byte) '\r', (byte) '\n', (byte) '\r', (byte) 2));
        assertArrayEquals(new byte[]{1, '\n', '\r', 2}, read("d-fixed.bin"));
    }

    @Test
    void imageRoundTrip() throws IOException
    {
        byte[] dump = {0x0f, (byte) 0xa5, 0x00, (byte) 0xff, 0x12, 0x34, 0x56, 0x78};
        String in = write("d.bin", dump);
        // An empty dump gives no image, and the next dump is still drawn.
        run("image", "-w", "8", write("e.bin"), in);
        Files.delete(dir.resolve("d.bin"));
        run("image", "-f", "img", dir.resolve("d.png").toString());
        assertArrayEquals(dump, read("d.bin"));
    }

    @Test
    void genstableThenExtract() throws IOException
    {
        // Stable zeroes sit at bits 0-3 and 8-9, stable ones at 4-7 and 10-11; bits 12-15 differ.
        String a = write("a.bin", (byte) 0x0f, (byte) 0x33);
        String b = write("b.bin", (byte) 0x0f, (byte) 0x3c);
        String pos = dir.resolve("stable.pos").toString();
        String key = dir.resolve("export.key").toString();
        String none = write("c.bin", (byte) 0xf0, (byte) 0xcc);
        assertTrue(run("genstable", "-k", "5", "-o", pos, a, none).contains("Not enough stable bits"));
        run("genstable", "-k", "5", "-o", pos, a, b);
        List<String> positions = Files.readAllLines(dir.resolve("stable.pos"));
        assertEquals(5, positions.size());
        run("extract", "-o", key, a, pos);
        String extracted = readText("export.key");
        StringBuilder expected = new StringBuilder();
        for (String p : positions)
            expected.append(List.of(4, 5, 6, 7, 10, 11).contains(Integer.parseInt(p)) ? '1' : '0');
        assertEquals(expected.toString(), extracted);
        assertEquals(3, extracted.chars().filter(c -> c == '0').count());
    }

    @Test
    void randomSetsBitsMostSignificantFirst() throws IOException
    {
        run("random", "-w", "1", "-b", "12", dir.resolve("r.bin").toString());
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xf0}, read("r.bin"));
    }

    private String nistResult(double first, double serial) throws IOException
    {
        List<String> lines = new ArrayList<>(List.of("", "", "", ""));
        for (int i = 0; i < 10; i++)
            lines.add("Test " + i + "\t" + (i == 0 ? first : i == 1 ? -1 : 0.5));
        lines.add("Serial");
        lines.addAll(List.of("\t" + serial, "\t" + serial));
        lines.addAll(List.of("ApEn\t0.5", "Cusum\t0.5", "Cusum\t0.5", "", "Excursions"));
        lines.addAll(List.of("\tx\t0\t0.5", "\tx\t0\t0.5", "", "Variant", "\tx\t0\t0.5"));
        Path file = Files.createTempFile(dir, "nist", ".txt");
        return Files.write(file, lines).toString();
    }

    @Test
    void nistavgAveragesEachTest() throws IOException
    {
        String out = dir.resolve("avg.txt").toString();
        run("nistavg", "-o", out, nistResult(0.002, 0.2), nistResult(0.004, 0.4));
        List<String> avg = Files.readAllLines(dir.resolve("avg.txt"));
        assertEquals(16, avg.size());
        assertEquals("Frequency (Monobit) Test;0.003;Fail", avg.get(0));
        assertEquals("Frequency Test within a Block;-1.0;N/A", avg.get(1));
        assertTrue(avg.get(10).matches("Serial Test;0\\.30*\\d?;Pass"), avg.get(10));
        assertEquals("Random Excursions Variant Test;0.5;Pass", avg.get(15));
    }
}
