// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArrayOfCustomFieldValue implements Serializable {
    private List<CustomFieldValue> customFieldValue;

    public List<CustomFieldValue> getCustomFieldValue() { if (customFieldValue == null) customFieldValue = new ArrayList<CustomFieldValue>(); return customFieldValue; }
}
