/*
 * Lets threads append CollectionMsg values to a lock-free queue and iterate over them in insertion
 * order.
 */
package com.vmware.cloud.usgmtr.collect

import java.util.concurrent.ConcurrentLinkedQueue

import com.vmware.cloud.usgmtr.schema.CollectionMsg

import scala.collection.JavaConversions._

case class CollectionMsgQueue() extends Iterable[CollectionMsg] {

    /**
     * Iteration is weakly consistent, so messages appended during it may be missed.
     */
    override def iterator: Iterator[CollectionMsg] = messages.iterator

    private val messages = new ConcurrentLinkedQueue[CollectionMsg]

    def +=(message: CollectionMsg) = {
        this.messages.add(message)
    }
}
