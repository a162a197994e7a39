// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

public enum HostSystemPowerState {
    POWERED_ON,
    POWERED_OFF,
    STAND_BY,
    UNKNOWN
}
