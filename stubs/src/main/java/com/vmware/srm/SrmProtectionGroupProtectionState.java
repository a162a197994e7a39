// Stand-in (stubs/) for the SRM SDK data type of this name: only the members the collectors call.
package com.vmware.srm;

public enum SrmProtectionGroupProtectionState {
    READY,
    FAILED_OVER,
    PARTIALLY_RECOVERED,
    RECOVERING,
    RECOVERED,
    TESTING,
    SHADOWING
}
