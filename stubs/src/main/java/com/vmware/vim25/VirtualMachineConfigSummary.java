// Stand-in (stubs/) for the vSphere SDK data type of this name: only the members the collectors call.
package com.vmware.vim25;

import java.io.Serializable;

/**
 * Has Object as its only superclass in this stub, whereas the SDK type extends DynamicData, so a
 * summary here cannot be assigned to a DynamicData variable or list.
 */
public class VirtualMachineConfigSummary implements Serializable {
    private boolean template;
    private Integer memorySizeMB;
    private Integer memoryReservation;
    private Integer numCpu;
    private Integer numEthernetCards;
    private String uuid;
    private String instanceUuid;
    private String guestFullName;
    private VAppProductInfo product;
    private FaultToleranceConfigInfo ftInfo;

    public boolean isTemplate() { return template; }
    public void setTemplate(boolean template) { this.template = template; }
    public Integer getMemorySizeMB() { return memorySizeMB; }
    public void setMemorySizeMB(Integer memorySizeMB) { this.memorySizeMB = memorySizeMB; }
    public Integer getMemoryReservation() { return memoryReservation; }
    public void setMemoryReservation(Integer memoryReservation) { this.memoryReservation = memoryReservation; }
    public Integer getNumCpu() { return numCpu; }
    public void setNumCpu(Integer numCpu) { this.numCpu = numCpu; }
    public Integer getNumEthernetCards() { return numEthernetCards; }
    public void setNumEthernetCards(Integer numEthernetCards) { this.numEthernetCards = numEthernetCards; }
    public String getUuid() { return uuid; }
    public void setUuid(String uuid) { this.uuid = uuid; }
    public String getInstanceUuid() { return instanceUuid; }
    public void setInstanceUuid(String instanceUuid) { this.instanceUuid = instanceUuid; }
    public String getGuestFullName() { return guestFullName; }
    public void setGuestFullName(String guestFullName) { this.guestFullName = guestFullName; }
    public VAppProductInfo getProduct() { return product; }
    public void setProduct(VAppProductInfo product) { this.product = product; }
    public FaultToleranceConfigInfo getFtInfo() { return ftInfo; }
    public void setFtInfo(FaultToleranceConfigInfo ftInfo) { this.ftInfo = ftInfo; }
}
