/*
 * Counts zero bits, one bits and flips, and derives the ones fraction, the flip ratio and the
 * binary Shannon entropy from these counts. The add method merges another instance's counts under
 * a lock, so partial results can be summed.
 */
package de.welbevik.pufmetrics.api;

import de.welbevik.pufmetrics.util.Utils;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PufMetric
{
    private final Object opLock = new Object();
    private long zeroes = 0, ones = 0, flips = 0;

    public void addZero()
    {
        zeroes++;
    }

    public void addOne()
    {
        ones++;
    }

    public void addFlip()
    {
        flips++;
    }

    public long getTotalBits()
    {
        return zeroes + ones;
    }

    public double getFlipPercentage()
    {
        // For example, 5 flips over 200 bits gives 0.025; with no bits counted the double division
        // gives NaN.
        return ((double) flips) / getTotalBits();
    }

    public double getFractionalHW()
    {
        return ((double) ones) / getTotalBits();
    }

    public double getShannonEntropy()
    {
        double probOne = getFractionalHW();

        // One of the log arguments would be 0 here, so the entropy is returned as 0 directly.
        if (probOne == 0 || probOne == 1)
            return 0.0;

        return -probOne * Utils.log(probOne, 2) - (1 - probOne) * Utils.log(1 - probOne, 2);
    }

    public String toString()
    {
        return "Bits:                   " + getTotalBits()
                + "\nZeroes:                 " + this.zeroes
                + "\nOnes (Hamming Weight):  " + this.ones
                + "\nBitflips:               " + this.flips
                + "\nFrac Hamming Weight:    " + getFractionalHW()
                + "\nBitflip percentage:     " + getFlipPercentage()
                + "\nShannon Entropy:        " + getShannonEntropy();
    }

    public void add(PufMetric val)
    {
        // Concurrent add calls into one object are serialized on opLock.
        synchronized (opLock)
        {
            this.zeroes += val.zeroes;
            this.ones += val.ones;
            this.flips += val.flips;
        }
    }
}
