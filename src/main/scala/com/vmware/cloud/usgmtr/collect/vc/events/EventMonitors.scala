/*
 * An Akka actor that keeps one EventMonitor per vCenter host in a host-keyed map and runs each one
 * as a task on a cached thread pool. Start and stop requests come in as messages, and a 15-second
 * timer sends CheckMonitors to the actor so that unresponsive monitors are replaced on the actor's
 * own thread. An hourly watchdog compares the active, metered vCenters in the database with that
 * map and reports a health error when the same host is flagged on two runs in a row. A third timer
 * retests vCenter, NSX and vROps servers that Usage Meter disabled, then reactivates and announces
 * the ones that connect again. StopAll cancels all three timers, stops the monitors and shuts down
 * the pool.
 */
package com.vmware.cloud.usgmtr.collect.vc.events

import java.lang.management.ManagementFactory
import java.util.concurrent.Executors
import java.util.{Timer, TimerTask}
import javax.management.ObjectName

import akka.actor.{Actor, ActorRef}
import com.vmware.cloud.usgmtr.apimsg.{CheckVcopsCreds, NsxServerT, VcServerT, VcopsServerT}
import com.vmware.cloud.usgmtr.collect.vc.LoginTester
import com.vmware.cloud.usgmtr.collect.nsx.NsxCollector
import com.vmware.cloud.usgmtr.collect.{Alerter, Collector, State}
import com.vmware.cloud.usgmtr.collect.vc.VropsCredentialsCheck
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.commons.umhealth.{UmHealth, umHealthPing}
import com.vmware.cloud.usgmtr.schema._
import com.vmware.cloud.usgmtr.util.InitParams
import org.squeryl.PrimitiveTypeMode._

import scala.collection.mutable
import scala.util.control.ControlThrowable

/**
 * Holds the most recently constructed actor so that the EM JMX bean can message it; it stays None
 * until an EventMonitors instance is created.
 */
object EventMonitors {
  var opActor: Option[ActorRef] = scalaz.Scalaz.none[ActorRef]
}

class EventMonitors extends Actor with Loggable {
  logInfo("EventMonitors is starting")

  /**
   * Each EventMonitor is submitted as a long-running task, so the cached pool gives every monitor
   * its own thread.
   */
  private val threadPool = Executors.newCachedThreadPool()
  /**
   * Only receive reassigns this map; the watchdog timer thread also reads it, so it is volatile
   * and immutable and each read sees one consistent snapshot.
   */
  @volatile private var monitors = Map[String,EventMonitor]()
  // Published during construction, before any timer fires, so that EM.reset can reach this actor.
  EventMonitors.opActor = Some(self)

  /**
   * The timer thread only sends a message and never touches the map, so replacements run on the
   * actor's thread; the zero delay makes the first check run at once.
   */
  private val timer = new Timer("CheckMonitors") {
    // check timed out, unresponsive or un-started monitors
    // every 15 seconds
    scheduleAtFixedRate(new TimerTask {
      def run(): Unit = self ! CheckMonitors()
    }, 0L, 15000L)
  }

  /**
   * Hosts flagged on the previous watchdog run; only the watchdog timer thread reads or replaces
   * it.
   */
  private var monitoringFailedServers = scala.collection.mutable.HashSet[String]()
  private val monitoringWatchDog = new Timer("monitoringWatchDog") {
    // check active metered VC hosts for missing or unresponsive monitors
    // every hour
    scheduleAtFixedRate(new TimerTask {
      def run(): Unit = {
        try {
          // Only vCenters that are both active and metered are expected to have a monitor.
          val servers = transaction {
            UmSchema.vcServers.where(vc => vc.active === true and vc.meter === true).toVector
          }
          // next time failing monitors
          val monitoringFailedServersNext = mutable.HashSet[String]()
          servers.foreach { vc =>
            monitors.get(vc.host) match {
              // The watchdog passes true here, whereas the CheckMonitors handler passes false.
              case Some(evMon) => if (evMon.isUnresponsive(true)) {
                logInfo(s"Found VC host ${vc.host} monitor is Unresponsive. Will be checked soon")
                monitoringFailedServersNext += vc.host
                // Two-strike rule: for example, host A flagged in the run at hour 0 and again in
                // the run at hour 1 is reported at hour 1.
                if (monitoringFailedServers.contains(vc.host)) {
                  // log and report error the second time
                  val errMsg = s"VC host ${vc.host} without monitor was catched twice in the row. Reporting error..."
                  logError(errMsg)
                  UmHealth.reportUmHealthError("ERR_VCE")
                  // This return leaves run() entirely, so later servers go unchecked and the
                  // assignment to monitoringFailedServers is skipped, which leaves the previous
                  // set in place.
                  return
                }
              }
              // The host is active and metered but has no map entry at all.
              case None => {
                logInfo(s"Found VC host ${vc.host} without monitor. Will be checked soon")
                monitoringFailedServersNext += vc.host
                if (monitoringFailedServers.contains(vc.host)) {
                  // log and report error the second time
                  val errMsg = s"VC host ${vc.host} without monitor was catched twice in the row. Reporting error..."
                  logError(errMsg)
                  UmHealth.reportUmHealthError("ERR_VCE")
                  return
                }
              }
            }
          }
          // Replacing rather than merging means a host must be flagged on two consecutive runs,
          // and a host that recovers drops out of the set.
          monitoringFailedServers = monitoringFailedServersNext
        } catch {
          // The return inside the foreach closure is carried by a ControlThrowable; rethrowing it
          // lets run() return normally instead of logging it as an error.
          case e: ControlThrowable => throw e
          // Any other failure reports ERR_VCE and leaves the previous set unchanged, because the
          // assignment above is never reached.
          case e: Throwable =>
            logError("monitoringWatchDog got unexpected error", e)
            UmHealth.reportUmHealthError("ERR_VCE")
        }
      }
    }, 0L, 3600000L) // 1 hour
  }

  private val checkConnectivityToDisabledByUMProducts = new Timer("checkConnectivityToDisabledByUMProducts") {
    // Read once, at construction; for example, 2 hours gives a period of 3600000 * 2 = 7200000 ms.
    // Timer rejects a period of zero or less, so the value must be positive.
    private val disabledProductsThreadTimeInHours = InitParams.disabledProductsThreadTimeInHours
    scheduleAtFixedRate(new TimerTask {
      def run(): Unit = {
        // The three product types are checked in this order. An exception from one skips the
        // remaining checks until the next run.
        try {
          checkConnectivityToDisabledByUMvCenterServers(disabledProductsThreadTimeInHours)
          checkConnectivityToDisabledByUMNsxServers(disabledProductsThreadTimeInHours)
          checkConnectivityToDisabledByUMvROpsServers(disabledProductsThreadTimeInHours)
        } catch {
          case e: Exception =>
            logError("checkConnectivityToDisabledByUMProducts got unexpected error", e)
        }
      }
    }, 0L, 3600000 * disabledProductsThreadTimeInHours) // how many milliseconds between each the task is triggered.
  }

  /**
   * Loads the inactive vCenters with decrypted credentials and reads the IDs stored under the
   * disabled.vc.id. prefix. For each ID that matches an inactive server, it tests a login: a
   * failure sends an alert, and a success reactivates the server and starts monitoring it. IDs
   * with no matching inactive server are skipped, and a non-numeric ID makes toInt throw, which
   * ends this run.
   */
  private def checkConnectivityToDisabledByUMvCenterServers(hours : Int): Unit = {
    val allInactiveVCServers = inTransaction {
      VcServer.fetchInactiveDecrypted().toSet.map { vCenter: VcServer => VcServerT(vCenter) }
    }
    val disabledVCIds = KeyValueStore.getAllValues("disabled.vc.id.")

    if (!disabledVCIds.isEmpty) {
      logInfo("Try starting event monitors for disabled by Usage Meter vCenters.")
      for (vcId <- disabledVCIds) {
        for (vcServer <- allInactiveVCServers) {
          if (vcServer.id == vcId.toInt) {
            val vcHost = vcServer.host
            // The login test uses the credentials decrypted by fetchInactiveDecrypted.
            LoginTester.test(vcHost, vcServer.port , vcServer.userName, vcServer.password) match {
              case Left(errorMsg) =>
                logError(s"Usage Meter cannot connect to vCenter server $vcHost. Reason: $errorMsg")
                val subj = Alerter.UNABLE_TO_RECONNECT_SUBJECT.format("vCenter", vcHost)
                val body = Alerter.UNABLE_TO_RECONNECT_BODY.format("vCenter", vcHost, hours)
                // The predicate always returns true, so this alert is sent whatever each alert
                // setting says.
                Alerter.send(subj, body, alertsSetting => true)
              case Right(_) =>
                // Reactivation and removal of the disabled and failure-count keys commit together
                // in one transaction.
                transaction {
                  UmSchema.vcServers.where(vc => vc.id === vcServer.id).headOption foreach { vc =>
                    vc.activate(true)
                  }
                  KeyValueStore.deleteValue("disabled.vc.id." + vcServer.id.toString)
                  KeyValueStore.deleteValue("failures.count.vc." + vcServer.id.toString)
                }
                State.changeServers(Seq(vcServer), false)
                val subj = Alerter.RESUMING_PRODUCT_SUBJECT.format("vCenter", vcHost)
                val body = Alerter.RESUMING_PRODUCT_BODY.format("vCenter", vcHost)
                Alerter.send(subj, body, alertsSetting => true)
                // Only the vCenter path starts a monitor; it does so through a message, so the map
                // is updated inside receive.
                Collector.eventMonitors ! StartMonitoring(vcServer)
            }
          }
        }
      }
    }
  }

  /**
   * Same flow as the vCenter check, for NSX servers under the disabled.nsx.id. prefix, using
   * NsxCollector's credential test; a success does not start any event monitor.
   */
  private def checkConnectivityToDisabledByUMNsxServers(hours : Int): Unit = {
    val allInactiveNsxServers = inTransaction {
      NsxServer.fetchInactiveDecrypted().toSet.map { nsx: NsxServer => NsxServerT(nsx) }
    }
    val disabledNsxIds = KeyValueStore.getAllValues("disabled.nsx.id.")

    if (!disabledNsxIds.isEmpty) {
      logInfo("Try to enable the disabled due to failures by Usage Meter NSX servers.")
      for (nsxId <- disabledNsxIds) {
        for (nsxServer <- allInactiveNsxServers) {
          if (nsxServer.id == nsxId.toInt) {
            val nsxHost = nsxServer.host
            NsxCollector.testCredentials(nsxHost, nsxServer.port, nsxServer.userName, nsxServer.password) match {
              case Left(errorMsg) =>
                logError(s"Usage Meter cannot connect to NSX server $nsxHost. Reason: $errorMsg")
                val subj = Alerter.UNABLE_TO_RECONNECT_SUBJECT.format("NSX", nsxHost)
                val body = Alerter.UNABLE_TO_RECONNECT_BODY.format("NSX", nsxHost, hours)
                Alerter.send(subj, body, alertsSetting => true)
              case Right(_) =>
                transaction {
                  UmSchema.nsxServers.where(nsx => nsx.id === nsxServer.id).headOption foreach { nsx =>
                    nsx.activate(true)
                  }
                  KeyValueStore.deleteValue("disabled.nsx.id." + nsxServer.id.toString)
                  KeyValueStore.deleteValue("failures.count.nsx." + nsxServer.id.toString)
                }
                State.changeServers(Seq(nsxServer), false)
                val subj = Alerter.RESUMING_PRODUCT_SUBJECT.format("NSX", nsxHost)
                val body = Alerter.RESUMING_PRODUCT_BODY.format("NSX", nsxHost)
                Alerter.send(subj, body, alertsSetting => true)
            }
          }
        }
      }
    }
  }

  /**
   * Same flow for vROps servers under the disabled.vrops.id. prefix, using VropsCredentialsCheck;
   * a success does not start any event monitor.
   */
  private def checkConnectivityToDisabledByUMvROpsServers(hours : Int): Unit = {
    val allInactiveVROpsServers = inTransaction {
      VcopsServer.fetchInactiveDecrypted().toSet.map { vrops: VcopsServer => VcopsServerT(vrops) }
    }
    val disabledVROpsIds = KeyValueStore.getAllValues("disabled.vrops.id.")

    if (!disabledVROpsIds.isEmpty) {
      logInfo("Try to enable disabled due to failures by Usage Meter vROps servers.")
      for (vROpsId <- disabledVROpsIds) {
        for (vROpsServer <- allInactiveVROpsServers) {
          if (vROpsServer.id == vROpsId.toInt) {
            val vRopsHost = vROpsServer.host
            VropsCredentialsCheck.checkVcOpsCredentials(CheckVcopsCreds(vROpsServer)) match {
              case Left(errorMsg) =>
                logError(s"Usage Meter cannot connect to vROps server $vRopsHost. Reason: $errorMsg")
                val subj = Alerter.UNABLE_TO_RECONNECT_SUBJECT.format("vROps", vRopsHost)
                val body = Alerter.UNABLE_TO_RECONNECT_BODY.format("vROps", vRopsHost, hours)
                Alerter.send(subj, body, alertsSetting => true)
              case Right(_) =>
                transaction {
                  UmSchema.vcopsServers.where(vrops => vrops.id === vROpsServer.id).headOption foreach { vrops =>
                    vrops.activate(true)
                  }
                  KeyValueStore.deleteValue("disabled.vrops.id." + vROpsServer.id.toString)
                  KeyValueStore.deleteValue("failures.count.vrops." + vROpsServer.id.toString)
                }
                State.changeServers(Seq(vROpsServer), false)
                val subj = Alerter.RESUMING_PRODUCT_SUBJECT.format("vROps", vRopsHost)
                val body = Alerter.RESUMING_PRODUCT_BODY.format("vROps", vRopsHost)
                Alerter.send(subj, body, alertsSetting => true)
            }
          }
        }
      }
    }
  }

  override def receive: Receive = {
    case StartMonitoring(vcServer) =>
      val host = vcServer.host
      // Starting is idempotent per host. A second StartMonitoring for a host already monitored with
      // the same entry is ignored; a changed entry (a saved server) replaces the monitor.
      monitors.get(host).filter(_.vcServer != vcServer).foreach { old =>
        old.stop()
        monitors -= host
      }
      // After a changed entry is removed this is false, so a new monitor is built; an identical
      // entry keeps the old monitor.
      if (!monitors.contains(host)) {
        val monitor = new EventMonitor(vcServer)
        monitors += (host -> monitor)
        // The entry is added before the task is submitted, so a later CheckMonitors already sees
        // the new monitor.
        threadPool.submit(monitor)
      }
    // Monitors are matched by host only; a host with no monitor makes this a no-op.
    case StopMonitoring(vcServer) =>
      val host = vcServer.host
      val opMonitor = monitors.get(host)
      opMonitor.foreach { monitor =>
        monitor.stop()
        monitors -= host
      }
    case CheckMonitors(killAll) =>
      // EM.reset sets killAll and replaces every monitor; the periodic check replaces only those
      // where isUnresponsive(false) holds.
      val replaceMonitors = (if (killAll) monitors.values else monitors.values.filter(_.isUnresponsive(false)))
      // Sorting by host fixes the replacement order. The collection comes from a snapshot of the
      // immutable map, so removing entries inside the loop does not disturb it.
      replaceMonitors.toSeq.sortBy(_.vcServer.host).foreach { rm =>
        rm.stop()
        val host = rm.vcServer.host
        logInfo(s"Replacing unresponsive monitor for $host")
        monitors -= host
        // The restart prefers the current entry in State.vcServers and falls back to the old one.
        // It is handled after this message, and because the host was removed, it creates a fresh
        // monitor.
        self ! StartMonitoring(State.vcServers.getOrElse(host, rm.vcServer))
      }
    case Resync =>
      monitors.values.foreach(_.resync)
    // Timers are cancelled first so no new checks or messages arrive. The monitors are then
    // stopped, and shutdown lets running tasks finish but accepts no new ones.
    case StopAll =>
      timer.cancel()
      monitoringWatchDog.cancel()
      checkConnectivityToDisabledByUMProducts.cancel()
      monitors.values.foreach(_.stop())
      threadPool.shutdown()
    case umHealthPing(respondStr) =>
      // Health ping: the given string is echoed back to the sender.
      sender() ! respondStr
  }

  // Registration happens at the end of construction under a fixed ObjectName, so JMX rejects a
  // second instance in the same JVM.
  ManagementFactory.getPlatformMBeanServer.registerMBean(
    EM(), new ObjectName("com.vmware.cloud.usgmtr.collect.vc:type=EventMonitors"))
}
