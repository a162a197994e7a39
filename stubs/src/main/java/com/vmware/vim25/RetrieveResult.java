// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RetrieveResult implements Serializable {
    private String token;
    private List<ObjectContent> objects;

    public String getToken() { return token; }
    public void setToken(String token) { this.token = token; }
    public List<ObjectContent> getObjects() { if (objects == null) objects = new ArrayList<ObjectContent>(); return objects; }
}
