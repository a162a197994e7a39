/*
 * Passes messages straight to Collector's send and sendAndWait, with a millisecond timeout for
 * sendAndWait.
 */
package com.vmware.cloud.usgmtr.collect

private[collect] object ServiceSender {
  def send(what: AnyRef): Unit = {
    Collector.send(what)
  }
  def sendAndWait(what: AnyRef, timeoutMS: Long): Any = {
    Collector.sendAndWait(what, timeoutMS)
  }
}
