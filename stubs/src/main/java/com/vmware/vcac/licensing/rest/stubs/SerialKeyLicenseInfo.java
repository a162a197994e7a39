package com.vmware.vcac.licensing.rest.stubs;

import java.util.List;

/**
 * Stand-in for the vRA SDK's serial-key licence (stubs/, see README "Stand-in product servers").
 */
public class SerialKeyLicenseInfo extends LicenseInfo {
    private List<String> serialKeys;

    public List<String> getSerialKeys() {
        return serialKeys;
    }
}
