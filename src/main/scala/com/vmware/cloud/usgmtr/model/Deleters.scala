package com.vmware.cloud.usgmtr.model

import com.vmware.cloud.usgmtr.apimsg._
import com.vmware.cloud.usgmtr.collect.State
import com.vmware.cloud.usgmtr.commons.TimeUtil
import com.vmware.cloud.usgmtr.rest.PushQueues
import com.vmware.cloud.usgmtr.schema.{DesktoneServer, KeyedServer, NsxServer, VcServer, VcacServer, VcavServer}
import org.squeryl.PrimitiveTypeMode._

/**
 * Deleting a server entry deactivates it (its data stays for the reports, and it can be activated
 * again) and stops the collector from collecting it.
 */
private object DeactivateServer {
  def apply(server: KeyedServer[_], asCollectorHasIt: ServerT): Unit = inTransaction {
    server.activate(false)
    PushQueues.enqueue(State.providerId, ServersChangeEvent(Seq(asCollectorHasIt), delete = true))
  }
}

object VcDeleter {
  /** The vCenter Server's monitor stops, and its hosts and VMs stop being metered now. */
  def delete(server: VcServer): Unit = inTransaction {
    server.activate(false)
    ChangeSetProcessor.closeAll(server.id, TimeUtil.tsNow)
    PushQueues.enqueue(State.providerId, UnmonitorServerEvent(VcServerT(server.decrypted)))
    server.notifyDeleteListeners()
  }
}

object NsxDeleter {
  def delete(server: NsxServer): Unit = DeactivateServer(server, NsxServerT(server))
}

object DesktoneDeleter {
  def delete(server: DesktoneServer): Unit = {
    DeactivateServer(server, DesktoneServerT(server))
    server.notifyDeleteListeners()
  }
}

object VcacDeleter {
  def delete(server: VcacServer): Unit = DeactivateServer(server, VcacServerT(server))
}

object VcavDeleter {
  def delete(server: VcavServer): Unit = DeactivateServer(server, VcavServerT(server))
}
