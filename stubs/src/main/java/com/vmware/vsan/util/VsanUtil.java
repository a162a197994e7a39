// Stand-in (stubs/) for the vSAN SDK's utilities: the reference the vSAN health service takes for a
// vSphere object.
package com.vmware.vsan.util;

import com.vmware.vim25.ManagedObjectReference;
import standin.wire.Wire;

public class VsanUtil {
    public static ManagedObjectReference convertToHealthMoRef(ManagedObjectReference ref) {
        return Wire.ref(ref.getType(), ref.getValue());
    }
}
