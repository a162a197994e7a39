package com.vmware.vcac.licensing.rest.stubs;

/**
 * Stand-in for the vRA SDK's licence model (stubs/, see README "Stand-in product servers"): one
 * installed licence as the licensing service lists it.
 */
public class License {
    private LicenseInfo licenseInfo;

    public LicenseInfo getLicenseInfo() {
        return licenseInfo;
    }
}
