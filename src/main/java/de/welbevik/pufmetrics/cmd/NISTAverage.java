/*
 * Averages per test the p-values from several NIST statistical test suite result files, then
 * writes one line per test with its name, the mean and a verdict. Values are taken from fixed line
 * offsets and tab-separated columns, and each test feeds its own list in results, indexed like
 * TESTS. Negative values mark a test as not applicable and are left out of the average.
 */
package de.welbevik.pufmetrics.cmd;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import picocli.CommandLine;

@CommandLine.Command(name = "nistavg", mixinStandardHelpOptions = true, description = "Takes multiple NIST Suite results and averages them")
public class NISTAverage implements Runnable {
    private static final String[] TESTS = {
            "Frequency (Monobit) Test",
            "Frequency Test within a Block",
            "Runs Test",
            "Test for the Longest Run of Ones in a Block",
            "Binary Matrix Rank Test",
            "Discrete Fourier Transform (Spectral) Test",
            "Non-overlapping Template Matching Test",
            "Overlapping Template Matching Test",
            "Maurer's \"Universal Statistical\" Test",
            "Linear Complexity Test",
            "Serial Test",
            "Approximate Entropy Test",
            "Cumulative Sums (Cusum) Test (Forward)",
            "Cumulative Sums (Cusum) Test (Backward)",
            "Random Excursions Test",
            "Random Excursions Variant Test"
    };

    @CommandLine.Parameters(paramLabel = "FILES", description = "The NIST result files to use")
    private List<String> args = new ArrayList<>();

    @CommandLine.Option(names = {"--out-file", "-o"}, description = "The output file for the averages")
    private String outFile = "nist-avg.txt";

    @Override
    public void run() {
        if (args.isEmpty()) {
            args = Arrays.asList(new File(".").list((dir, name) -> name.endsWith(".txt")));
        }

        List<List<Double>> results = IntStream.range(0, TESTS.length)
                .mapToObj(index -> new ArrayList<Double>())
                .collect(Collectors.toList());

        for (String path : args) {
            try {
                List<String> lines = Files.readAllLines(Paths.get(path));

                // Tests 1-10
                for (int i = 0; i <= 9; i++) {
                    String[] line = lines.get(i + 4).split("\\s*\\t+");

                    double d = Double.parseDouble(line[1]);
                    if (d < 0) continue; // Test not applicable

                    results.get(i).add(d);
                }

                int i = 15;
                while (lines.get(i).startsWith("\t")) {
                    String[] line = lines.get(i).split("\\s*\\t+");

                    double d = Double.parseDouble(line[1]);
                    if (d < 0) {
                        i++;
                        continue; // Test not applicable
                    }

                    results.get(10).add(d);
                    i++;
                }
                int startLine = i;

                for (; i <= 19; i++) {
                    String[] line = lines.get(i).split("\\s*\\t+");

                    double d = Double.parseDouble(line[1]);
                    if (d < 0) continue; // Test not applicable

                    results.get(i - startLine + 11).add(d);
                }

                // Two lines are skipped to reach the Random Excursions block, whose value is field
                // 3 of each tab-led line.
                i += 2;
                while (lines.get(i).startsWith("\t")) {
                    String[] line = lines.get(i).split("\\s*\\t+");

                    double d = Double.parseDouble(line[3]);
                    if (d < 0) {
                        i++;
                        continue; // Test not applicable
                    }

                    results.get(14).add(d);
                    i++;
                }

                i += 2;
                // The last block may run to the end of the file, so the size check stops the loop
                // there.
                while (i < lines.size() && lines.get(i).startsWith("\t")) {
                    String[] line = lines.get(i).split("\\s*\\t+");

                    double d = Double.parseDouble(line[3]);
                    if (d < 0) {
                        i++;
                        continue; // Test not applicable
                    }

                    results.get(15).add(d);
                    i++;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        List<String> lines = new ArrayList<>();
        for (int i = 0; i < TESTS.length; i++) {
            double avg = results.get(i).stream().mapToDouble(d -> d).average().orElse(-1);
            // A test with no applicable values averages to -1 through orElse and is reported as
            // N/A. Otherwise a mean below 0.01 fails: 0.2 and 0.004 average to 0.102 and pass,
            // while 0.005 and 0.009 give 0.007 and fail.
            lines.add(TESTS[i] + ";" + avg + ";" + (avg < 0 ? "N/A" : (avg < 0.01 ? "Fail" : "Pass")));
        }

        try {
            Files.write(Paths.get(outFile), lines);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
