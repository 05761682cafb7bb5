/*
 * Holds one list definition's identifier, template, type and per-level formatting, all set once in
 * the constructor and never changed. The levels array is stored and returned as the same object,
 * so every caller of getLevels shares the one array the constructor received.
 */
package com.tf.write.model;

/** A list definition: w:listDef with its levels. */
public class ListDefinition {
    private final String listId;
    private final String template;
    private final String listType;
    private final ListLevel[] levels;

    public ListDefinition(String listId, String template, String listType, ListLevel[] levels) {
        this.listId = listId;
        this.template = template;
        this.listType = listType;
        this.levels = levels;
    }

    public String getListId() {
        return listId;
    }

    public String getTemplate() {
        return template;
    }

    public String getListType() {
        return listType;
    }

    public ListLevel[] getLevels() {
        return levels;
    }
}
