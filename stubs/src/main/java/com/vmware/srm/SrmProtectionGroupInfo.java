// Stand-in (stubs/) for the SRM SDK data type of this name: only the members the collectors call.
package com.vmware.srm;

import java.io.Serializable;

public class SrmProtectionGroupInfo implements Serializable {
    private String name;
    private String description;
    private String type;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
