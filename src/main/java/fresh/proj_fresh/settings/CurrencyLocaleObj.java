/*
 * Pairs a currency with the locale used to format prices, and builds a spinner label from its
 * symbol, its code and the value 100000 formatted through Product for that locale.
 */
package fresh.proj_fresh.settings;

import fresh.proj_fresh.products.Product;

import java.util.Currency;
import java.util.Locale;

public class CurrencyLocaleObj {
    Currency currency;
    Locale locale;

    CurrencyLocaleObj(Currency givenCurrency, Locale givenLocale){
        currency = givenCurrency;
        locale = givenLocale;
    }

    public String exampleText(){
        return currency.getSymbol() + " " + currency.getCurrencyCode() + " " + Product.getDisplayablePriceForGivenValueWithLocale(100000L,locale);
    }
}
