/*
 * Computes bounds for three side-by-side panel columns with fixed gaps, plus a shared top and
 * bottom that depend on the period navigator.
 */
package de.selrenia.opjobtracker;

final class TradePanelsLayout {
    record Columns(int leftStart, int leftEnd, int midStart, int midEnd, int rightStart, int rightEnd, int top, int bottom) {
    }

    private TradePanelsLayout() {
    }

    static Columns compute(int width, int height, boolean hasPeriodNavigator) {
        int left = 18;
        int right = width - 18;
        int gap = 8;
        // Clamped at zero so very narrow widths give empty panels instead of negative ones.
        int available = Math.max(0, right - left - gap * 2);
        // Left panel gets 34%, middle 32%, right the remainder of the available width.
        int leftW = available * 34 / 100;
        int middleW = available * 32 / 100;
        // The right panel takes the remainder, absorbing integer rounding; width 418 gives
        // available 366, split 124, 117, 125.
        int rightW = available - leftW - middleW;
        int leftStart = left;
        int leftEnd = leftStart + leftW;
        int midStart = leftEnd + gap;
        int midEnd = midStart + middleW;
        int rightStart = midEnd + gap;
        int rightEnd = rightStart + rightW;
        // Panels start 22 units lower when the navigator is shown.
        int panelTop = (hasPeriodNavigator ? 128 : 106) + 155;
        int panelBottom = height - 28;
        return new Columns(leftStart, leftEnd, midStart, midEnd, rightStart, rightEnd, panelTop, panelBottom);
    }
}
