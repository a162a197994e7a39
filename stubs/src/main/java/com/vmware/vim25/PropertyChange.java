// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;

public class PropertyChange implements Serializable {
    private String name;
    private PropertyChangeOp op;
    private Object val;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public PropertyChangeOp getOp() { return op; }
    public void setOp(PropertyChangeOp op) { this.op = op; }
    public Object getVal() { return val; }
    public void setVal(Object val) { this.val = val; }
}
