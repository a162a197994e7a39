// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Extension implements Serializable {
    private String key;
    private String version;
    private List<ExtensionServerInfo> server;
    private List<ExtensionClientInfo> client;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public List<ExtensionServerInfo> getServer() { if (server == null) server = new ArrayList<ExtensionServerInfo>(); return server; }
    public List<ExtensionClientInfo> getClient() { if (client == null) client = new ArrayList<ExtensionClientInfo>(); return client; }
}
