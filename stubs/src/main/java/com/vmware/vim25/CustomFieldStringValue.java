// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

public class CustomFieldStringValue extends CustomFieldValue {
    private String value;

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
