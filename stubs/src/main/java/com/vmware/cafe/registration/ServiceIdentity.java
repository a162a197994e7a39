package com.vmware.cafe.registration;

import com.vmware.vcac.platform.security.CertificateHandle;

/**
 * Stand-in for the vRA Cafe registration SDK (stubs/, see README "Stand-in product servers"): a
 * service's solution user and the key it signs with.
 */
public class ServiceIdentity {
    private final String serviceName;
    private final String solutionUser;
    private final CertificateHandle certificateHandle;

    public ServiceIdentity(String serviceName, String solutionUser, CertificateHandle certificateHandle) {
        this.serviceName = serviceName;
        this.solutionUser = solutionUser;
        this.certificateHandle = certificateHandle;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getSolutionUser() {
        return solutionUser;
    }

    public CertificateHandle getCertificateHandle() {
        return certificateHandle;
    }
}
