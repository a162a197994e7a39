package com.vmware.cloud.usgmtr.commons

import java.util.concurrent.{Executors, ThreadFactory}
import java.util.concurrent.atomic.AtomicInteger

/**
 * Names the pool's threads name-1, name-2 ..., so they can be told apart in logs and dumps; daemon
 * threads do not keep the program running.
 */
class NamedThreadFactory(name: String, daemon: Boolean = false) extends ThreadFactory {
  private val count = new AtomicInteger()

  def newThread(r: Runnable): Thread = {
    val t = Executors.defaultThreadFactory.newThread(r)
    t.setName(s"$name-${count.incrementAndGet()}")
    t.setDaemon(daemon)
    t
  }
}
