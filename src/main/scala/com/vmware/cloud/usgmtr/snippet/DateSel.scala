package com.vmware.cloud.usgmtr.snippet

import org.scala_tools.time.Imports._

trait DateSelMethods {
  /**
   * Newest year first, back to 2009 inclusive.
   */
  protected def getYears = (2009 to DateTime.now.year.get).toList.reverse
  /**
   * Month number as the option value, its name in the default locale as the label.
   */
  protected def getMonths = 1 to 12 map {mo => (mo.toString,
                               DateTime.now.withMonth(mo).month.getAsText)}
  protected def getCurrentMonth = DateTime.now.month.get
}

/**
 * Stores the internal state of the month selection drop-down
 * XXX day isn't implemented. always works on month granularity.
 */
trait DateSel extends DateSelMethods {
  /**
   * State variables
   */
  protected var year = DateTime.now.year.get
  protected var month = DateTime.now.month.get
}
