/*
 * Holds one immutable pair of a title and its description text, set once in the constructor and
 * read back through two getters.
 */
package de.dalnolio.smaccloud.model;

/**
 * One titled paragraph of the terms list.
 */
public class TitleDescription {

    private final String title;
    private final String desc;

    public TitleDescription(String title, String desc) {
        this.title = title;
        this.desc = desc;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }
}
