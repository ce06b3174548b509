/*
 * Only the first [lang:...] token is replaced; e.g. "/[lang:en|ru]/cal" with "de" gives "/en/cal",
 * and with "ru" gives "/ru/cal".
 */
package web;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Puts a language into a web address: the token "[lang:en|ru|...]" becomes the given language when
 * it is listed, else the first listed one.
 */
public final class UrlLocalizer {
    private static final Pattern TOKEN = Pattern.compile("\\[lang:([^\\]]*)\\]");

    private UrlLocalizer() {
    }

    public static String localize(String template, String lang) {
        Matcher matcher = TOKEN.matcher(template);
        if (!matcher.find()) {
            return template;
        }
        List<String> listed = Arrays.asList(matcher.group(1).split("\\|"));
        // Matching is exact and case-sensitive, so "EN" falls back to the first listed option.
        String chosen = listed.contains(lang) ? lang : listed.get(0);
        // The text before and after the token is kept as is; only the span from matcher.start() to
        // matcher.end() is swapped for the chosen language.
        return template.substring(0, matcher.start()) + chosen + template.substring(matcher.end());
    }
}
