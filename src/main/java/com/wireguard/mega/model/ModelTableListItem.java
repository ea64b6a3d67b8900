/*
 * A row for a sectioned list whose type is ITEM or SECTION; id, type and obj are fixed at
 * construction, while positions and inputValue stay mutable.
 */
package com.wireguard.mega.model;

public class ModelTableListItem {

    public int listPosition;
    public int sectionPosition;

    public static final String ID_NULL = "-1";
    public static final int ITEM = 0;
    public static final int SECTION = 1;

    public String inputValue;
    public final String id;
    public final int type;
    final public Object obj;

    public ModelTableListItem(String id, int type, Object obj) {
        this.id = id;
        this.type = type;
        this.obj = obj;

        this.inputValue = "";
    }

    @Override
    public String toString() {
        // Delegates to obj, so a row built with a null obj throws NullPointerException here.
        return obj.toString();
    }


    public String getInputValue() {
        return inputValue;
    }

    public void setInputValue(String inputValue) {
        this.inputValue = inputValue;
    }
}
