/*
 * Static helpers that reshape news-post text into bullet lines that start with "- " and headings
 * wrapped in asterisks for bold. Each method takes a string and returns a new string, so they can
 * be chained, and they share no state apart from the compiled link pattern. Some helpers treat a
 * first line that names a channel (it starts with @, contains t.me or ends with a colon) as noise
 * and drop it. formatHeaderWithBullets and formatTelegramText split lines at colons to choose bold
 * headers or section titles, turn the remaining lines into bullets, and either strip whole
 * hashtags or keep the hashtag words.
 */
package com.io.iousd.news.pito;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PitoTextUtils {
    private static final Pattern LINK_PATTERN = Pattern.compile("(?i)\\b(?:https?://|www\\.)\\S+[\\w/]*(?:/)?");



    private static String[] dropChannelLine(String[] lines) {
        if (lines.length > 0) {
            String first = lines[0].trim();
            if (first.startsWith("@") || first.contains("t.me") || first.endsWith(":")) {
                return Arrays.copyOfRange(lines, 1, lines.length);
            }
        }
        return lines;
    }


    public static String addBullets(String inputText) {
        StringBuilder sb = new StringBuilder();
        String[] lines = inputText.split("\\r?\\n", -1);
        lines = dropChannelLine(lines);

        for (String line : lines) {
            if (line.trim().isEmpty()) {
                sb.append("\n");
            } else {
                sb.append("- ").append(line).append("\n");
            }
        }
        return sb.toString().trim();
    }

    /**
     * Wraps the text up to and including the first colon in asterisks, e.g. "Gaza: strikes"
     * becomes "*Gaza:* strikes". Because dropChannelLine runs first, a first line ending in a
     * colon is removed rather than bolded.
     */
    public static String boldTitles(String input) {
        StringBuilder sb = new StringBuilder();
        String[] lines = input.split("\\r?\\n", -1);
        lines = dropChannelLine(lines);

        for (String line : lines) {
            if (line.contains(":")) {
                int idx = line.indexOf(":") + 1;
                String title = line.substring(0, idx).trim();
                String rest = line.substring(idx);
                sb.append("*").append(title).append("*").append(rest);
            } else {
                sb.append(line);
            }
            sb.append("\n");
        }
        return sb.toString().trim();
    }

    public static String removeHashtags(String input) {
        // Removes each #tag (letters of any script, digits or underscore) together with the spaces
        // and tabs around it, but not newlines. Trace for "news #a #b\nx": this gives "news  \nx",
        // collapsing spaces gives "news \nx", and trimming each line gives "news\nx".
        String t = input.replaceAll(
                "[ \\t\\r\\f]*#[\\p{L}0-9_]+[ \\t\\r\\f]*", " ");
        t = t.replaceAll("[ ]{2,}", " ");
        // Runs of two or more newlines, including whitespace-only lines between them, shrink to
        // one blank line.
        t = t.replaceAll("(?m)(\\n\\s*){2,}", "\n\n");

        StringBuilder sb = new StringBuilder();
        for (String line : t.split("\\n")) {
            sb.append(line.trim()).append("\n");
        }
        return sb.toString().trim();
    }

    /**
     * Removes every # and turns every underscore into a space anywhere in the text, so
     * "#Breaking_News" becomes "Breaking News".
     */
    public static String unwrapHashtags(String input) {
        return input.replace("#", "").replace("_", " ");
    }

    public static String removeLinks(String input) {
        StringBuilder sb = new StringBuilder();
        // Works line by line: removes links, collapses whitespace, strips trailing |, / or -
        // separators, and drops any line left empty, so blank lines disappear as well.
        for (String line : input.split("\\r?\\n", -1)) {
            String clean = LINK_PATTERN.matcher(line).replaceAll("");
            clean = clean.replaceAll("\\s{2,}", " ").trim();
            clean = clean.replaceAll("[|/\\-]+$", "").trim();
            if (!clean.isEmpty()) sb.append(clean).append("\n");
        }

        String out = sb.toString().trim();
        // \s+ also matches newlines, so a line that starts with punctuation (Latin or Arabic comma
        // and semicolon included) joins the line before it, e.g. "see\n." becomes "see.".
        out = out.replaceAll("\\s+([.,!?،؛:])", "$1");

        return out.trim();
    }




    /**
     * Keeps letters, digits and whitespace from any script. Only runs of spaces are collapsed, not
     * tabs or newlines, so "Hi!  there :)" becomes "Hi there".
     */
    public static String removeSymbols(String input) {
        String cleaned = input.replaceAll("[^\\p{L}\\p{N}\\s]", "");
        cleaned = cleaned.trim().replaceAll(" +", " ");
        return cleaned;
    }

    /**
     * Each keyword is replaced literally and case-sensitively, in list order, so later keywords
     * see the output of earlier replacements. A null replacement deletes the keywords.
     */
    public static String applyFilter(String input, PitoFilterItem item) {
        String replacement = item.replacement != null ? item.replacement : "";
        String result = input;
        for (String kw : item.keywords) {
            result = result.replace(kw, replacement);
        }
        return result.trim();
    }



    /**
     * Counts the lines whose trimmed text starts with "-"; null or blank input gives 0, and "- a\n
     * - b\nc" gives 2.
     */
    public static int countBullets(CharSequence message) {
        if (message == null) return 0;
        String text = message.toString();
        if (text.trim().isEmpty()) return 0;

        String[] lines = text.split("\\r?\\n");
        int count = 0;
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("-")) {
                count++;
            }
        }
        return count;
    }



    /**
     * Drops characters in U+064B–U+065F (Arabic combining marks) and lowercases both sides, so
     * matching ignores diacritics and case. The term is quoted, so it matches literally. Matches
     * don't overlap, so "aa" is found once in "aaa".
     */
    public static int countOccurrences(String message, String term) {
        if (message == null || message.isEmpty() || term.isEmpty()) return 0;

        String cleanMessage = message.replaceAll("[\\u064B-\\u065F]", "").toLowerCase(Locale.ROOT);
        String cleanTerm = term.replaceAll("[\\u064B-\\u065F]", "").toLowerCase(Locale.ROOT);

        Pattern pattern = Pattern.compile(Pattern.quote(cleanTerm), Pattern.UNICODE_CASE);
        Matcher matcher = pattern.matcher(cleanMessage);

        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    /**
     * Splits on \n only, and split drops trailing empty strings, so "Head:\nA\n" returns "A".
     * Input that is a single "Head:" line returns "".
     */
    public static String removeFirstLineIfEndsWithColon(String input) {
        if (input == null || input.isEmpty()) return input;

        String[] lines = input.split("\n");
        if (lines.length > 0 && lines[0].trim().endsWith(":")) {

            lines = Arrays.copyOfRange(lines, 1, lines.length);
            return String.join("\n", lines);
        }

        return input;
    }


    /**
     * Picks a header line, bolds its text up to its last colon, and turns the remaining content
     * into bullets. With keepHashtagWords, only # and _ are removed; without it, whole #tokens are
     * removed.
     */
    public static String formatHeaderWithBullets(String rawMessage, boolean keepHashtagWords) {
        if (rawMessage == null || rawMessage.trim().isEmpty()) return "";

        List<String> lines = Arrays.stream(rawMessage.split("\\r?\\n"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
        if (lines.isEmpty()) return "";

        // The header is the first non-empty trimmed line that starts with neither "-" nor "#".
        int selectedIndex = -1;
        String selectedLine = null;
        for (int i = 0; i < lines.size(); i++) {
            String l = lines.get(i);
            if (!l.startsWith("-") && !l.startsWith("#")) {
                selectedIndex = i;
                selectedLine = l;
                break;
            }
        }
        // When every line is a bullet or a hashtag line, there is no header: each line becomes a
        // bullet and the header section is left out.
        if (selectedLine == null) {
            StringBuilder allBullets = new StringBuilder();
            for (String l : lines) {
                String t = l;
                if (!t.startsWith("-")) t = "- " + t;
                // keepHashtagWords keeps hashtag words and drops only "#" and "_"; otherwise whole
                // "#..." tokens are removed.
                if (keepHashtagWords) t = t.replaceAll("[#_]", "");
                else t = t.replaceAll("#\\S+", "");
                allBullets.append(t).append("\n");
            }
            return allBullets.toString().trim();
        }

        int colonCountInSelected = selectedLine.length() - selectedLine.replace(":", "").length();

        // استخراج العنوان
        int cut = 0;
        // cut ends just after the last colon of the selected line, e.g. "Gaza: Rafah: strikes"
        // gives the header "*Gaza: Rafah:*" and the bullet "- strikes". With no colon, cut stays
        // 0, so the header is an empty "**" and the whole line becomes a bullet.
        int cnt = 0;
        for (int i = 0; i < selectedLine.length(); i++) {
            if (selectedLine.charAt(i) == ':') {
                cnt++;
                if (cnt == colonCountInSelected) { cut = i + 1; break; }
            }
        }
        String mainHeader = selectedLine.substring(0, cut).trim();
        String headerClean = keepHashtagWords ? mainHeader.replaceAll("[#_]", "") : mainHeader.replaceAll("#\\S+", "");

        StringBuilder sb = new StringBuilder();
        sb.append("*").append(headerClean).append("*\n\n");

        // الأسطر المتابعة بعد العنوان في نفس السطر
        if (cut < selectedLine.length()) {
            // Text after the last colon on the header line becomes the first bullet.
            String after = selectedLine.substring(cut).trim();
            if (!after.isEmpty()) {
                String afterClean = keepHashtagWords
                        ? after.replaceAll("[#_]", "")
                        : after.replaceAll("#\\S+", "");
                sb.append("- ").append(afterClean).append("\n");
            }
        }

        // السطور الأخرى
        for (int i = 0; i < lines.size(); i++) {
            if (i == selectedIndex) continue;

            String l = lines.get(i);

            // Lines that start with # are skipped whatever keepHashtagWords is.
            if (l.startsWith("#")) continue;
            if (l.isEmpty()) continue;

            // Existing bullets are kept as they are, without a second "- ".
            if (l.startsWith("-")) {
                String cleanL = keepHashtagWords
                        ? l.replaceAll("[#_]", "")
                        : l.replaceAll("#\\S+", "");
                sb.append(cleanL).append("\n");
            } else {
                // حذف العناوين الفرعية حسب نفس عدد النقطتين
                int colonCount = Math.min(l.length() - l.replace(":", "").length(), colonCountInSelected);
                // Removes the prefix up to the n-th colon, where n is the smaller of this line's
                // colon count and the header's. With a two-colon header, "Gaza: Rafah: more"
                // becomes "- more" and "A: b" becomes "- b". When n is 0, c never equals it, pos
                // stays -1, and the whole line is kept.
                int pos = -1;
                int c = 0;
                for (int j = 0; j < l.length(); j++) {
                    if (l.charAt(j) == ':') {
                        c++;
                        if (c == colonCount) { pos = j + 1; break; }
                    }
                }
                String subTitle = (pos == -1) ? l.trim() : l.substring(pos).trim();
                subTitle = keepHashtagWords ? subTitle.replaceAll("[#_]", "") : subTitle.replaceAll("#\\S+", "");
                if (!subTitle.isEmpty()) sb.append("- ").append(subTitle).append("\n");
            }
        }

        return sb.toString().trim();
    }




    /**
     * Always drops the first line, so single-line input returns "". The remaining lines are
     * grouped into an ordered map from section to subsection to bullets, and printed as bold
     * section headings, indented bold subheadings and "- " bullets.
     */
    public static String formatTelegramText(String input, boolean keepHashtagWords) {
        if (input == null || input.trim().isEmpty()) return "";

        input = input.replace("\r\n", "\n").trim();

        int firstLineEnd = input.indexOf("\n");
        if (firstLineEnd == -1) return "";
        String body = input.substring(firstLineEnd + 1).trim();

        // Removes blank lines before splitting; the loop below also drops lines that are empty
        // after trimming.
        String[] rawLines = body.replaceAll("(?m)^[ \t]*\r?\n", "").split("\n");

        List<String> lines = new ArrayList<>();
        for (String l : rawLines) {
            l = l.trim();
            if (!l.isEmpty()) lines.add(l);
        }

        // LinkedHashMap keeps sections and subsections in the order they first appear.
        LinkedHashMap<String, LinkedHashMap<String, List<String>>> sections = new LinkedHashMap<>();

        // Lines that come before any section title go under this default section, and it is also
        // used when a title is empty.
        String currentSection = "اخر الاخبار";
        String currentSub = null;
        boolean hadExplicitSection = false;

        for (String line : lines) {
            // Collapses a doubled "- -" prefix into one "- ".
            String l = line.replaceAll("^-\\s*-\\s*", "- ");
            int colonCount = (int) l.chars().filter(ch -> ch == ':').count();

            String text;

            if (!l.startsWith("-")) {
                if (colonCount >= 2) {
                    // "A: B: text" sets section A and subsection B. The split limit of 3 keeps any
                    // further colons inside the text.
                    String[] parts = l.split(":", 3);
                    currentSection = parts[0].replaceAll("[#_]", "").trim();
                    currentSub = parts[1].replaceAll("[#_]", "").trim();
                    text = parts[2].trim();
                    hadExplicitSection = true;
                } else if (colonCount == 1) {
                    // A single colon changes the section and clears the subsection, so the text
                    // goes in the section's untitled group.
                    String[] parts = l.split(":", 2);
                    currentSection = parts[0].replaceAll("[#_]", "").trim();
                    text = parts[1].trim();
                    hadExplicitSection = true;
                    currentSub = null;
                } else {
                    // A plain line with no colon, like a bullet, goes under the current section
                    // and subsection.
                    text = l.trim();
                }
            } else {
                text = l.trim();
            }

            if (currentSection == null || currentSection.isEmpty()) {
                currentSection = "اخر الاخبار";
            }

            // Hashtag removal happens after section parsing, so a text such as "#tag" can become
            // empty and is then not added.
            if (!text.isEmpty()) {
                text = keepHashtagWords ? text.replaceAll("[#_]", "") : text.replaceAll("#\\S+", "");
                text = text.trim();
            }

            // The section and subsection entries are created even when the text is empty, so a
            // title-only line still prints its headings.
            sections.putIfAbsent(currentSection, new LinkedHashMap<>());
            sections.get(currentSection).putIfAbsent(currentSub != null ? currentSub : "", new ArrayList<>());
            if (!text.isEmpty()) {
                if (!text.startsWith("-")) text = "- " + text;
                sections.get(currentSection).get(currentSub != null ? currentSub : "").add(text);
            }
        }

        if (!hadExplicitSection && !sections.containsKey("اخر الاخبار")) {
            sections.put("اخر الاخبار", new LinkedHashMap<>());
            List<String> all = new ArrayList<>();
            for (String line : lines) {
                String text = keepHashtagWords ? line.replaceAll("[#_]", "") : line.replaceAll("#\\S+", "");
                if (!text.isEmpty()) all.add("- " + text.trim());
            }
            sections.get("اخر الاخبار").put("", all);
        }

        StringBuilder out = new StringBuilder();
        // For "Ch\nGaza: Rafah: strikes\n- more" the output is "*Gaza:*\n\n  *Rafah:*\n-
        // strikes\n- more". Each subsection group is followed by a blank line, and an empty
        // subsection key prints no subheading.
        for (Map.Entry<String, LinkedHashMap<String, List<String>>> secEntry : sections.entrySet()) {
            out.append("*").append(secEntry.getKey()).append(":*\n\n");
            LinkedHashMap<String, List<String>> subMap = secEntry.getValue();
            for (Map.Entry<String, List<String>> subEntry : subMap.entrySet()) {
                String subTitle = subEntry.getKey();
                if (!subTitle.isEmpty()) out.append("  *").append(subTitle).append(":*\n");
                for (String l : subEntry.getValue()) {
                    out.append(l).append("\n");
                }
                out.append("\n");
            }
        }

        return out.toString().trim();
    }
}
