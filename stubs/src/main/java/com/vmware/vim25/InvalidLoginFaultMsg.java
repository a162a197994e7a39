// Stand-in (stubs/) for the vSphere SDK's invalid-login fault: a login with a bad user or password.
package com.vmware.vim25;

public class InvalidLoginFaultMsg extends Exception {
    public InvalidLoginFaultMsg(String message) {
        super(message);
    }
}
