/*
 * Reads a job payout from action bar text. It strips § formatting codes, requires the XP, Level, $
 * and % markers and a recognised job, then takes the first four German-formatted numbers found. If
 * any step fails, or a value is negative, the result is null instead of a partial payout.
 */
package de.selrenia.opjobtracker;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class OpsuchtParser
{
    /**
     * Matches German number formatting, with dots grouping thousands and an optional decimal
     * comma, such as 1.234,5.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d{1,3}(?:\\.\\d{3})*(?:,\\d+)?");
    private static final Pattern FORMATTING = Pattern.compile("§[0-9a-fk-or]", Pattern.CASE_INSENSITIVE);

    private OpsuchtParser()
    {
    }

    /**
     * Returns null unless the text contains XP, Level, $ and % and names a known job. It must also
     * hold at least four numbers, which are read as XP, money, level and progress, in that order.
     */
    public static JobPayout parse(String actionBar, long timestamp)
    {
        if (actionBar == null || actionBar.isBlank())
        {
            return null;
        }

        // Removes color and style codes so that the markers and digits can be found in plain text.
        String text = FORMATTING.matcher(actionBar).replaceAll("");

        if (!text.contains("XP") || !text.contains("Level") || !text.contains("$") || !text.contains("%"))
        {
            return null;
        }

        Job job = Job.fromActionbar(text);

        if (job == null)
        {
            return null;
        }

        Matcher matcher = NUMBER_PATTERN.matcher(text);

        List<String> values = new ArrayList<>(4);

        // Stops after four numbers; any later numbers in the text are ignored.
        while (matcher.find() && values.size() < 4)
        {
            values.add(matcher.group());
        }

        if (values.size() < 4)
        {
            return null;
        }

        try
        {
            double xp = parseGermanNumber(values.get(0));
            double money = parseGermanNumber(values.get(1));
            // The level is rounded to the nearest whole number, so 12,6 becomes 13.
            int level = (int) Math.round(parseGermanNumber(values.get(2)));
            double progress = parseGermanNumber(values.get(3));

            if (xp < 0D || money < 0D || level < 0 || progress < 0D)
            {
                return null;
            }

            return new JobPayout(timestamp, job, money, xp, level, progress);
        }
        catch (NumberFormatException ignored)
        {
            return null;
        }
    }

    /**
     * Removes every dot and turns the comma into a decimal point: "1.234,5" becomes "1234.5",
     * which is 1234.5. Malformed input throws NumberFormatException, and parse turns that into
     * null.
     */
    static double parseGermanNumber(String rawValue)
    {
        String unified = rawValue.replace(".", "").replace(',', '.');
        return Double.parseDouble(unified);
    }
}
