package com.vmware.cloud.usgmtr.schema

import org.squeryl.PrimitiveTypeMode._
import org.squeryl.KeyedEntity
import UmSchema._
import java.text.NumberFormat

case class ReportSettings (
  id: Int,
  perVmMemCapMb: Int) extends KeyedEntity[Int] {
  def capToGbString: String = {
    ReportSettings.capFormatter.format(perVmMemCapMb / 1024.0)
  }
}

object ReportSettings {
  /**
   * The current report settings, loaded from the settings row with id 1.
   */
  private var currentReportSettings: ReportSettings = inTransaction {
    reportSettings.lookup(1).get
  }

  def get: ReportSettings = currentReportSettings

  def update(reportSettings: ReportSettings) {
    inTransaction {
      UmSchema.reportSettings.update(reportSettings)
    }
    // The cache changes only after the database update returns without throwing.
    currentReportSettings = reportSettings
  }

  val capFormatter = {
    val f = NumberFormat.getInstance()
    f.setMaximumFractionDigits(3)
    f
  }

  /**
   * Parses a string representing the per-vm memory cap in gigabytes into an integer megabyte value.
   * At most 3 digits after the decimal point are used. Any digits after the third are ignored.
   * 
   * Returns None if the string argument is not a valid number.
   */
  def parseCapGbStringToMbInt(cap: String): Option[Int] = {
    try {
      // Parsed only to reject non-numbers; the value itself is recomputed from the truncated text.
      val d = cap.toDouble
      val dp = cap.indexOf('.')
      // Keeps at most three decimals: "1.23456" becomes "1.234", giving 1.234 * 1024 = 1263.616,
      // rounded to 1264 MB.
      val truncatedCap = if (dp == -1) cap else cap.substring(0, math.min(dp + 4, cap.length))
      Some((truncatedCap.toDouble * 1024).round.toInt)
    } catch {
      case e: NumberFormatException => None
    }
  }
}
