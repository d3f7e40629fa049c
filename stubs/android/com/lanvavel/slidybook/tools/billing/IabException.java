/*
 * Stand-in for the in-app billing client's IabException (Google's IAB v3 helper): a failed
 * billing operation.
 */
package com.lanvavel.slidybook.tools.billing;

public class IabException extends Exception {

    public IabException(IabResult result, Exception cause) {
        super(result.getMessage(), cause);
    }
}
