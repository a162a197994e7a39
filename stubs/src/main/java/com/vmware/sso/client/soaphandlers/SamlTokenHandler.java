// Stand-in (stubs/) for the SSO SDK's token handler: sends the SAML assertion with each request.
package com.vmware.sso.client.soaphandlers;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;
import standin.wire.HeaderHandler;

public class SamlTokenHandler extends HeaderHandler {
    private final String token;

    public SamlTokenHandler(Element token) {
        StringWriter xml = new StringWriter();
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(token), new StreamResult(xml));
        } catch (TransformerException e) {
            throw new IllegalArgumentException(e);
        }
        this.token = Base64.getEncoder().encodeToString(xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Here the token goes in an HTTP header; the SDK handler puts it in the SOAP security header.
     */
    @Override
    protected void outbound(Map<String, List<String>> requestHeaders) {
        set(requestHeaders, "X-Saml-Token", token);
    }
}
