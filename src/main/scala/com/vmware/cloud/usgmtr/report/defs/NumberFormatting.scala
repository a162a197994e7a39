/*
 * Gives reports a helper that optionally renders numbers as locale-formatted text.
 */
package com.vmware.cloud.usgmtr.report.defs

import java.text.NumberFormat

trait NumberFormatting {
  private val fmt = NumberFormat.getInstance()
  fmt.setMaximumFractionDigits(2)

  /**
   * When formatted is false the value comes back unchanged; otherwise it becomes a string capped
   * at two fraction digits by default.
   */
  protected def fmtNum[T](formatted: Boolean, formatter: NumberFormat = fmt)(num: T) = if (formatted) formatter.format(num)
  else num
}
