// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArrayOfTag implements Serializable {
    private List<Tag> tag;

    public List<Tag> getTag() { if (tag == null) tag = new ArrayList<Tag>(); return tag; }
}
