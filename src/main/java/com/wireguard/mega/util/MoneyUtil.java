/*
 * Maps a currency symbol string to a lowercase currency code and returns "unknown" for anything
 * not listed.
 */
package com.wireguard.mega.util;

public class MoneyUtil {
    public static String symbol2Abbrev(String symbol){
        // Matching is exact on the whole string, so a symbol with surrounding spaces falls through
        // to "unknown". A null symbol throws NullPointerException, because a switch on a String
        // calls hashCode.
        switch (symbol){
            case "$":
                return "usd";
            case "zł":
                return "pln";
            case "HK$":
                return "hkd";
            // "R$" and "R" are separate cases: only the exact two-character string gives brl, and
            // "R" alone gives zar.
            case "R$":
                return "brl";
            case "€":
                // This case returns "euro" rather than a three-letter code like the others.
                return "euro";
            case "£":
                return "gbp";
            case "¥":
                return "cny";
            case "₹":
                return "inr";
            case "₩":
                return "krw";
            case "R":
                return "zar";
            case "د.إ":
                return "aed";
            case "ر.س":
                return "sar";
            case "₽":
                return "rub";
            case "₺":
                return "try";
            case "₱":
                return "php";
            case "฿":
                return "thb";
            case "₫":
                return "vnd";
            case "NT$":
                return "twd";
            case "₦":
                return "ngn";
            case "£.e":
                return "egp";
            case "₴":
                return "uah";
            case "₸":
                return "kzt";
            case "₼":
                return "azn";
            case "\u20a3":
                return "chf";
            case "₪":
                return "ils";
            case "₲":
                return "pyg";
            case "S/.":
                return "pen";
            case "﷼":
                return "irr";
            case "\uffe5":
                return "jpy";
        }
        return "unknown";
    }
}
