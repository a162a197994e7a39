// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;

/**
 * Inherits nothing but Object here, while the SDK type extends DynamicData; code that reads
 * getDynamicProperty or getDynamicType from the retrieved service content will not compile against
 * this stub.
 */
public class ServiceContent implements Serializable {
    private AboutInfo about;
    private ManagedObjectReference rootFolder;
    private ManagedObjectReference propertyCollector;
    private ManagedObjectReference viewManager;
    private ManagedObjectReference sessionManager;
    private ManagedObjectReference licenseManager;
    private ManagedObjectReference extensionManager;
    private ManagedObjectReference eventManager;

    public AboutInfo getAbout() { return about; }
    public void setAbout(AboutInfo about) { this.about = about; }
    public ManagedObjectReference getRootFolder() { return rootFolder; }
    public void setRootFolder(ManagedObjectReference rootFolder) { this.rootFolder = rootFolder; }
    public ManagedObjectReference getPropertyCollector() { return propertyCollector; }
    public void setPropertyCollector(ManagedObjectReference propertyCollector) { this.propertyCollector = propertyCollector; }
    public ManagedObjectReference getViewManager() { return viewManager; }
    public void setViewManager(ManagedObjectReference viewManager) { this.viewManager = viewManager; }
    public ManagedObjectReference getSessionManager() { return sessionManager; }
    public void setSessionManager(ManagedObjectReference sessionManager) { this.sessionManager = sessionManager; }
    public ManagedObjectReference getLicenseManager() { return licenseManager; }
    public void setLicenseManager(ManagedObjectReference licenseManager) { this.licenseManager = licenseManager; }
    public ManagedObjectReference getExtensionManager() { return extensionManager; }
    public void setExtensionManager(ManagedObjectReference extensionManager) { this.extensionManager = extensionManager; }
    public ManagedObjectReference getEventManager() { return eventManager; }
    public void setEventManager(ManagedObjectReference eventManager) { this.eventManager = eventManager; }
}
