package com.vmware.ops.api.model.resource;

/**
 * Stand-in for the vROps client SDK's resource health (stubs/, see README "Stand-in product
 * servers"); GREY is a resource with no health data.
 */
public enum ResourceHealth {
    GREEN, YELLOW, ORANGE, RED, GREY
}
