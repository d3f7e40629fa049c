/*
 * Checked exception raised when a price string yields no non-zero amount.
 */
package com.lanvavel.slidybook.tools.helper.currency;

public class UnknownCurrencyException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnknownCurrencyException(String message) { super(message); }
}
