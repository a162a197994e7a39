package com.vmware.cloud.usgmtr.rest

import net.liftweb.http.Req
import org.squeryl.PrimitiveTypeMode._
import org.squeryl.Table

import scala.language.reflectiveCalls

/** Rows of a table named by the values of a request parameter. */
object MatchingTableObjects {
  type Named = { def name: String }

  /**
   * Left(None) when the request has no `param`; Left(Some(rows)) with the rows whose `name` is one
   * of its values; Right(error) when a value names no row.
   */
  def get[T <: Named](req: Req, param: String, table: Table[T], name: Named => String): Either[Option[Seq[T]], String] =
    req.params.get(param) match {
      case None => Left(None)
      case Some(values) =>
        val rows = table.toSeq
        values.find(v => !rows.exists(name(_) == v)) match {
          case Some(unknown) => Right(s"No $param named $unknown")
          case None => Left(Some(rows.filter(r => values.contains(name(r)))))
        }
    }
}
