// Stand-in (stubs/) for the SRM sample utilities' connection: an SRM port to the URL given, logged in.
package com.vmware.apputils.srm;

import com.vmware.srm.SrmPortType;
import com.vmware.srm.SrmServiceInstanceContent;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import java.util.Map;
import javax.xml.ws.BindingProvider;
import standin.wire.Port;
import standin.wire.Wire;

public class ServiceConnection {
    private static final ManagedObjectReference SERVICE_INSTANCE = Wire.ref("SrmServiceInstance", "SrmServiceInstance");
    private final SrmPortType service = Port.create(SrmPortType.class, null);
    private SrmServiceInstanceContent serviceContent;

    public ServiceConnection(String url) {
        Map<String, Object> context = ((BindingProvider) service).getRequestContext();
        context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url);
        context.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
    }

    public void login(String userName, String password) throws InvalidLoginFaultMsg {
        service.srmLoginLocale(SERVICE_INSTANCE, userName, password, null);
        serviceContent = service.retrieveContent(SERVICE_INSTANCE);
    }

    public void logout() {
        service.srmLogoutLocale(SERVICE_INSTANCE);
    }

    public SrmPortType getService() {
        return service;
    }

    public SrmServiceInstanceContent getServiceContent() {
        return serviceContent;
    }
}
