package com.vmware.ops.api.model.adapter;

import java.util.List;

/**
 * Stand-in for the vROps client SDK's list of adapter instances (stubs/, see README "Stand-in
 * product servers").
 */
public class AdapterInstancesInfoDto {
    private List<AdapterInstanceInfoDto> adapterInstancesInfoDto;

    public List<AdapterInstanceInfoDto> getAdapterInstancesInfoDto() {
        return adapterInstancesInfoDto;
    }

    public static class AdapterInstanceInfoDto {
        private String id;

        public String getId() {
            return id;
        }
    }
}
