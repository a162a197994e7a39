// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;

public class ExtensionServerInfo implements Serializable {
    private String url;
    private String serverThumbprint;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getServerThumbprint() { return serverThumbprint; }
    public void setServerThumbprint(String serverThumbprint) { this.serverThumbprint = serverThumbprint; }
}
