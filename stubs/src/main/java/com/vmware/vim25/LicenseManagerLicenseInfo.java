// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;

/**
 * Lacks the SDK type's DynamicData superclass, so it cannot be passed where DynamicData is
 * expected.
 */
public class LicenseManagerLicenseInfo implements Serializable {
    private String licenseKey;
    private String editionKey;
    private String name;
    private int total;
    private Integer used;
    private String costUnit;

    public String getLicenseKey() { return licenseKey; }
    public void setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; }
    public String getEditionKey() { return editionKey; }
    public void setEditionKey(String editionKey) { this.editionKey = editionKey; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getTotal() { return total; }
    public void setTotal(int total) { this.total = total; }
    public Integer getUsed() { return used; }
    public void setUsed(Integer used) { this.used = used; }
    public String getCostUnit() { return costUnit; }
    public void setCostUnit(String costUnit) { this.costUnit = costUnit; }
}
