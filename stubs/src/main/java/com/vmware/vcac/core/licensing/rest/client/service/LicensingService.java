package com.vmware.vcac.core.licensing.rest.client.service;

import com.vmware.vcac.licensing.rest.stubs.License;
import com.vmware.vcac.platform.rest.client.RestClient;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the vRA SDK's licensing client (stubs/, see README "Stand-in product servers"):
 * "GET licenses?limit=n" below the licensing service's address.
 */
public class LicensingService {
    private final RestClient restClient;

    public LicensingService(RestClient restClient) {
        this.restClient = restClient;
    }

    public List<License> getLicenses(int pageSize) throws IOException {
        return Arrays.asList(restClient.get("licenses?limit=" + pageSize, License[].class));
    }
}
