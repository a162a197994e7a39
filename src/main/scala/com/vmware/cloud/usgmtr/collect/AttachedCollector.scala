/*
 * Runs a collection pass, either once or once per server, between start and stop notices, and
 * turns any thrown failure into a queued CollectionMsg. withNotices and forAllServers share one
 * order: record the start time, call noteStarting, run the work under Try, call processResult,
 * then call noteStopping with the elapsed period. noteStarting and noteStopping log and pass true
 * or false to the optional listener.
 */
package com.vmware.cloud.usgmtr.collect

import scala.util.{Failure, Success, Try}

import org.joda.time.Period
import org.scala_tools.time.Imports._
import scalaz.Scalaz._

import com.vmware.cloud.usgmtr.apimsg.ServerT
import com.vmware.cloud.usgmtr.commons.{Loggable, Products, ServerType, TimeUtil, UmMessageType}
import com.vmware.cloud.usgmtr.schema.CollectionMsg

/** Represents all collection that is attached to data center, i.e. not runs externally.
  */
abstract class AttachedCollector(serverType: ServerType.Value)
  extends UmServiceNotifier with Loggable
{
  protected val name = com.vmware.cloud.usgmtr.commons.Products.names(serverType)
  /**
   * The listener gets true when a run starts and false when it ends; none means only logging
   * happens.
   */
  var startStopListener: Option[(Boolean) => Unit] = none

  def noteStarting() {
    logInfo(name + " collection starting")
    startStopListener foreach {_(true)}
  }

  def noteStopping(startTime: DateTime) {
    logInfo(name + " collection done in " +
      Collector.periodFormatter.print(new Period(startTime, DateTime.now)))
    startStopListener foreach {_(false)}
  }

  def withNotices[A](fn: => A)(implicit messages: CollectionMsgQueue): Try[A] = {
    val startTime = DateTime.now
    noteStarting()
    // The Try wrapper lets a failed run still reach noteStopping, and the caller gets the Failure
    // back.
    val result = Try[A]({fn})
    processResult(result)
    noteStopping(startTime)
    result
  }

  def forAllServers[A <: ServerT, B](fn: (A) => B)
                                    (implicit servers: Iterable[A],
                                     messages: CollectionMsgQueue) {
    // An empty server list makes no start or stop notice and calls no listener.
    if (servers.nonEmpty) {
      val startTime = DateTime.now
      noteStarting()
      servers foreach {
        // Each server's failure is queued on its own and the loop goes on, so one bad server does
        // not skip the rest.
        server => processResult(Try[B]({fn(server)}))
      }
      noteStopping(startTime)
    }
  }

  /**
   * Unlike processResult, this records the hostname and only logs and queues, sending no notice.
   */
  def enqueueError(hostname: String, msg: String, messages: CollectionMsgQueue) {
    val collectionMsg = CollectionMsg(
      0,
      0,
      Some(TimeUtil.tsNow),
      Some(serverType.id),
      Some(hostname),
      msg
    )
    logError(collectionMsg)
    messages += collectionMsg
  }

  private def processResult[A](a: Try[A])(implicit messages: CollectionMsgQueue) {
    a match {
      case Success(_) =>
      case Failure(e) =>
        val message = s"$name collection failed: $e"
        messages += CollectionMsg(
          0,
          0,
          Some(TimeUtil.tsNow),
          Some(serverType.id),
          None,
          message
        )
        logError(message, e)
        sendNotice(message, UmMessageType.Error)
    }
  }
}
