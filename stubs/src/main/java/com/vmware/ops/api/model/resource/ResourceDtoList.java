package com.vmware.ops.api.model.resource;

import com.vmware.ops.api.model.common.PageInfo;

import java.util.List;

/**
 * Stand-in for the vROps client SDK's page of resources (stubs/, see README "Stand-in product
 * servers").
 */
public class ResourceDtoList {
    private PageInfo pageInfo;
    private List<ResourceDto> resourceList;

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    public List<ResourceDto> getResourceList() {
        return resourceList;
    }
}
