// Stand-in (stubs/) for the vSphere SDK's internal vim25 port: the calls the collectors make. Faults
// come back as InvalidLoginFaultMsg (login) or javax.xml.ws.soap.SOAPFaultException; transport
// failures as javax.xml.ws.WebServiceException.
package com.vmware.vim25;

import java.util.List;

public interface InternalVimPortType {
    ServiceContent retrieveServiceContent(ManagedObjectReference serviceInstance);

    void login(ManagedObjectReference sessionManager, String userName, String password, String locale) throws InvalidLoginFaultMsg;

    void loginByToken(ManagedObjectReference sessionManager, String locale) throws InvalidLoginFaultMsg;

    void logout(ManagedObjectReference sessionManager);

    /** All assignments, or those of one entity. */
    List<LicenseAssignmentManagerLicenseAssignment> queryAssignedLicenses(ManagedObjectReference licenseAssignmentManager, String entityId);

    /** The assignments in one scope (a vCenter instance uuid; null: those without a scope), of all entities or of one. */
    List<LicenseAssignmentManagerLicenseAssignment> queryAssignedLicensesEx(ManagedObjectReference licenseAssignmentManager, String entityId, String scope);

    List<ObjectContent> retrieveProperties(ManagedObjectReference propertyCollector, List<PropertyFilterSpec> specSet);

    RetrieveResult retrievePropertiesEx(ManagedObjectReference propertyCollector, List<PropertyFilterSpec> specSet, RetrieveOptions options);

    RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference propertyCollector, String token);

    ManagedObjectReference createContainerView(ManagedObjectReference viewManager, ManagedObjectReference container, List<String> type, boolean recursive);

    void destroyView(ManagedObjectReference view);

    ManagedObjectReference createFilter(ManagedObjectReference propertyCollector, PropertyFilterSpec spec, boolean partialUpdates);

    UpdateSet waitForUpdatesEx(ManagedObjectReference propertyCollector, String version, WaitOptions options);

    void cancelWaitForUpdates(ManagedObjectReference propertyCollector);

    ManagedObjectReference createCollectorForEvents(ManagedObjectReference eventManager, EventFilterSpec filter);
}
