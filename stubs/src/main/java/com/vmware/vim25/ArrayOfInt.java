// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArrayOfInt implements Serializable {
    private List<Integer> ints;

    public List<Integer> getInt() { if (ints == null) ints = new ArrayList<Integer>(); return ints; }
}
