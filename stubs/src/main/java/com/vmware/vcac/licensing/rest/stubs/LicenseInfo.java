package com.vmware.vcac.licensing.rest.stubs;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

/**
 * Stand-in for the vRA SDK's licence details (stubs/, see README "Stand-in product servers"): what
 * a licence allows, by product. The JSON "type" field picks the kind ("serialKey").
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = LicenseInfo.class)
@JsonSubTypes(@JsonSubTypes.Type(value = SerialKeyLicenseInfo.class, name = "serialKey"))
public class LicenseInfo {
    private List<Restriction> restrictions;

    public List<Restriction> getRestrictions() {
        return restrictions;
    }

    public static class Restriction {
        private Product product;

        public Product getProduct() {
            return product;
        }
    }

    public static class Product {
        private String editionKey;
        private Family family;

        public String getEditionKey() {
            return editionKey;
        }

        public Family getFamily() {
            return family;
        }
    }

    public static class Family {
        private String version;

        public String getVersion() {
            return version;
        }
    }
}
