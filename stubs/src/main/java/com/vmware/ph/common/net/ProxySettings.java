// Stand-in (stubs/) for the phone-home library's proxy settings: the proxy that uploads go through.
package com.vmware.ph.common.net;

public class ProxySettings {
    private final String scheme;
    private final String host;
    private final int port;
    private final String username;
    private final String password;

    public ProxySettings(String scheme, String host, int port, String username, String password) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public ProxySettings(String host, int port, String username, String password) {
        this("http", host, port, username, password);
    }

    public String getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
