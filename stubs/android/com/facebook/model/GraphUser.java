/*
 * Stand-in for the Facebook Android SDK 3.x GraphUser: the two reads the app makes.
 */
package com.facebook.model;

public interface GraphUser {

    String getId();

    Object getProperty(String propertyName);
}
