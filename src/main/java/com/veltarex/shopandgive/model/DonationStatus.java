/*
 * Donation states whose toString text equals each constant's name, so valueOf round-trips it.
 */
package com.veltarex.shopandgive.model;

public enum DonationStatus {

    CONFIRMED("CONFIRMED"),
    PENDING("PENDING"),
    DECLINED("DECLINED");

    private String name;

    private DonationStatus(String name) {
    this.name = name;    
    }
    
    @Override
    public String toString() {
        return name;
    }
}
