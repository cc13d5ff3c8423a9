/*
 * Stand-in for com.blackcat.currencyedittext.CurrencyEditText from the blackcat
 * currencyedittext library, which no registry serves. An EditText whose digits are the value in
 * the currency's lowest unit (e.g. pence); each edit reformats the text for the set locale's
 * currency with CurrencyTextFormatter. An empty field stays empty and has the raw value 0.
 */
package com.blackcat.currencyedittext;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.Currency;
import java.util.Locale;

public class CurrencyEditText extends EditText {

    private Locale locale = Locale.US;
    private Currency currency = Currency.getInstance(Locale.US);
    private long rawValue = 0;
    private boolean formatting = false;

    public CurrencyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            setLocale(Locale.getDefault());
        } catch (IllegalArgumentException e) {
            // the default locale names no country, so the US dollar set above stays
        }
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (formatting) {
                    return;
                }
                String digits = s.toString().replaceAll("[^\\p{Nd}]", "");
                rawValue = digits.isEmpty() ? 0 : Long.parseLong(digits);
                if (digits.isEmpty()) {
                    return;
                }
                formatting = true;
                String formatted = formatCurrency(rawValue);
                s.replace(0, s.length(), formatted);
                setSelection(s.length());
                formatting = false;
            }
        });
    }

    /**
     * Throws IllegalArgumentException when the locale names no country with a currency.
     */
    public void setLocale(Locale locale) {
        this.currency = Currency.getInstance(locale);
        this.locale = locale;
        if (getText().length() > 0) {
            setText(formatCurrency(rawValue));
        }
    }

    public long getRawValue() {
        return rawValue;
    }

    public String formatCurrency(long rawVal) {
        return CurrencyTextFormatter.formatText(String.valueOf(rawVal), currency, locale);
    }
}
