// Stand-in (stubs/) for the storage-policy SDK data type of this name: only the members the collectors call.
package com.vmware.pbm;

import java.io.Serializable;

public class PbmCapabilityConstraints implements Serializable {
}
