/*
 * Registers an answering actor and a silent actor with ActorHealthChecker as Ans and Sil, each
 * with argument 1. Error codes are collected through a UmHealth processor that is set globally.
 * The test polls for up to 6 s for ERR_Sil and then expects that code alone, so Ans must never be
 * reported. The actor system is shut down in finally.
 */
package com.vmware.cloud.usgmtr.commons.umhealth

import java.util.concurrent.ConcurrentLinkedQueue

import scala.collection.JavaConverters._

import akka.actor.{Actor, ActorSystem, Props}
import org.junit.Assert._
import org.junit.Test

class Answering extends Actor {
  /**
   * Replies to a umHealthPing with the string that the ping carries.
   */
  def receive = { case umHealthPing(respondStr) => sender() ! respondStr }
}

class Silent extends Actor {
  /**
   * Accepts every message and answers none.
   */
  def receive = { case _ => }
}

class ActorHealthCheckerTest {
  @Test def anActorThatDoesNotAnswerIsReported(): Unit = {
    val reported = new ConcurrentLinkedQueue[String]()
    UmHealth.setUmHealthErrorProcessor(new UmHealth {
      def reportUmHealthError(errCode: String): Unit = reported.add(errCode)
    })
    val system = ActorSystem("health")
    try {
      ActorHealthChecker.addActor2Monitor(system.actorOf(Props[Answering]), 1, "Ans")
      ActorHealthChecker.addActor2Monitor(system.actorOf(Props[Silent]), 1, "Sil")
      val deadline = System.currentTimeMillis + 6000
      while (!reported.contains("ERR_Sil") && System.currentTimeMillis < deadline) Thread.sleep(100)
      // distinct accepts ERR_Sil being reported more than once.
      assertEquals(List("ERR_Sil"), reported.asScala.toList.distinct)
    } finally {
      system.shutdown()
    }
  }
}
