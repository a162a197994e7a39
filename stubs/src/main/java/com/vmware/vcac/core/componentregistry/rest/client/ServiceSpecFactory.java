package com.vmware.vcac.core.componentregistry.rest.client;

import com.vmware.vcac.componentregistry.rest.stubs.EndPointProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the vRA SDK's service description builder (stubs/, see README "Stand-in product
 * servers"): what a service registers in the component registry, as the JSON object toSpec gives.
 */
public class ServiceSpecFactory {
    private final Map<String, Object> spec = new LinkedHashMap<>();
    private final List<Map<String, Object>> endPoints = new ArrayList<>();

    public ServiceSpecFactory(String serviceName, String productId, String typeId) {
        spec.put("serviceName", serviceName);
        spec.put("productId", productId);
        spec.put("typeId", typeId);
        spec.put("endPoints", endPoints);
    }

    public void setServiceHost(String serviceHost) {
        spec.put("serviceHost", serviceHost);
    }

    public void setServiceSolutionUser(String solutionUser) {
        spec.put("solutionUser", solutionUser);
    }

    /** path is relative to the service host; tags are kept as given. */
    public void addEndPoint(String endPointTypeId, EndPointProtocol protocol, String path, String[] tags) {
        Map<String, Object> endPoint = new LinkedHashMap<>();
        endPoint.put("typeId", endPointTypeId);
        endPoint.put("protocol", protocol.name());
        endPoint.put("path", path);
        endPoint.put("tags", Arrays.asList(tags));
        endPoints.add(endPoint);
    }

    public Map<String, Object> toSpec() {
        return spec;
    }
}
