package com.vmware.cloud.usgmtr.commons.umhealth

import com.vmware.cloud.usgmtr.commons.Loggable

/** Receives the error codes (such as ERR_DBC) that make the health check fail. */
trait UmHealth {
  def reportUmHealthError(errCode: String): Unit
}

/** Passes reported errors on to the registered processor; with none registered they are only logged. */
object UmHealth extends Loggable {
  @volatile private var processor: Option[UmHealth] = None

  def setUmHealthErrorProcessor(p: UmHealth): Unit = processor = Some(p)

  def reportUmHealthError(errCode: String): Unit = {
    logWarn(s"Health error reported: $errCode")
    processor.foreach(_.reportUmHealthError(errCode))
  }
}
