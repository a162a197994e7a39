package com.vmware.cloud.usgmtr.util

import com.vmware.cloud.usgmtr.commons.Countries
import com.vmware.cloud.usgmtr.schema._
import com.vmware.cloud.usgmtr.report.defs.ReportDefinition
import scalaz.Scalaz._

import scala.xml.Elem

object ModelToXml {

  private def getLink(method: String, rel: String, entity: String, id: Int): Elem = {
    <link method={method} rel={rel} href={"/api/" + entity + "/" + id.toString}/>
  }

  def customerWithLocationAsXml(customer: Customer, opLocation: Option[CustomerLocation]) = {
    val country = opLocation.map { x => <country>{~Countries.namesByCode.get(x.countryCode)}</country> } getOrElse xml.NodeSeq.Empty
    val postalCode = opLocation.map { x => <postalCode>{x.postalCode}</postalCode> } getOrElse xml.NodeSeq.Empty
    <customer>
    <id>{customer.id}</id>
    <name>{customer.name}</name>
    {country}
    {postalCode}
    </customer>
  }

  def reportAsXml(report: ReportDefinition) =
    <report>
      {getLink("get", report.title, "report", report.id)}
    </report>

}
