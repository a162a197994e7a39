// Stand-in (stubs/) for the SRM SDK data type of this name: only the members the collectors call.
package com.vmware.srm;

import com.vmware.vim25.ManagedObjectReference;
import java.io.Serializable;

public class SrmProtectionGroupProtectedVm implements Serializable {
    private ManagedObjectReference vm;
    private ManagedObjectReference protectedVm;
    private String state;
    private ManagedObjectReference peerProtectedVm;
    private String peerState;

    public ManagedObjectReference getVm() { return vm; }
    public void setVm(ManagedObjectReference vm) { this.vm = vm; }
    public ManagedObjectReference getProtectedVm() { return protectedVm; }
    public void setProtectedVm(ManagedObjectReference protectedVm) { this.protectedVm = protectedVm; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public ManagedObjectReference getPeerProtectedVm() { return peerProtectedVm; }
    public void setPeerProtectedVm(ManagedObjectReference peerProtectedVm) { this.peerProtectedVm = peerProtectedVm; }
    public String getPeerState() { return peerState; }
    public void setPeerState(String peerState) { this.peerState = peerState; }
}
