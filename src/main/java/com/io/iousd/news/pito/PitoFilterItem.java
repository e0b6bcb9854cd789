/*
 * Holds one named filter: keywords to look for in text, and the replacement text to put in place
 * of each.
 */
package com.io.iousd.news.pito;

import java.util.List;

public class PitoFilterItem {
    String name;
    List<String> keywords;
    String replacement;

    public PitoFilterItem(String name, List<String> keywords, String replacement) {
        this.name = name;
        this.keywords = keywords;
        this.replacement = replacement;
    }
}
