// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PropertySpec implements Serializable {
    private String type;
    private Boolean all;
    private List<String> pathSet;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Boolean getAll() { return all; }
    public void setAll(Boolean all) { this.all = all; }
    public List<String> getPathSet() { if (pathSet == null) pathSet = new ArrayList<String>(); return pathSet; }
}
