/*
 * Stand-in for the MobileAppTracker (MAT) SDK's MATEventItem: the item of a measured action.
 */
package com.mobileapptracker;

public class MATEventItem {

    private final String item;
    private final int quantity;
    private final double unitPrice;
    private final double revenue;

    public MATEventItem(String item, int quantity, double unitPrice, double revenue) {
        this.item = item;
        this.quantity = quantity;
        this.unitPrice = unitPrice;
        this.revenue = revenue;
    }

    @Override
    public String toString() {
        return "{item: " + item + ", quantity: " + quantity + ", unitPrice: " + unitPrice + ", revenue: " + revenue + "}";
    }
}
