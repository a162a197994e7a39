// Stand-in (stubs/) for the storage-policy SDK data type of this name: only the members the collectors call.
package com.vmware.pbm;

import java.io.Serializable;

public class PbmCapabilityPropertyInstance implements Serializable {
    private String id;
    private Object value;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
}
