package app.diagnostics;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class RegexUtils {

    /**
     * Fetch all groups of specified regex pattern from original string
     * @param regexPattern Regex pattern (group separators)
     * @param originalString Original string
     * @param fail If there are any non-matching parts, return null as result
     * @return String array with separated elements
     */
    public static String[] matchGroups(String regexPattern, String originalString, boolean fail) {
        try {
            // prepare

            // regex objects
            Pattern pattern = Pattern.compile(regexPattern);
            Matcher matcher = pattern.matcher(originalString);

            // component fetcher
            boolean fitBeginning = matcher.matches(); // whole string matched

            // if any fails
            if (fail && !fitBeginning) {
                return null;
            }

            // stop if neither the whole string nor any part matches
            if (!fitBeginning && !matcher.find()) { // match by part
                return null;
            }

            // result array
            ArrayList<String> output = new ArrayList<>();

            // do-while keeps the match already found; the next find() continues after it. With a
            // full match that is normally the only one.
            do {
                // find each group
                for (int i = 1; i <= matcher.groupCount(); i++) {
                    try {
                        // Unmatched optional groups add null entries.
                        output.add(matcher.group(i)); // save group part
                    }
                    catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
            while (matcher.find());

            // finished successfully
            return output.toArray(new String[output.size()]);
        }
        catch (PatternSyntaxException e) {
            return null;
        }
    }

}
