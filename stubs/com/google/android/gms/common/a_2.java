package com.google.android.gms.common;

/**
 * Stand-in for a Google services connection result (plain stand-in): j() its text.
 */
public class a_2 {
    private final String text;

    public a_2(String text) {
        this.text = text;
    }

    public String j() {
        return text;
    }
}
