package com.teltezo.wepointz.utilities;

import java.text.DecimalFormat;

/**
 * Number formatting for points and payout amounts.
 */
public class StringUtils {
    // Formats a whole number with a DecimalFormat pattern, e.g. 12500 with "#,###" gives "12,500".
    public static String formatStr(int value, String pattern) {
        return new DecimalFormat(pattern).format(value);
    }

    // Formats a payout amount with grouping and at most two decimals: 100.0 gives "100",
    // 2.5 gives "2.5".
    public static String convertAmountToString(double amount) {
        return new DecimalFormat("#,##0.##").format(amount);
    }
}
