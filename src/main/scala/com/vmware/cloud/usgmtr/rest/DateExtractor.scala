package com.vmware.cloud.usgmtr.rest

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

import scala.util.Try

/** Reads request parameters given as yyyymmddhh. */
class DateExtractor(params: Map[String, List[String]]) {
  private val format = DateTimeFormat.forPattern("yyyyMMddHH")

  /** The parameter's first value as a time; None when it is absent or not of that form. */
  def extract(name: String): Option[DateTime] =
    params.get(name).flatMap(_.headOption).flatMap(v => Try(format.parseDateTime(v)).toOption)
}
