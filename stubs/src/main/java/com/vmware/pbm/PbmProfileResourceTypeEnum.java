// Stand-in (stubs/) for the storage-policy SDK data type of this name: only the members the collectors call.
package com.vmware.pbm;

public enum PbmProfileResourceTypeEnum {
    STORAGE("STORAGE");

    private final String value;

    PbmProfileResourceTypeEnum(String value) { this.value = value; }

    public String value() { return value; }
}
