// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArrayOfExtension implements Serializable {
    private List<Extension> extension;

    public List<Extension> getExtension() { if (extension == null) extension = new ArrayList<Extension>(); return extension; }
}
