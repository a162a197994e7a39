package com.vmware.cloud.usgmtr.collect.vc.events

import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import scala.collection.immutable

import com.vmware.vim25.ObjectUpdateKind
import org.scala_tools.time.Imports._

import com.vmware.vim25.InternalVimPortType
import com.vmware.vim25.ServiceContent

import com.vmware.cloud.usgmtr.apimsg.ChangeSet
import com.vmware.cloud.usgmtr.apimsg.NotifyVcCollectionMsg
import com.vmware.cloud.usgmtr.apimsg.ProcessChangeSets
import com.vmware.cloud.usgmtr.apimsg.RemoveVcFromInerrorQueue
import com.vmware.cloud.usgmtr.apimsg.SaveLicenses
import com.vmware.cloud.usgmtr.apimsg.SaveVcopsForVc
import com.vmware.cloud.usgmtr.apimsg.TimeHostnameMsg
import com.vmware.cloud.usgmtr.apimsg.VcServerT
import com.vmware.cloud.usgmtr.collect.ServiceSender
import com.vmware.cloud.usgmtr.collect.State
import com.vmware.cloud.usgmtr.collect.VcIdMoId
import com.vmware.cloud.usgmtr.collect.mngobj.HostProps
import com.vmware.cloud.usgmtr.collect.mngobj.VmProps
import com.vmware.cloud.usgmtr.collect.srm.NameAndUuid
import com.vmware.cloud.usgmtr.collect.vc.InventoryHelper
import com.vmware.cloud.usgmtr.collect.vc.OpExtensionInfo
import com.vmware.cloud.usgmtr.collect.vc.OpExtensionInfo.Vcops
import com.vmware.cloud.usgmtr.collect.vc.PropRdr
import com.vmware.cloud.usgmtr.collect.vc.VCenterConnector
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.commons.umhealth.UmHealth
import com.vmware.cloud.usgmtr.util.InitParams

object EventMonitor {
   val VcConnectionPoolSize = InitParams.vcConnectionCreatePoolSize
   /**
    * Shared by every monitor in the process.
    */
   val createVCconnSemaphore = new Semaphore(VcConnectionPoolSize)
   val processFullInventorySemaphore = new Semaphore(InitParams.vcFullDataFetchPoolSize)
}

case class EventMonitor(vcServer: VcServerT) extends Runnable with Loggable {
   logInfo("Starting for " + vcServer.host)

   private var arOpLastRequestTimeMs: Long = DateTime.now.getMillis
   private var arOpLastResyncTimeMs: Long = DateTime.now.getMillis
   private var arOpLastGetAnyData: Long = DateTime.now.getMillis
   /**
    * Starts true so the first pass is always a full sync.
    */
   private val arFullSyncRequested = new AtomicReference[Boolean](true)
   @volatile private var keepRunning = true
   @volatile private var failed = false
   @volatile private var wait_in_the_queue = true
   // TODO: These might better as a parameter. Also, we might want to use the vc up/down events as another way to determine if we can communicate with VC.
   private val RetrieveWaitSecs = 3 * 60
   private val TimeoutSecs = 5 * 60
   private val InternalAPIprocessTimeoutSecs = 60 * InitParams.internalAPIprocessTimeoutMinutes
   /**
    * Longest one cycle may take before the loop itself gives up. For example, with a 10-minute
    * internal timeout this is 1000 * (180 + 300 + 600) = 1,080,000 ms, or 18 minutes.
    */
   private val MaxWaitMs: Long = 1000 * (RetrieveWaitSecs + TimeoutSecs + InternalAPIprocessTimeoutSecs)
   /**
    * Twice the sync interval. For example, 30 minutes gives 3,600,000 ms.
    */
   private val MaxLastResyncTimeMs: Long = 1000 * (State.inventorySyncIntervalMins * 60 ) * 2  // This is longer than is expected to take.  We could do better if we have different behavior for nondata responses that arrive but don't actually accomplish the operation requested.
   private val MaxLastGetAnyData: Long = 24 * 60 * 60 * 1000
   // The testing delay causes the thread to sleep after making the request and is used for testing timeouts.
   private var opTestingDelay: Option[Long] = None
   private var throwException = false
   private val arOpCancelFunction: AtomicReference[Option[() => Unit]] = new AtomicReference(None)

   def stop(): Unit = {
      logInfo("Stopping for " + vcServer.host)
      keepRunning = false
      cancelCurrentOperation()
   }

   def resync() = {
      logInfo("Requesting full inventory sync for " + vcServer.host)
      arFullSyncRequested.set(true)
      cancelCurrentOperation()
   }

   def cancelCurrentOperation() = {
      try {
         // Stays None until fetching starts, so an earlier stop() only clears the flag.
         arOpCancelFunction.get().foreach(_())
      } catch {
         case ex: Exception => logWarn(ex.getMessage, ex)
      }
   }

   def run(): Unit = {
      val threadName = Thread.currentThread.getName
      Thread.currentThread.setName("Event Monitor for " + vcServer.host)
      logInfo("Starting the event monitor")
      var conn: VCenterConnector = null
      var vimPort: InternalVimPortType = null
      var serviceContent: ServiceContent = null
      try {
         // Id 0 and blank fields; only the host, port, credentials, sso and pscId are carried into
         // the connection.
         val tmpVcServer = VcServerT(0, "", "", "", vcServer.host, vcServer.port,
                        vcServer.userName, vcServer.password, vcServer.sso, vcServer.pscId)

      // CONNECT
         // Limit creation of connections, there is no pool for actual connection usage.
         // Keep trying until a permit is obtained and the connector is created.
         while (conn == null) {
            // If logIn throws, the permit is still released and the exception ends the run through
            // the outer catch.
            if (EventMonitor.createVCconnSemaphore.tryAcquire(1, InitParams.vcConnectionCreateTimeoutSec, TimeUnit.SECONDS))
            {
               logDebug("Enter to create connection " + vcServer.host)
               try {
                  // TODO: There are report errors to capture connection problems.  These errors currently assume that we are logging in for the first time.
                  conn = new VCenterConnector(tmpVcServer,false)
                  conn.logIn()

               } finally {
                  EventMonitor.createVCconnSemaphore.release()
                  logDebug("Leave create connection " + vcServer.host)
               }
            }
            else
            {
               logError("Unable to get permit to create VC connection. Requesting UM restart.")
               UmHealth.reportUmHealthError("ERR_VCC")
            }
         }

            // Starts true so the watchdog does not judge request time while waiting for a
            // connection permit.
            wait_in_the_queue = false

         // All three timers restart here so the time spent connecting is not counted against the
         // monitor.
         arOpLastRequestTimeMs = DateTime.now.getMillis
         arOpLastResyncTimeMs = arOpLastRequestTimeMs
         arOpLastGetAnyData = arOpLastRequestTimeMs
         vimPort = conn.vimPort
         serviceContent = conn.serviceContent

      // UPDATE CONNECTION DETAILS
         ServiceSender.send(SaveVcopsForVc(vcServer.id, OpExtensionInfo(vcServer.id, conn.extensions, Vcops)))
         ServiceSender.send(SaveLicenses(vcServer.id, conn.getAllLicenses(vcServer), false))
         ServiceSender.send(RemoveVcFromInerrorQueue(vcServer.host))

         // Only version 4.1 and later are fetched. For earlier versions the run falls through to
         // the finally block and ends as failed.
         if(conn.vcVersion(0) > 4 || (conn.vcVersion(0) == 4 && conn.vcVersion(1) > 0)) {
            val defaultPropCol = conn.serviceContent.getPropertyCollector

         // FETCH DATA
            // TODO: We probably need retry logic. In addition we can wrap the retrieve call to minimize the wait time. In the case where VC goes away for 60s, perfmon data isn't getting refreshed.
            InventoryHelper.setFullTraversalFilter(conn, defaultPropCol)
            val fetcher = new NextEventsFetcher(vimPort, defaultPropCol)
            // Lets stop() and resync() interrupt a pending waitForUpdates instead of waiting up to
            // RetrieveWaitSecs.
            arOpCancelFunction.set(Some(() => vimPort.cancelWaitForUpdates(defaultPropCol)))
            var lastFullSyncTime = DateTime.now.getMillis
            // The connector is not needed any more, only the port is used from here on.
            conn = null

               // Integer division truncates and the test is strict. With a 30-minute interval, a
               // full sync starts only after 31 whole minutes have passed.
               def isTimeForExtraFullSync: Boolean = (DateTime.now.getMillis - lastFullSyncTime) / 1000 / 60 > State.inventorySyncIntervalMins

            while (keepRunning) {
               // compareAndSet clears the request atomically, so a resync() arriving after this
               // point is kept for the next pass. The timer check only runs when no request is
               // pending.
               val fullSync = arFullSyncRequested.compareAndSet(true, false) || isTimeForExtraFullSync
               if (fullSync) {
                  lastFullSyncTime = DateTime.now.getMillis
               }

               var permitHeld = false
               try
               {

                  def notifyIssuingRequest = arOpLastRequestTimeMs = DateTime.now.getMillis

                  if(fullSync)
                  {
                     // Marks the monitor as queued so the time spent blocked on the permit does
                     // not count as an unresponsive request.
                     wait_in_the_queue = true
                     // Retries without limit, reporting a health error after each timed-out
                     // attempt.
                     while(!EventMonitor.processFullInventorySemaphore.tryAcquire(1, InitParams.vcFullDataFetchTimeoutSec, TimeUnit.SECONDS))
                     {
                        logError("Unable to get permit to get full inventory from VC. Requesting UM restart.")
                        UmHealth.reportUmHealthError("ERR_VCF")
                     }
                     permitHeld = true
                  }

                  val changeSets: immutable.Seq[ChangeSet] = fetcher.getNext(RetrieveWaitSecs, () => notifyIssuingRequest, fullSync).toSeq

                  if(fullSync)
                  {
                     // Recorded only after the full-sync fetch has returned.
                     arOpLastResyncTimeMs = DateTime.now.getMillis
                  }

                  if (keepRunning) {
                     // Only processes if running.  Some exceptions are expected if the monitor is stopped.
                     opTestingDelay.foreach(d => Thread.sleep(d))
                     if (throwException) {
                        throw new RuntimeException("Exception thrown for testing purposes")
                     }
                     if (isUnresponsive(false)) {
                        // Send some data at the end of an op in case we waited too long for it to return.  Watch dog should have killed this process already but it has not.
                        val msg = "vCenter Server response took too long"
                        logWarn(msg)
                        sendVcMsg(msg)
                        // Ends the loop. The finally block then logs out and sets failed.
                        keepRunning = false
                     } else {
                        if (changeSets.nonEmpty) {
                           arOpLastGetAnyData = DateTime.now.getMillis
                        }

                        processChangeSets(changeSets, fullSync)
                     }
                  }
               }
               finally
               {
                  // Releases only on full-sync passes where the permit above was acquired.
                  if(fullSync) {
                     if (permitHeld) EventMonitor.processFullInventorySemaphore.release()
                     wait_in_the_queue = false
                  }
               }
            }
         }
      } catch {
         case ex: Exception => {
            logError(ex.getMessage, ex)
            sendVcMsg(ex.getMessage)
         }
      } finally {
         // Both are set only after a successful login, so logout is skipped when the connection
         // never came up.
         if (null != vimPort && null != serviceContent)
            try {
               vimPort.logout(serviceContent.getSessionManager)
            } catch {
               case ex: Exception => logWarn(ex.getMessage, ex)
            }

         Thread.currentThread.setName(threadName)
         logInfo("Ending the event monitor")
         // Set on every exit, whether from stop() or an error, so isUnresponsive reports the ended
         // run.
         failed = true
      }
   }

   private def processChangeSets(changeSets: immutable.Seq[ChangeSet], fullSync: Boolean) = {
      if (changeSets.nonEmpty) {
         logTrace(changeSets.mkString("\n" + "-" * 50, "\n", "\n"))

         // Caches are updated before sending, so they change even if the send below fails.
         maintainVmCache(changeSets)
         maintainClusterCache(changeSets)
         maintainHostCache(changeSets)

         try {
            // The timeout is given in milliseconds.
            ServiceSender.sendAndWait(ProcessChangeSets(vcServer.id, changeSets, fullSync), InternalAPIprocessTimeoutSecs * 1000)
         } catch {
            case ex: Exception => {
               val logMessage = s"Problem sending change sets: $changeSets, Error: " + ex.getMessage
               logError(logMessage, ex)

               val msg = "Problem sending change sets: " + ex.toString
               sendVcMsg(msg)
            }
         }
      }
   }

   private def sendVcMsg(msg: String) = {
      ServiceSender.send(new NotifyVcCollectionMsg(TimeHostnameMsg(DateTime.now, vcServer.host, ErrorShortener.shorten(msg))))
   }

   def isUnresponsive(watchdog: Boolean) : Boolean = {
      // Note: The last request time isn't a good metric.  Even bad calls to VC reset this counter.  A better way is probably to keep track of the last response to a full data sync.
      // For the watchdog, we can't be certain how long it will take us to fetch all the data.  We allow it to take as long as it needs as long as we are making progress.
      // If we aren't making progress, we attempt to resync all the data.
      // If we still aren't making progress and we haven't gotten any data from this VC for the last day, we exit knowing that the watchdog will kill the process.
      // For the event monitor on itself, we exit immediately so another monitor can be started.
      if (wait_in_the_queue)
      {
         // While queued for a permit, the request timer is ignored. The monitor loop is never
         // unresponsive here unless the run has already ended. The watchdog also trips once both
         // the resync window and the one-day data window have passed.
         failed || (watchdog && DateTime.now.getMillis > Math.min(arOpLastResyncTimeMs + MaxLastResyncTimeMs, arOpLastGetAnyData + MaxLastGetAnyData))
      }
      else {
         (failed && !watchdog ||
           DateTime.now.getMillis > Math.min(Math.min(arOpLastRequestTimeMs + (if (watchdog) MaxLastGetAnyData else MaxWaitMs), arOpLastResyncTimeMs + MaxLastResyncTimeMs), arOpLastGetAnyData + MaxLastGetAnyData))
      }
   }

   private def maintainVmCache(changeSets: Iterable[ChangeSet]) = {
      for (cs <- changeSets.withFilter(_.moType == "VirtualMachine")) {
         val key = VcIdMoId(vcServer.id, cs.moId)
         if (ObjectUpdateKind.LEAVE == cs.kind) {
            State.localNameAndUuidByVcIdMoId -= key
         } else {
            val pr = PropRdr(cs.props)
            // An entry is written only when both name and uuid are present. A change carrying only
            // one of them leaves any existing entry as it was.
            for (name <- pr[String](VmProps.Name); uuid <- pr[String](VmProps.Uuid))
               State.localNameAndUuidByVcIdMoId += (key -> NameAndUuid(name, uuid))
         }
      }
   }

   private def maintainClusterCache(changeSets: Iterable[ChangeSet]) = {
      for (cs <- changeSets.withFilter(_.moType == "ClusterComputeResource")) {
         if (ObjectUpdateKind.LEAVE == cs.kind)
            State.removeClusters(vcServer.id, Set(cs.moId))
         else
            State.addClusters(vcServer.id, Set(cs.moId))
      }
   }

   private def maintainHostCache(changeSets: Iterable[ChangeSet]) = {
      for (cs <- changeSets.withFilter(_.moType == "HostSystem")) {
         val pr = PropRdr(cs.props)
         // Hosts without a Parent property in the change set are skipped, including LEAVE changes.
         for (clusterMoId <- pr.moId(HostProps.Parent))
            if (ObjectUpdateKind.LEAVE == cs.kind)
               State.removeHosts(clusterMoId, Set(cs.moId))
            else
               State.addHosts(clusterMoId, Set(cs.moId))
      }
   }
}
