// Stand-in (stubs/) for the SSO client's token acquisition: asks the security-token service at the
// URL given (the stand-in vCenter answers at https://host:port/sts/STSService) for a SAML token for a
// user and password; a bad password gives InvalidLoginFaultMsg.
package com.vmware.vim.sso.client;

import com.vmware.identity.token.impl.SamlTokenImpl;
import com.vmware.vim25.InvalidLoginFaultMsg;
import javax.xml.ws.BindingProvider;
import standin.wire.Port;

public class SsoTokenProvider {
    /** The token service's one call: the assertion XML. */
    public interface Sts {
        String issue(String userName, String password) throws InvalidLoginFaultMsg;
    }

    private final String stsUrl;

    public SsoTokenProvider(String stsUrl) {
        this.stsUrl = stsUrl;
    }

    public SamlToken issueToken(String userName, String password) throws InvalidLoginFaultMsg {
        Sts sts = Port.create(Sts.class, null);
        ((BindingProvider) sts).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, stsUrl);
        return new SamlTokenImpl(sts.issue(userName, password));
    }
}
