// Stand-in (stubs/) for the storage-policy SDK data type of this name: only the members the collectors call.
package com.vmware.pbm;

import java.io.Serializable;

public class PbmServerObjectRef implements Serializable {
    private String objectType;
    private String key;

    public String getObjectType() { return objectType; }
    public void setObjectType(String objectType) { this.objectType = objectType; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
}
