/*
 * Schedules and runs the periodic usage collections. A primary collection runs every 60 minutes
 * and an optional PH collection runs at an interval set in InitParams; each is driven by a daemon
 * Timer kept in a shared list, so stop and reschedule can cancel them. Primary and special
 * collections share an AtomicBoolean lock, so only one of them runs at a time. A saving collection
 * starts the product collectors in parallel on a fixed thread pool and waits for them up to a time
 * limit. It then sends the collected messages to the internal API actor and emails a summary.
 */
package com.vmware.cloud.usgmtr.collect

import java.sql.Timestamp
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.{Executors, TimeUnit}
import java.util.{Timer, TimerTask}

import akka.actor.{ActorRef, ActorSystem, Props}
import akka.pattern.ask
import com.vmware.cloud.usgmtr.apimsg.{NotifyCollectionFinished, VcServerT, EmailReply}
import com.vmware.cloud.usgmtr.collect.vc.events.{EventMonitors, StopAll}
import com.vmware.cloud.usgmtr.collect.vc.{CollectorSaver, ExtensionInfo, VCenterCollector, VcLicenseAndExtInfo}
import com.vmware.cloud.usgmtr.collect.vcd.Vcd
import com.vmware.cloud.usgmtr.collect.vcac.VcacCollector
import com.vmware.cloud.usgmtr.collect.desktone.DesktoneCollector
import com.vmware.cloud.usgmtr.collect.nsx.NsxCollector
import com.vmware.cloud.usgmtr.collect.vcav.collector.VcavCollector
import com.vmware.cloud.usgmtr.collect.srm.SrmCollector
import com.vmware.cloud.usgmtr.collect.vsan.VsanCollector
import com.vmware.cloud.usgmtr.commons._
import com.vmware.cloud.usgmtr.schema
import com.vmware.cloud.usgmtr.schema.{KeyValueStore, Provider}
import com.vmware.cloud.usgmtr.collect.vrops.Vrops
import com.vmware.cloud.usgmtr.collect.vcops.Vcops
import com.vmware.cloud.usgmtr.util.InitParams
import com.vmware.cloud.usgmtr.commons.umhealth.ActorHealthChecker
import com.vmware.ph.common.net.ProxySettings
import com.vmware.um.phservice.collector.PhUmCollector
import org.joda.time.format.PeriodFormatterBuilder
import org.joda.time.Period
import org.scala_tools.time.Imports._
import scalaz.Scalaz._

import scala.collection.JavaConverters._
import scala.collection.mutable.ListBuffer
import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, ExecutionContextExecutor, Future, TimeoutException, future}

/**
 * Loading this object has side effects: it sets State.providerId, builds the thread pool and the
 * actor system, and registers three actors with the health checker.
 */
object Collector extends UmServiceNotifier with Loggable with Encryptable {
  /**
   * Target actor for send and sendAndWait; until it is set, both calls only log an error.
   */
  var opInternalApi: Option[ActorRef] = None

  def start() {
    logInfo("Starting")
    scheduleCollecting(defaultCollectionOptions)
  }

  def stop() {
    logInfo("Stopping")
    eventMonitors ! StopAll
    cancelCollectionTimers()
  }

  /**
   * Order matters: start does not cancel existing timers, so stop must run first or every timer
   * would be scheduled twice.
   */
  def restart() {
    stop()
    start()
  }

  var opEmailReply: Option[EmailReply] = None

  def send(msg: AnyRef) {
    opInternalApi match {
      case Some(api) => api ! msg
      case _ => logError("internalApi not yet set")
    }
  }

  /**
   * The same timeout bounds both the ask and the wait, and the result is the completed Try of the
   * reply. With no actor set, the result is whatever logError returns, so the method's type is
   * loose.
   */
  def sendAndWait(msg: AnyRef, timeoutMS: Long) = {
    opInternalApi match {
      case Some(api) => {
        Await.ready(api.ask(msg)(timeoutMS.milliseconds), timeoutMS.milliseconds).value.get
      }
      case _ => logError("internalApi not yet set")
    }
  }

  /**
   * Cancelling before scheduling keeps a single timer per collection type.
   */
  def reschedule() {
    cancelCollectionTimers()
    scheduleCollecting(defaultCollectionOptions)
  }

  var hourlyCollectorThreads = 20
  State.providerId = 1

  /**
   * Every timer created by scheduleTaskAtInterval is appended here, and cancelCollectionTimers
   * cancels and empties it.
   */
  private val collectionTimers = Some(new ListBuffer[Timer])
  /**
   * Incremented once per saving collection in collectAll.
   */
  private var dailyCollectCounter: Int = 0
  /**
   * When set, notifyAndCollect calls it with true before a collection and with false after it.
   */
  var startStopListener: Option[(Boolean) => Unit] = none[(Boolean) => Unit]
  /**
   * The pool size is read once at initialization, so it has max(20, 2) = 20 threads; later changes
   * to hourlyCollectorThreads have no effect. Implicit for every future call here, and also passed
   * to VCenterCollector.processVcs.
   */
  implicit val ec: ExecutionContextExecutor = ExecutionContext.fromExecutor(Executors.newFixedThreadPool(
    math.max(hourlyCollectorThreads, 2), new NamedThreadFactory("Collector")))
  private val collectionBusy = new AtomicBoolean()

  /**
   * Returns true only for the caller that flipped the flag from false to true. That caller owns
   * the lock and must release it with unlockCollection in a finally block.
   */
  def lockCollection() = collectionBusy.compareAndSet(false, true)

  def testIfLockedCollection() = collectionBusy.get()

  def unlockCollection() {
    collectionBusy.set(false)
  }

  /**
   * The first busy check is only a quick test: the future tries lockCollection again and may still
   * lose the race. In that case it sends the warning, but this method has already returned true.
   */
  def startSpecialCollection(options: VmCollectionOptions) = {
    if (testIfLockedCollection()) {
      sendNotice(
        "A special collection can not be started because the collector is busy",
        UmMessageType.Warning)
      false
    } else {
      future {
        if (lockCollection()) {
          try {
            val runDescrip = collectAllLogMsg(options)
            sendNotice("Starting: " + runDescrip, UmMessageType.Info, TypicalExpiresSecs)
            notifyAndCollect(options)
            sendNotice("Ending: " + runDescrip, UmMessageType.Info, TypicalExpiresSecs)
          } finally {
            unlockCollection()
          }
        } else {
          sendNotice(
            "A special collection can not be started because the collector is busy",
            UmMessageType.Warning)
        }
      }
      true
    }
  }

  private def scheduleCollecting(options: VmCollectionOptions) {
    schedulePrimaryCollection(options)
    schedulePhCollection(options)
  }

  private def schedulePrimaryCollection(options: VmCollectionOptions) {
    val intervalMinutes = 60
    val collectionType = "Primary"
    scheduleTaskAtInterval(
      options,
      new TimerTask {
        def run() {
          // Skip the run if this task starts more than one interval after it was scheduled.
          val intervalMs = intervalMinutes * 60 * 1000L
          // scheduleAtFixedRate runs delayed executions back to back to catch up, and this check
          // drops the stale ones. For example, a run due at 10:05 that starts at 11:06 is skipped.
          if (System.currentTimeMillis - scheduledExecutionTime > intervalMs) {
            logWarn("Collecting task starting late. Skipping.")
          } else {
            runIfNotBusy(1)
          }
        }

        // Blocks the timer thread and retries once a minute. Attempt 30 comes about 29 minutes
        // after the first, and when it also fails the run gives up with a warning.
        private def runIfNotBusy(attempt: Int) {
          // Retry if the collector is busy.
          if (lockCollection()) {
            try {
              notifyAndCollect(options)
            } finally {
              unlockCollection()
            }
          } else {
            logInfo(collectionType + " collection is being delayed")
            if (attempt >= 30) {
              sendNotice("Collection was delayed for too long. Giving up.",
                UmMessageType.Warning)
            } else {
              Thread.sleep(60 * 1000)
              runIfNotBusy(attempt + 1)
            }
          }
        }
      },
      intervalMinutes,
      State.collectionMinuteAfterHour,
      collectionType)
  }

  /**
   * The PH run is offset half an hour from the primary minute and wraps past the hour: a primary
   * minute of 50 gives a PH minute of 20. Its exceptions are caught so they cannot reach the
   * Timer's thread, which would stop the timer.
   */
  private def schedulePhCollection(options: VmCollectionOptions) {
    if (InitParams.phEnableVcCollector) {
      scheduleTaskAtInterval(
        options,
        new TimerTask {
          def run() {
            try {
              phCollectAndUpload
            } catch {
              case e: Exception => logError("PH collection failed: " + e.getMessage, e)
            }
          }
        },
        InitParams.phCollectionIntervalInMinutes,
        (State.collectionMinuteAfterHour + 30) % 60,
        "Ph")
    }
  }

  /**
   * The first run falls at collectionMinute of the current hour with seconds zeroed, then steps
   * forward by the interval until it is strictly after now. For example, at 10:40 with minute 15
   * and interval 60, 10:15 has passed, so the first run is at 11:15.
   */
  private def scheduleTaskAtInterval(
    options: VmCollectionOptions,
    timerTask: TimerTask,
    intervalInMinutes: Int,
    collectionMinute: Int,
    collectionType: String) {

    // A daemon timer thread does not keep the JVM alive.
    val collectionTimer = new Timer(collectionType + " collection timer", true)
    collectionTimers.foreach(_ += collectionTimer)

    val hmFmt = DateTimeFormat.forPattern("H:mm")
    case class StartAndInterval(startTime: DateTime, intervalMinutes: Int)
    val startAndInterval = {
      val now = DateTime.now
      def nextTime(d: DateTime): DateTime = {
        if (d > now) d else nextTime(d.plusMinutes(intervalInMinutes))
      }
      StartAndInterval(nextTime(now.withMinuteOfHour(collectionMinute).withSecondOfMinute(0)), intervalInMinutes)
    }
    logInfo(s"Scheduling $collectionType collections for ${hmFmt.print(startAndInterval.startTime)} and every ${startAndInterval.intervalMinutes} minutes thereafter")
    val intervalMs = startAndInterval.intervalMinutes.toLong * 60 * 1000
    collectionTimer.scheduleAtFixedRate(timerTask, startAndInterval.startTime.toDate, intervalMs)
  }

  /**
   * Catching Throwable makes sure the listener's false call is reached even when the collection
   * fails.
   */
  private def notifyAndCollect(options: VmCollectionOptions) {
    startStopListener.foreach(_(true))
    try {
      collectAll(options)
    } catch {
      case e: Throwable => logError(e.getMessage, e)
        sendNotice("An error occurred running a primary collection: " + e, UmMessageType.Error)
    }
    startStopListener.foreach(_(false))
  }

  def defaultCollectionOptions = VmCollectionOptions(true)

  def collectAllLogMsg(options: VmCollectionOptions) = {
    "Collecting" + (if (options.save) "" else " but not saving results")
  }

  /**
   * Zero fields are left out, and " and " joins the last two printed fields. For example, 1 hour 5
   * minutes 3 seconds prints as "1 hour, 5 minutes and 3 seconds".
   */
  val periodFormatter = new PeriodFormatterBuilder()
    .appendDays().appendSuffix(" day", " days").appendSeparator(", ", " and ")
    .appendHours().appendSuffix(" hour", " hours").appendSeparator(", ", " and ")
    .appendMinutes().appendSuffix(" minute", " minutes").appendSeparator(", ", " and ")
    .appendSeconds().appendSuffix(" second", " seconds")
    .toFormatter

  private case class ExtInfos(opSrmExt: Option[ExtensionInfo], opVcopsExt: Option[ExtensionInfo])

  private case class SrmInfo(vcServer: VcServerT, srmHostname: String)

  /**
   * Requires State.set. When options.save is false, only the start and duration are logged and no
   * collector runs.
   */
  private def collectAll(options: VmCollectionOptions) {
    if (!State.set) {
      logError("Configuration not yet retrieved")
    } else {
      logInfo(collectAllLogMsg(options))
      val startTime = DateTime.now

      logInfo(s"${AppInfo.titleWithCompany} ${AppInfo.versionTrimmed}")
      if (options.save) {
        val messages = new CollectionMsgQueue()
        dailyCollectCounter += 1

        // Each function runs in its own future. The last one chains the vCenter-based collectors
        // one after another, because Vcops, Vrops, Srm and Vsan all use the extension and license
        // info that processVcs returns.
        val collectorFunctions = Seq[() => Unit](
          () => Vcd.collect(State.vcdServers.values, messages),
          () => VcacCollector.collect(State.vcacServers.values, messages),
          () => DesktoneCollector.collect(State.desktoneServers.values, messages),
          () => {
            logInfo("Getting extension info and licenses from all vCenter Servers")
            val vcExtInfos: Iterable[VcLicenseAndExtInfo] = VCenterCollector.processVcs(
              ec = ec,
              messages = messages)

            logInfo("Starting to collect Vcops")
            collectVcops(vcExtInfos, messages)

            logInfo("Done with collecting Vcops. Starting to collect Vrops")
            collectVrops(vcExtInfos, messages)

            logInfo("Done with collection Vrops. Starting to collect Srm")
            collectSrm(vcExtInfos, messages)

            logInfo("Done with collecting Srm. Starting to collect Nsx")
            NsxCollector.collect(State.nsxServers.values, messages)

            logInfo("Done with collecting Nsx. Starting to collect Vsan")
            // Vsan receives no message queue, so any problems it finds are not added to this
            // collection's messages.
            collectVsan(vcExtInfos, TimeUtil.toTs(startTime))

            logInfo("Done with collecting Vsan. Starting to collect vCAv.")
            VcavCollector.collect(State.vcavServers.values, messages)

            logInfo("Done with collecting vCAv.")
            if (!InitParams.testDROff) {
              Vcd.collectDR(State.vcdServers.values, messages)
            }
          })

        // Future.sequence completes only when every function has finished or one has failed.
        // Await.ready does not rethrow a failed function's exception, so such failures are not
        // logged here.
        val fs = Future.sequence(collectorFunctions.map(f => {
          future {
            f()
          }
        }))

        try {
          // On timeout the unfinished futures keep running on ec and can still add to messages
          // after the notification below is sent.
          Await.ready(fs, scala.concurrent.duration.Duration(InitParams.collectionMaxDurationMinutes, TimeUnit.MINUTES))
        } catch {
          case e: TimeoutException => logError(
            s"Collection didn't finish within ${InitParams.collectionMaxDurationMinutes} minutes.", e)
            // Adding this message also makes the email subject report errors and sends the email
            // to recipients who asked for failed-collection alerts.
            messages += schema.CollectionMsg(
              0,
              0,
              Some(TimeUtil.toTs(startTime)),
              Some(ServerType.vcServers.id),
              Some("0.0.0.0"),
              "Collection didn't finish successfully. Please check the log.")
          case e: Exception => logError("Error during data collection", e)
        }

        send(new NotifyCollectionFinished(startTime, messages))

        sendEmailMsg(startTime, DateTime.now, messages)
      }
      logInfo("Done in " + periodFormatter.print(new Period(startTime, DateTime.now)))
    }
  }

  /**
   * Returns early, without uploading, when no provider record exists; the finally block still logs
   * the end. Other exceptions propagate to the caller, which for the timer task logs them.
   */
  def phCollectAndUpload: Unit = {
    logInfo("PH collection: Starting")
    try {
      //Step1: Prepare all the environment:
      val vcServerList = State.vcServers.values.toList.asJava

      // Check service provider set or not:
      val provider = Provider.get()
      if (provider.isEmpty) {
        logWarn("The service provider table has no record. One must go and add one from the UI.")
        return
      }

      // The instance id comes from the "UM_UUID" key in the key-value store.
      val instanceId = KeyValueStore.getValue("UM_UUID")
      val proxySettings = getProxySettings

      // Step2: Create the PH collector
      val umCollector = new PhUmCollector(
        proxySettings,
        InitParams.phCollectorId,
        instanceId,
        InitParams.phUploadEnv)

      // Step3: invoke UM collector to conduct collection and upload
      umCollector.runSingleCollectionAndUploadToVMware(vcServerList);

      logInfo("PH collection: Success")
    } finally {
      logInfo("PH collection: Ending")
    }
  }

  /**
   * Returns null when no proxy is stored, and that null is handed to PhUmCollector. The "https"
   * scheme is passed only when SSL is enabled; otherwise the constructor without a scheme is used.
   */
  def getProxySettings() = {
    val proxySettings = com.vmware.cloud.usgmtr.schema.ProxySettings.getProxySettings()
    if (proxySettings == null) {
      null
    } else {
      if (proxySettings.isSSLEnabled) {
        new ProxySettings("https", proxySettings.hostname, proxySettings.port, proxySettings.username, proxySettings.password)
      } else {
        new ProxySettings(proxySettings.hostname, proxySettings.port, proxySettings.username, proxySettings.password)
      }
    }
  }

  /**
   * An empty queue gives the subject "No Errors Detected". The predicate picks entries flagged for
   * successful collections when there are no messages, or for failed collections when there are.
   */
  private def sendEmailMsg(startTime: DateTime, endTime: DateTime, messages: Iterable[schema.CollectionMsg]) {
    val fmt = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")
    val anyErrors = if (messages.isEmpty) "No " else ""
    val subject = s"Usage Meter Hourly Collection, ${anyErrors}Errors Detected"
    val formattedStartTime = fmt.print(startTime)
    val duration = periodFormatter.print(new Period(startTime, endTime))
    val details =
      s"""
         |Usage Meter: ${Network.allIpAddresses}
         |Start time:  $formattedStartTime
         |Duration:    $duration
         |
      |${messages.mkString("\n")}
    """.stripMargin
    Alerter.send(
      subject,
      details,
      f => {
        (f.okCollection && messages.isEmpty) ||
          (f.failedCollection && messages.nonEmpty)
      })
  }

  /**
   * opSrmExt holds a collection, so one vCenter can yield several SRM servers, and they are
   * collected one after another. An exception here ends the rest of the vCenter chain: Nsx, Vsan,
   * vCAv and DR.
   */
  private def collectSrm(vcExtInfos: Iterable[VcLicenseAndExtInfo], messages: CollectionMsgQueue) {
    for {
      vcExtInfo <- vcExtInfos
      srmExts <- vcExtInfo.opSrmExt
      srmExt <- srmExts
    } {
      SrmCollector.collect(
        vcExtInfo.vcServer,
        srmExt.serverUrl,
        srmExt.version,
        messages)
    }
  }

  /**
   * Exceptions are logged as warnings, so the chain goes on to Srm.
   */
  private def collectVrops(vcExtInfos: Iterable[VcLicenseAndExtInfo], messages: CollectionMsgQueue) = {
    logInfo("entering collectvrops method in Collector class and the vc extension info " + vcExtInfos)
    try {
      //GET ALL THE VROPS EXTENSION KEYS
      def isVrops(extinfo: ExtensionInfo): Boolean = {
        logInfo("The vrops version is " + extinfo.version)
        // Compares only the first character: "6.0" counts as vROps, while "5.8" does not. An empty
        // version makes charAt throw, and the catch then skips all Vrops collection for this run.
        return extinfo.version.charAt(0) > '5'
      }
      val vropsExts = (for {
        vcExt <- vcExtInfos
        opsExt <- vcExt.opVcopsExt
        if (isVrops(opsExt))
      } yield opsExt.serverUrl.getHost -> VcAndVropsInfo(vcExt.vcServer.id, opsExt)).toMap

      logInfo("the vrops extension is " + vropsExts)
      logInfo("the list of vrops servers " + State.vcopsServers)
      Vrops.collect(State.vcopsServers.values, vropsExts, messages)

    } catch {
      case e: Exception => logWarn(e.getMessage, e)
    }

  }

  private def collectVcops(vcExtInfos: Iterable[VcLicenseAndExtInfo], messages: CollectionMsgQueue) = {

    // Only vCenters that have both a vcops extension and a license named LicenseName.Vcops are
    // included, and no version filter is applied. Duplicate hosts keep the last entry.
    val vcopsExtInfoByHostname = (for {
      vcExtInfo <- vcExtInfos
      vcopsExt <- vcExtInfo.opVcopsExt
      license <- vcExtInfo.licenses.find(_.productName == LicenseName.Vcops.toString)
    } yield vcopsExt.serverUrl.getHost -> VcAndVcopsInfo(vcExtInfo.vcServer.id, license, vcopsExt)).toMap

    Vcops.collect(
      State.vcopsServers.values,
      vcopsExtInfoByHostname,
      messages)
  }

  private def collectVsan(
    vcExtInfos: Iterable[VcLicenseAndExtInfo],
    collectTime: Timestamp):Unit = {
    for {
      // vCenters whose version starts with "4" are skipped. The others are always passed to
      // VsanCollector, even when no license matches and the set is empty.
      vcExtInfo <- vcExtInfos.filterNot(_.vcServer.version.startsWith("4"))
      licenses = {
        vcExtInfo.
          licenses.
          filter(_.licenseName.contains("SAN")).
          filterNot(_.licenseName.contains("Desktop")).
          filterNot(_.licenseName.contains("Branch Offices")).toSet
      }
    } VsanCollector.collect(vcExtInfo.vcServer, licenses, collectTime)
  }

  /**
   * Cancels every timer before clearing the list, so the next scheduling starts from an empty
   * list.
   */
  private def cancelCollectionTimers() {
    collectionTimers.foreach(_.foreach(_.cancel()))
    collectionTimers.foreach(_.clear())
  }

  type Hostname = String
  type VcopsMap = Map[Hostname, VcAndVcopsInfo]
  case class ExtResults(vcopsMap: VcopsMap, opSrmExtension: Option[ExtensionInfo])

  /**
   * Startup code.
   */
  private val system = ActorSystem()
  // Starts the event monitor actor.
  private[collect] val eventMonitors = system.actorOf(Props[EventMonitors], "eventMonitors")
  /**
   * Each of these actors lives in the actor system created when the object loads.
   */
  private[collect] val collectorSaver = system.actorOf(Props[CollectorSaver], "collectorSaver")
  /**
   * Starts the service push dispatcher actor.
   */
  val servicePushDispatcher = system.actorOf(Props[ServicePushDispatcher], "servicePushDispatcher")

  // Each actor is pinged with the same timeout and reported under a short label.
  ActorHealthChecker.addActor2Monitor(eventMonitors, InitParams.pingCollectorActorsTimeout, "ColEM")
  ActorHealthChecker.addActor2Monitor(collectorSaver, InitParams.pingCollectorActorsTimeout, "ColCS")
  ActorHealthChecker.addActor2Monitor(servicePushDispatcher, InitParams.pingCollectorActorsTimeout, "ColPD")
}

/**
 * save = false runs no collectors and only logs the start and duration.
 */
case class VmCollectionOptions(save: Boolean = true)
