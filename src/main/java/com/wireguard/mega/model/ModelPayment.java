/*
 * A read-only payment record: the constructor fills date, name, days, price and currency, and
 * getters expose each stored field.
 */
package com.wireguard.mega.model;

/**
 * One payment of the history that querypayments returns.
 */
public class ModelPayment {
    private long id;
    /**
     * Epoch milliseconds.
     */
    private long date;
    private String name;
    private int days;
    /**
     * The amount is in the unit named by currency. It is held as a double, so some decimal amounts
     * are not exact.
     */
    private double price;
    private String currency;
    /**
     * Not sent by the server, so it stays null.
     */
    private String method;

    public ModelPayment(long date, String name, int days, double price, String currency) {
        this.date = date;
        this.name = name;
        this.days = days;
        this.price = price;
        this.currency = currency;
    }

    public long getId() {
        return id;
    }

    public long getDate() {
        return date;
    }

    public String getName() {
        return name;
    }

    public int getDays() {
        return days;
    }

    public double getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getMethod() {
        return method;
    }
}
