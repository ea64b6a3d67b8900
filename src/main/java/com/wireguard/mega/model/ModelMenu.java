/*
 * Stores five values of a menu row at construction; only value and id can be read from outside.
 */
package com.wireguard.mega.model;

/**
 * One row of the menu list.
 */
public class ModelMenu {
    private String symbol;
    private String value;
    private int count;
    private boolean hasNew;
    private int id;

    public ModelMenu(String symbol, String value, int count, boolean hasNew, int id) {
        this.symbol = symbol;
        this.value = value;
        this.count = count;
        this.hasNew = hasNew;
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public int getId() {
        return id;
    }
}
