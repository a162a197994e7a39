// Stand-in (stubs/) for the SRM SDK data type of this name: only the members the collectors call.
package com.vmware.srm;

import com.vmware.vim25.ManagedObjectReference;
import java.io.Serializable;

public class SrmServiceInstanceContent implements Serializable {
    private ManagedObjectReference protection;

    public ManagedObjectReference getProtection() { return protection; }
    public void setProtection(ManagedObjectReference protection) { this.protection = protection; }
}
