// Stand-in (stubs/) for the vSAN SDK's connection: logs in to the vim25 endpoint at the URL set and
// opens the vSAN health port (/vsanHealth on the same server) in that session.
package com.vmware.vsan.connection;

import com.vmware.vim25.InternalVimPortType;
import com.vmware.vim25.InternalVimService;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VsanHealthPortType;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;
import standin.wire.Port;
import standin.wire.Wire;

/**
 * Logs in over vim25 at the set URL with the session kept, then points the vSAN health port at
 * /vsanHealth on that server and sends it the vim session's cookie. connect needs the three
 * setters called first, and the port and content getters return null until it runs. The four
 * service references are fixed values and need no connection.
 */
public class VsanHealthConnection {
    private String url;
    private String username;
    private String password;
    private InternalVimPortType vimPort;
    private ServiceContent serviceContent;
    private VsanHealthPortType vsanHealthPort;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void connect() throws InvalidLoginFaultMsg, MalformedURLException {
        vimPort = new InternalVimService().getInternalVimPort();
        Map<String, Object> vim = ((BindingProvider) vimPort).getRequestContext();
        vim.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
        vim.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
        serviceContent = vimPort.retrieveServiceContent(Wire.ref("ServiceInstance", "ServiceInstance"));
        vimPort.login(serviceContent.getSessionManager(), username, password, null);
        vsanHealthPort = Port.create(VsanHealthPortType.class, null);
        Map<String, Object> health = ((BindingProvider) vsanHealthPort).getRequestContext();
        health.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, new URL(new URL(url), "/vsanHealth").toString());
        health.put(MessageContext.HTTP_REQUEST_HEADERS, Collections.singletonMap("Cookie", Port.setCookies(vimPort)));
    }

    public void disconnect() {
        if (vimPort != null && serviceContent != null) vimPort.logout(serviceContent.getSessionManager());
    }

    public InternalVimPortType getVimPort() {
        return vimPort;
    }

    public ServiceContent getServiceContent() {
        return serviceContent;
    }

    public VsanHealthPortType getVsanHealthPort() {
        return vsanHealthPort;
    }

    public ManagedObjectReference getVsanVcClusterConfigServiceInstanceReference() {
        return Wire.ref("VsanVcClusterConfigSystem", "vsan-cluster-config-system");
    }

    public ManagedObjectReference getVsanStretchedClusterServiceInstanceReference() {
        return Wire.ref("VimClusterVsanVcStretchedClusterSystem", "vsan-stretched-cluster-system");
    }

    public ManagedObjectReference getVsanVcDiskMgrServiceInstanceReference() {
        return Wire.ref("VimClusterVsanVcDiskManagementSystem", "vsan-disk-management-system");
    }

    public ManagedObjectReference getVsanSpaceReportServiceInstanceReference() {
        return Wire.ref("VsanSpaceReportSystem", "vsan-cluster-space-report-system");
    }
}
