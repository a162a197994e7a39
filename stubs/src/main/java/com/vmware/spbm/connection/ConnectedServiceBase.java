// Stand-in (stubs/) for the storage-policy samples' base class; the vSAN collector extends it and
// calls none of its members.
package com.vmware.spbm.connection;

public abstract class ConnectedServiceBase {
}
