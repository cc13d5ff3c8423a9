/*
 * Stand-in for com.blackcat.currencyedittext.CurrencyTextFormatter from the blackcat
 * currencyedittext library, which no registry serves. Formats a value given in the currency's
 * lowest unit (its digits are read, anything else is dropped) with java.text.NumberFormat.
 */
package com.blackcat.currencyedittext;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public final class CurrencyTextFormatter {

    public static String formatText(String val, Currency currency, Locale locale) {
        String digits = val.replaceAll("[^\\p{Nd}]", "");
        long raw = digits.isEmpty() ? 0 : Long.parseLong(digits);
        NumberFormat format = NumberFormat.getCurrencyInstance(locale);
        format.setCurrency(currency);
        int fractionDigits = Math.max(currency.getDefaultFractionDigits(), 0);
        format.setMinimumFractionDigits(fractionDigits);
        format.setMaximumFractionDigits(fractionDigits);
        return format.format(BigDecimal.valueOf(raw, fractionDigits));
    }
}
