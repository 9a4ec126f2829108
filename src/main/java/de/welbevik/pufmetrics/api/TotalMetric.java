/*
 * Accumulates flip counts from comparing dumps and derives the Hamming distance as total minus
 * shared flips and the Jaccard index as shared over total flips. The usedFiles value is fixed at
 * construction and decides whether toString also prints the per-file difference counts.
 */
package de.welbevik.pufmetrics.api;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.RequiredArgsConstructor;

@Data
@RequiredArgsConstructor
@AllArgsConstructor
public class TotalMetric
{
    private final Object opLock = new Object();
    private final long usedFiles;
    /**
     * totalBits has no increment method; it only changes through add or the constructor and setter
     * Lombok generates.
     */
    private long totalBits = 0, flipsTotal = 0, flipsSame = 0, flips1Not2 = 0, flips2Not1 = 0;

    public void addFlip()
    {
        flipsTotal++;
    }

    public void addFlipSame()
    {
        flipsSame++;
    }

    public void addFlip1Not2()
    {
        flips1Not2++;
    }

    public void addFlip2Not1()
    {
        flips2Not1++;
    }

    public long getHammingDist()
    {
        return this.flipsTotal - this.flipsSame;
    }

    public double getJaccardIndex()
    {
        // This check also avoids 0/0 when flipsTotal is 0; for example, 4 same of 10 total flips
        // gives 0.4.
        if (flipsSame == 0)
            return 0.0;

        return ((double) flipsSame) / flipsTotal;
    }

    public String toString()
    {
        long hammingDist = getHammingDist();
        // The fraction divides by totalBits, so a distance of 6 over 1000 bits prints 0.006; the
        // 1-not-2 lines appear only when usedFiles is exactly 2.
        return "Total bitflips:         " + this.flipsTotal
                + "\nSame bitflips:          " + this.flipsSame
                + "\nHamming distance:       " + hammingDist
                + "\nFrac Hamming distance:  " + (((double) hammingDist) / this.totalBits)
                + "\nJaccard index:          " + getJaccardIndex()
                + (this.usedFiles == 2 ? "\nBitflips in 1 not in 2: " + this.flips1Not2
                + "\nBitflips in 2 not in 1: " + this.flips2Not1 : "");
    }

    public void add(TotalMetric val)
    {
        synchronized (opLock)
        {
            this.totalBits += val.totalBits;
            this.flipsTotal += val.flipsTotal;
            this.flipsSame += val.flipsSame;
            this.flips1Not2 += val.flips1Not2;
            this.flips2Not1 += val.flips2Not1;
        }
    }
}
