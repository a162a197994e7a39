// Stand-in (stubs/) for the SRM SDK's port: the login the sample utilities make and the calls of the
// SRM collector.
package com.vmware.srm;

import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import java.util.List;

public interface SrmPortType {
    SrmServiceInstanceContent retrieveContent(ManagedObjectReference serviceInstance);

    void srmLoginLocale(ManagedObjectReference serviceInstance, String userName, String password, String locale) throws InvalidLoginFaultMsg;

    void srmLogoutLocale(ManagedObjectReference serviceInstance);

    List<ManagedObjectReference> listProtectionGroups(ManagedObjectReference protection);

    SrmProtectionGroupInfo getInfo(ManagedObjectReference protectionGroup);

    SrmProtectionGroupProtectionState getProtectionState(ManagedObjectReference protectionGroup);

    List<SrmProtectionGroupProtectedVm> listProtectedVms(ManagedObjectReference protectionGroup);
}
