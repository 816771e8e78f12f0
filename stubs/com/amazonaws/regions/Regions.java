// Stand-in for the AWS SDK for Android: region names.
package com.amazonaws.regions;

public enum Regions {
    /**
     * Only this region exists here; the SDK enum lists every region.
     */
    EU_CENTRAL_1("eu-central-1");

    private final String name;

    Regions(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
