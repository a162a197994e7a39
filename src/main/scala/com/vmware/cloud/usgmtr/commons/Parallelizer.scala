package com.vmware.cloud.usgmtr.commons

import java.util.concurrent.{Callable, Executors}

import scala.collection.JavaConverters._

/** Runs a function over items on a pool of at most maxThreads threads. */
object Parallelizer {
  /** Returns the results in the order of the items; the first failure is thrown once all have run. */
  def run[A, B](name: String, maxThreads: Int, items: Seq[A], fn: A => B): Seq[B] = {
    if (items.isEmpty) return Seq()
    val pool = Executors.newFixedThreadPool(math.min(maxThreads, items.size), new NamedThreadFactory(name))
    try {
      val tasks = items.map(item => new Callable[B] { def call(): B = fn(item) })
      pool.invokeAll(tasks.asJava).asScala.map(_.get).toVector
    } finally {
      pool.shutdown()
    }
  }
}
