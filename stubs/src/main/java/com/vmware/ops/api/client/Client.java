/*
 * The Builder fills one ClientConfig, newClient fixes the base URL and the Basic header from it,
 * and every sub-client method builds its query path from URL-encoded arguments and a page
 * parameter (pageSize only when above zero), then decodes the JSON reply into the named model
 * class.
 */
package com.vmware.ops.api.client;

import com.vmware.ops.api.model.adapter.AdapterInstancesInfoDto;
import com.vmware.ops.api.model.common.PageInfo;
import com.vmware.ops.api.model.licensing.LicenseKeys;
import com.vmware.ops.api.model.resource.ResourceDtoList;
import com.vmware.ops.api.model.versions.VersionInfo;
import standin.sdk.JsonHttp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the vROps suite-api client SDK (stubs/, see README "Stand-in product servers"):
 * JSON GETs below serverUrl + "/api/" with Basic credentials, over HttpURLConnection, so HTTPS is
 * checked with the JVM's default trust and host names. Calls throw UncheckedIOException on failure
 * (the HTTP status is in the message).
 */
public class Client {
    private final String apiUrl;
    private final Map<String, String> headers;

    private Client(ClientConfig config) {
        this.apiUrl = config.serverUrl + "/api/";
        this.headers = Collections.singletonMap("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((config.user + ":" + config.password).getBytes(StandardCharsets.UTF_8)));
    }

    public MetadataClient metadataClient() {
        return new MetadataClient();
    }

    public AdapterInstancesClient adapterInstancesClient() {
        return new AdapterInstancesClient();
    }

    public DeploymentClient deploymentClient() {
        return new DeploymentClient();
    }

    private <T> T get(String path, Class<T> type) {
        try {
            return JsonHttp.call("GET", apiUrl + path, headers, null, type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String paging(PageInfo page) {
        return "page=" + page.getPage() + (page.getPageSize() > 0 ? "&pageSize=" + page.getPageSize() : "");
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public class MetadataClient {
        /** GET versions/current */
        public VersionInfo getCurrentVersionOfServer() {
            return get("versions/current", VersionInfo.class);
        }

        /** GET resources?adapterKind=&resourceKind=&page= */
        public ResourceDtoList getResources(String adapterKind, String resourceKind, PageInfo page) {
            return get("resources?adapterKind=" + enc(adapterKind) + "&resourceKind=" + enc(resourceKind)
                    + "&" + paging(page), ResourceDtoList.class);
        }
    }

    public class AdapterInstancesClient {
        /** GET adapters?adapterKindKey= */
        public AdapterInstancesInfoDto queryByAdapterKind(String adapterKind) {
            return get("adapters?adapterKindKey=" + enc(adapterKind), AdapterInstancesInfoDto.class);
        }

        /** GET adapters/{id}/resources?page= */
        public ResourceDtoList getResourcesOfAdapterInstance(String adapterId, PageInfo page) {
            return get("adapters/" + enc(adapterId) + "/resources?" + paging(page), ResourceDtoList.class);
        }
    }

    public class DeploymentClient {
        /** GET deployment/licenses */
        public LicenseKeys getLicenseKeysForProduct() {
            return get("deployment/licenses", LicenseKeys.class);
        }
    }

    public static class ClientConfig {
        private String serverUrl;
        private String user;
        private String password;

        public static Builder builder() {
            return new Builder();
        }

        public Client newClient() {
            return new Client(this);
        }

        /**
         * The stand-in always speaks JSON and always checks certificates and host names the JVM's
         * way; the settings the collector gives (useJson, ignoreHostName(false), verify("true"))
         * ask for just that, and allowClientToCommunicateWithOlderServers changes nothing here.
         */
        public static class Builder {
            private final ClientConfig config = new ClientConfig();

            public Builder basicAuth(String user, String password) {
                config.user = user;
                config.password = password;
                return this;
            }

            public Builder useJson() {
                return this;
            }

            public Builder serverUrl(String serverUrl) {
                config.serverUrl = serverUrl;
                return this;
            }

            public Builder ignoreHostName(boolean ignore) {
                return this;
            }

            public Builder verify(String verify) {
                return this;
            }

            public Builder allowClientToCommunicateWithOlderServers(boolean allow) {
                return this;
            }

            public ClientConfig build() {
                return config;
            }
        }
    }
}
