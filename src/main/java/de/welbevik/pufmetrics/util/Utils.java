/*
 * Static helpers: reading the next byte from several sources in step, integer ceiling division,
 * centred and left padding for report titles, file name and extension handling, byte formatting,
 * and splitting text into fixed-size chunks.
 */
package de.welbevik.pufmetrics.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class Utils
{
    private Utils()
    {
        // Throws so that no instance can be made, even through reflection.
        throw new UnsupportedOperationException();
    }

    public static boolean readNext(List<InputStream> readers, List<Integer> nexts)
    {
        nexts.clear();
        // An empty list returns false. A reader at end of stream adds -1 and makes the result
        // false, but the other readers are still read. A read error adds nothing and also makes
        // the result false.
        boolean noEOF = !readers.isEmpty();
        for (InputStream reader : readers)
        {
            try
            {
                int next = reader.read();
                if(next == -1)
                    noEOF = false;
                nexts.add(next);
            } catch (IOException e)
            {
                noEOF = false;
                e.printStackTrace();
            }
        }
        return noEOF;
    }

    /**
     * Reads index i of each array. A too-short array adds nothing, so nexts can end up shorter
     * than bytess and out of line with it. Values are signed, from −128 to 127, unlike read(),
     * which gives 0 to 255.
     */
    public static boolean readNext(List<byte[]> bytess, int i, List<Integer> nexts)
    {
        nexts.clear();
        boolean noEOF = !bytess.isEmpty();
        for(byte[] bytes : bytess)
        {
            if(i >= bytes.length)
            {
                noEOF = false;
                continue;
            }
            int next = bytes[i];
            nexts.add(next);
        }
        return noEOF;
    }

    public static double log(double x, double base)
    {
        // Change of base. For example, log(8, 2) is 3 up to rounding.
        return (Math.log(x) / Math.log(base));
    }

    public static int ceilDiv(int x, int y)
    {
        // Takes the ceiling through the floor of the negation. ceilDiv(10, 8) = −floorDiv(−10, 8)
        // = −(−2) = 2.
        return -Math.floorDiv(-x, y);
    }

    public static long ceilDiv(long x, long y)
    {
        return -Math.floorDiv(-x, y);
    }

    public static String padCenter(String str, int size, char padChar)
    {
        StringBuilder padded = new StringBuilder();
        int padding = size - str.length();
        // When padding is odd, the extra character goes on the left. If str is longer than size,
        // padding is negative, no characters are added and str comes back unchanged.
        for (int i = 0; i < ceilDiv(padding, 2); i++)
        {
            padded.append(padChar);
        }
        padded.append(str);
        for (int i = 0; i < Math.floorDiv(padding, 2); i++)
        {
            padded.append(padChar);
        }
        return padded.toString();
    }

    public static String padLeft(String str, int size, char padChar)
    {
        // Right-aligns str to size, then turns every space into padChar, including spaces inside
        // str. For example, padLeft("101", 8, '0') gives "00000101".
        return String.format("%1$" + size + "s", str).replace(' ', padChar);
    }

    public static String stripExtension(String fileName)
    {
        // Only the last dot counts, so "a.b.bin" gives "a.b".
        int lastDot = fileName.lastIndexOf(".");
        if (lastDot < 0)
            return fileName;
        return fileName.substring(0, lastDot);
    }

    public static String getExtension(String fileName)
    {
        // With no dot, lastIndexOf gives −1 and the whole name comes back.
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    public static String byteToBinary(byte b)
    {
        // Masking removes sign extension, so (byte) −1 gives "11111111". Leading zeros are
        // dropped, so (byte) 5 gives "101".
        return Integer.toBinaryString(b & 0xFF);
    }

    public static String byteToHex(byte b)
    {
        // Uses the same masking and adds no padding, so 10 gives "a".
        return Integer.toHexString(b & 0xFF);
    }

    public static String getFreeFilename(File path, String prefix, String extension)
    {
        // Tries prefix0.extension, prefix1.extension and so on. It returns only the first name not
        // present in path, not the full path.
        long i = 0;
        do
        {
            String file = prefix + i + "." + extension;
            if(!new File(path, file).exists())
                return file;
            i++;
        } while(true);
    }

    public static String[] splitEveryNChars(String text, int n)
    {
        // \G anchors at the end of the previous match, so the lookbehind splits after every n
        // characters. ("abcdefg", 3) gives abc, def and g. The dot does not match line
        // terminators.
        return text.split("(?<=\\G.{" + n + "})");
    }
}
