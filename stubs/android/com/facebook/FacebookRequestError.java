/*
 * Stand-in for the Facebook Android SDK 3.x FacebookRequestError: the error of a stand-in Response.
 */
package com.facebook;

public final class FacebookRequestError {

    FacebookRequestError() {
    }
}
