/*
 * Extracts a FisherSale from a chat message reporting sold catches, earned shards and money. parse
 * strips formatting codes and line breaks and searches for the sale phrase anywhere in the text.
 * It then converts the numbers and rejects results with no catches or negative amounts.
 */
package de.selrenia.opjobtracker;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FisherSaleParser {

    private static final Pattern FORMATTING = Pattern.compile("\u00a7[0-9a-fk-or]", Pattern.CASE_INSENSITIVE);
    /**
     * Counts and shards allow dots as thousands separators; money may also have a comma decimal
     * part, e.g. '1.234,50'.
     */
    private static final Pattern SALE = Pattern.compile(
            "Du\\s+hast\\s+([0-9.]+)\\s+(?:Fang|Fänge)\\s+verkauft\\s+und\\s+([0-9.]+)\\s+OPShards\\s*,\\s*" +
                    "([0-9.]+(?:,[0-9]+)?)\\s*\\$\\s+erhalten",
            Pattern.UNICODE_CASE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    private FisherSaleParser() {
    }

    public static FisherSale parse(String content, long timestamp) {
        if (content == null || content.isBlank()) {
            return null;
        }

        String normalized = FORMATTING.matcher(content).replaceAll("");
        normalized = normalized.replace('\n', ' ').replace('\r', ' ');

        Matcher matcher = SALE.matcher(normalized);
        // find rather than matches, so text before or after the phrase is allowed.
        if (!matcher.find()) {
            return null;
        }

        try {
            long catches = parseGroupedLong(matcher.group(1));
            long shards = parseGroupedLong(matcher.group(2));
            double money = OpsuchtParser.parseGermanNumber(matcher.group(3));
            // catches must be positive, while zero shards or zero money are accepted.
            if (catches <= 0 || shards < 0 || money < 0) {
                return null;
            }
            return new FisherSale(timestamp, catches, shards, money);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static long parseGroupedLong(String value) {
        // Counts use German thousands separators, e.g. "7.023 Fänge".
        return Long.parseLong(value.replace(".", ""));
    }
}
