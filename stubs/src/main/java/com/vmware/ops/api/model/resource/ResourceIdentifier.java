package com.vmware.ops.api.model.resource;

/**
 * Stand-in for the vROps client SDK's resource identifier (stubs/, see README "Stand-in product
 * servers"): one {identifierType: {name}, value} pair of a resource key.
 */
public class ResourceIdentifier {
    private IdentifierType identifierType;
    private String value;

    public IdentifierType getIdentifierType() {
        return identifierType;
    }

    /** The identifier type's name, e.g. "VMEntityVCID". */
    public String getName() {
        return identifierType == null ? null : identifierType.getName();
    }

    public String getValue() {
        return value;
    }

    public static class IdentifierType {
        private String name;

        public String getName() {
            return name;
        }
    }
}
