package com.vmware.ops.api.model.licensing;

import java.util.List;

/**
 * Stand-in for the vROps client SDK's installed licence keys (stubs/, see README "Stand-in
 * product servers").
 */
public class LicenseKeys {
    private List<SolutionLicense> solutionLicenses;

    public List<SolutionLicense> getSolutionLicenses() {
        return solutionLicenses;
    }

    public static class SolutionLicense {
        private String licenseKey;

        public String getLicenseKey() {
            return licenseKey;
        }
    }
}
