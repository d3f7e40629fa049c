/*
 * Stand-in for the in-app billing client's IabResult (Google's IAB v3 helper): the outcome of a
 * billing operation. Response 0 is success; 1 is "user canceled", 7 "item already owned".
 */
package com.lanvavel.slidybook.tools.billing;

public class IabResult {

    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }
}
