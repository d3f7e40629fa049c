/*
 * Parses a displayed price string into a float amount and marks it as EUR when the string is
 * exactly what the French currency format prints for that amount; the constructor does the parsing
 * and throws UnknownCurrencyException when no non-zero amount can be read.
 */
package com.lanvavel.slidybook.tools.helper.currency;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class CurrencyHelper {
    private String price;
    private String isoCode = "";
    private float amount = 0.00f;

    private CurrencyHelper() { }
    public CurrencyHelper(String str) throws UnknownCurrencyException {
        this.price = str;
        extractInformationsFromPrice();
    }
    private void extractInformationsFromPrice() throws UnknownCurrencyException {
        // Everything but digits, commas and dots is dropped and commas become dots, so "12,50 €"
        // yields 12.5, while "1.234,56" becomes "1.234.56" and fails to parse.
        String currencyStr = price.replaceAll("[^0-9\\,\\.]", "").replaceAll("[\\,]", "."); // Extract number with , or . inside
        try {
            this.amount = Float.valueOf(currencyStr);
        } catch(NumberFormatException e) {
            e.printStackTrace();
            throw new UnknownCurrencyException("Impossible d'extraire le montant, problème lors du formattage de ce dernier.");
        }
        // A parsed zero is refused too, so "0,00 €" throws.
        if(amount == 0.00f)
            throw new UnknownCurrencyException("Impossible d'extraire le montant, le montant est il nul ?");
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.FRANCE);
        String testedPrice = format.format(this.amount);
        // Only a match with the French currency format sets EUR, a normal space counting as its
        // non-breaking one; otherwise isoCode stays empty.
        if(testedPrice.replace('\u00a0', ' ').equals(price.replace('\u00a0', ' '))) {
            this.isoCode = "EUR";
        }
    }
    public static String getPrice(float f) {
        // Always two decimals, rounded half-even, with the default locale's decimal separator:
        // 3.456f becomes 3.46.
        DecimalFormat df = new DecimalFormat("0.00");
        return df.format(f);
    }
    public String getPrice() {
        return this.price;
    }
    public void setPrice(String str) {
        this.price = str;
    }
    public String getIsoCode() {
        return this.isoCode;
    }
    public void setIsoCode(String code) {
        this.isoCode = code;
    }
    public float getAmount() {
        return this.amount;
    }
    public void setAmount(float amount) {
        this.amount = amount;
    }
}
