package com.nortetix.format;

import org.jetbrains.annotations.Nullable;

import javax.swing.BoundedRangeModel;
import java.io.PrintStream;
import java.text.Format;

/**
 * Draws a text progress bar on the console, redrawn in place each time the model changes, such as
 * {@code [#########           ]  45% 4.5 MB of 10 MB}.
 */
public class AsciiProgressBar {
    private static final int WIDTH = 40;

    private final BoundedRangeModel model;
    private final PrintStream out;
    @Nullable
    private Format numFormat;
    private int lastPercent = -1;

    public AsciiProgressBar(final BoundedRangeModel model) {
        this(model, System.out);
    }

    public AsciiProgressBar(final BoundedRangeModel model, final PrintStream out) {
        this.model = model;
        this.out = out;
        model.addChangeListener(e -> redraw());
    }

    /** The format for the value and maximum shown after the bar; null shows the plain numbers. */
    public void setNumFormat(@Nullable final Format numFormat) {
        this.numFormat = numFormat;
    }

    /** The text shown after the percentage; subclasses may add to it. */
    protected String additionalInfo() {
        return format(model.getValue() - model.getMinimum()) + " of " + format(model.getMaximum() - model.getMinimum());
    }

    private String format(final long n) {
        return numFormat == null ? String.valueOf(n) : numFormat.format(n);
    }

    private void redraw() {
        final long range = (long) model.getMaximum() - model.getMinimum();
        final int percent = range <= 0 ? 100 : (int) Math.min(100, ((long) model.getValue() - model.getMinimum()) * 100 / range);
        if (percent == lastPercent) {
            return;
        }
        lastPercent = percent;
        final int filled = percent * WIDTH / 100;
        out.print("\r[" + "#".repeat(filled) + " ".repeat(WIDTH - filled) + "] " + String.format("%3d%%", percent) + " " + additionalInfo());
        if (percent == 100) {
            out.println();
        }
        out.flush();
    }
}
