// Stand-in (stubs/) for the SSO token implementation: a SAML assertion, as the security-token service
// issued it, that can be exported as XML.
package com.vmware.identity.token.impl;

import com.vmware.vim.sso.client.SamlToken;
import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SamlTokenImpl implements SamlToken {
    private final Element assertion;

    public SamlTokenImpl(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            assertion = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a SAML assertion", e);
        }
    }

    public void export(Result target) {
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(assertion), target);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
