package com.vmware.vcac.componentregistry.rest.stubs;

/**
 * Stand-in for the vRA SDK's end-point protocols (stubs/, see README "Stand-in product servers").
 */
public enum EndPointProtocol {
    REST
}
