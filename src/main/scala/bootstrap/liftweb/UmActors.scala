package bootstrap.liftweb

import akka.actor.{ActorRef, ActorSystem, Props}
import com.vmware.cloud.usgmtr.InternalApi
import com.vmware.cloud.usgmtr.apimsg.SetConfiguration
import com.vmware.cloud.usgmtr.collect.Collector
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.model.{CollectorConfiguration, VcenterSaver}
import com.vmware.cloud.usgmtr.report.AutoReportsRunner
import com.vmware.cloud.usgmtr.schema.Inventory
import com.vmware.cloud.usgmtr.snippet.OldDataDeleter

/**
 * The application's actors, which the UI sends to: start (after the database is ready: Db.initialize,
 * Db.waitForDatabaseReady) creates them, makes internalApi the collector's way in, and hands the
 * collector its configuration, so that the hourly collection and the vCenter Server monitors run;
 * stop stops the collector and the actors.
 */
object UmActors extends Loggable {
  private case class Refs(system: ActorSystem, internalApi: ActorRef, vcenterSaver: ActorRef, oldDataDeleter: ActorRef,
                          autoReportsRunner: ActorRef)

  @volatile private var refs: Option[Refs] = None

  def internalApi: ActorRef = started.internalApi
  def vcenterSaver: ActorRef = started.vcenterSaver
  def oldDataDeleter: ActorRef = started.oldDataDeleter
  def autoReportsRunner: ActorRef = started.autoReportsRunner

  private def started = refs.getOrElse(throw new IllegalStateException("UmActors.start has not run"))

  def start(): Unit = synchronized {
    if (refs.isEmpty) {
      val system = ActorSystem("usgmtr")
      Inventory.inventory = system.actorOf(Props[Inventory])
      val internalApi = system.actorOf(Props[InternalApi], "internalApi")
      refs = Some(Refs(system, internalApi, system.actorOf(Props(new VcenterSaver(internalApi)), "vcenterSaver"),
        system.actorOf(Props[OldDataDeleter], "oldDataDeleter"), system.actorOf(Props[AutoReportsRunner], "autoReportsRunner")))
      Collector.opInternalApi = Some(internalApi)
      logInfo("Handing the collector its configuration")
      Collector.servicePushDispatcher ! SetConfiguration(CollectorConfiguration.configuration)
    }
  }

  def stop(): Unit = synchronized {
    refs.foreach { r =>
      Collector.stop()
      Collector.opInternalApi = None
      r.system.shutdown()
      r.system.awaitTermination()
    }
    refs = None
  }
}
