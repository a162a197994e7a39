package com.vmware.ops.api.model.versions;

/**
 * Stand-in for the vROps client SDK's server version (stubs/, see README "Stand-in product
 * servers").
 */
public class VersionInfo {
    private String releaseName;

    public String getReleaseName() {
        return releaseName;
    }
}
