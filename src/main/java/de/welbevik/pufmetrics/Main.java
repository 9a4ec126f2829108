/*
 * Starts the command-line program: picocli parses the arguments and dispatches to a registered
 * subcommand, or calls run, which prints usage, when none is given. INHERIT scope gives every
 * subcommand the help and version options.
 */
package de.welbevik.pufmetrics;

import de.welbevik.pufmetrics.cmd.AugmentData;
import de.welbevik.pufmetrics.cmd.BinaryConverter;
import de.welbevik.pufmetrics.cmd.CorruptData;
import de.welbevik.pufmetrics.cmd.Extract;
import de.welbevik.pufmetrics.cmd.FixLF;
import de.welbevik.pufmetrics.cmd.GenerateImage;
import de.welbevik.pufmetrics.cmd.GenerateStable;
import de.welbevik.pufmetrics.cmd.HexConverter;
import de.welbevik.pufmetrics.cmd.NISTAverage;
import de.welbevik.pufmetrics.cmd.PufMetrics;
import de.welbevik.pufmetrics.cmd.RandomData;

import picocli.CommandLine;

/**
 * Starts the program: the root command whose subcommands are the tools of cmd/.
 */
@CommandLine.Command(name = "pufmetrics", mixinStandardHelpOptions = true, version = "pufmetrics 1.0.0",
        scope = CommandLine.ScopeType.INHERIT,
        description = "A toolbox for memory dumps read out of SRAM PUFs.",
        subcommands = {PufMetrics.class, AugmentData.class, BinaryConverter.class, CorruptData.class,
                Extract.class, FixLF.class, GenerateImage.class, GenerateStable.class,
                HexConverter.class, NISTAverage.class, RandomData.class})
public class Main implements Runnable
{
    // Filled in by picocli before run, so usage is printed for this root command.
    @CommandLine.Spec
    private CommandLine.Model.CommandSpec spec;

    @Override
    public void run()
    {
        spec.commandLine().usage(System.out);
    }

    public static void main(String[] args)
    {
        // execute turns the chosen command's outcome, including parse errors, into an exit code
        // that becomes the process status.
        System.exit(new CommandLine(new Main()).execute(args));
    }
}
