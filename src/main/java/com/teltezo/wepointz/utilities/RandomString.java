package com.teltezo.wepointz.utilities;

import java.util.Random;

/**
 * Random strings of a fixed length drawn from an alphabet. The default alphabet is upper-case
 * letters and digits, because entered invitation codes are upper-cased before they are looked up.
 */
public class RandomString {
    private static final String UPPER_ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final Random random;
    private final char[] symbols;
    private final char[] buf;

    public RandomString(int length, Random random, String symbols) {
        this.random = random;
        this.symbols = symbols.toCharArray();
        this.buf = new char[length];
    }

    public RandomString(int length, Random random) {
        this(length, random, UPPER_ALPHANUMERIC);
    }

    public String nextString() {
        for (int idx = 0; idx < buf.length; ++idx)
            buf[idx] = symbols[random.nextInt(symbols.length)];
        return new String(buf);
    }
}
