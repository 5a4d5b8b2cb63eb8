/*
 * Holds one venue's name, address and icon URL, fixed at construction; being Serializable, a list
 * of them can travel between activities as one Intent extra.
 */
package com.dalbemex.viss.pictin;

import java.io.Serializable;

/**
 * A nearby place read from the venue search: its name, address and category icon URL.
 */
public class Venue implements Serializable {

    private String name;
    private String address;
    private String iconUrl;

    public Venue(String name, String address, String iconUrl) {
        this.name = name;
        this.address = address;
        this.iconUrl = iconUrl;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
