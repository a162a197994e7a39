package com.vmware.cloud.usgmtr.commons.umhealth

import java.util.concurrent.{Executors, TimeUnit}

import scala.concurrent.Await
import scala.concurrent.duration._

import akka.actor.ActorRef
import akka.pattern.ask
import akka.util.Timeout

import com.vmware.cloud.usgmtr.commons.{Loggable, NamedThreadFactory}

/**
 * Pings monitored actors with umHealthPing(name) once per timeout. An actor that does not answer
 * with the name within the timeout is reported to UmHealth as ERR_<name>.
 */
object ActorHealthChecker extends Loggable {
  private val scheduler =
    Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("ActorHealthChecker", daemon = true))

  def addActor2Monitor(actor: ActorRef, timeoutSecs: Int, name: String): Unit = {
    scheduler.scheduleWithFixedDelay(new Runnable {
      def run(): Unit = if (!answers(actor, timeoutSecs, name)) UmHealth.reportUmHealthError("ERR_" + name)
    }, timeoutSecs, timeoutSecs, TimeUnit.SECONDS)
  }

  private def answers(actor: ActorRef, timeoutSecs: Int, name: String): Boolean = {
    val timeout = timeoutSecs.seconds
    try Await.result(actor.ask(umHealthPing(name))(Timeout(timeout)), timeout) == name
    catch {
      case e: Exception =>
        logError(s"Actor $name did not answer the health ping within $timeoutSecs s", e)
        false
    }
  }
}
