// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UpdateSet implements Serializable {
    private String version;
    private List<PropertyFilterUpdate> filterSet;
    private Boolean truncated;

    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public List<PropertyFilterUpdate> getFilterSet() { if (filterSet == null) filterSet = new ArrayList<PropertyFilterUpdate>(); return filterSet; }
    public Boolean isTruncated() { return truncated; }
    public void setTruncated(Boolean truncated) { this.truncated = truncated; }
}
