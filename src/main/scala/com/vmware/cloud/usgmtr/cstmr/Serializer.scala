/*
 * Converts customers and their VM rules to and from tab-separated text, one record per line. The
 * export methods query the schema tables, join each record's fields with tabs and join records
 * with newlines. The import methods each parse a single line and return Some error message on
 * failure or None on success. Customer import either inserts a new customer or brings the existing
 * customer's first location into line with the input. Rule import resolves the customer, the
 * vCenter host and the enum names before handing off to RuleManager.createRule.
 */
package com.vmware.cloud.usgmtr.cstmr

import org.squeryl.PrimitiveTypeMode._
import com.vmware.cloud.usgmtr.schema.UmSchema._
import com.vmware.cloud.usgmtr.schema._
import com.vmware.cloud.usgmtr.snippet.Authenticator._
import com.vmware.cloud.usgmtr.custvm.{RuleManager, RuleCreationError, RuleAlreadyExists}
import com.vmware.cloud.usgmtr.commons.{Loggable, Countries}
import scala.collection.Seq._
import scalaz._
import Scalaz._

class Serializer extends Loggable {

  def exportCustomers(): String = {
    // A customer without a location still yields three fields, with the last two empty, e.g.
    // "X\t\t".
    val customerLocs: Seq[CustomerWithLocation] = CustomerWithLocation.getAll()
    customerLocs.map(cl => {
      List(
        cl.customer.name,
        cl.opLocation map(_.countryCode) getOrElse "",
        cl.opLocation map(_.postalCode) getOrElse ""
      ).mkString("\t")}).mkString("\n")
  }

  def exportRules(): String = {
    // order customers by name
    val custRules: Seq[(Customer, CustomerVmRule)] = from(customers, customerVmRules)((c, cr) =>
      where(c.id === cr.customerId)
      select(c, cr)
      orderBy(c.name)
    ).toSeq
    // The scalaz ~ turns a None into "", so a rule with no vCenter or no value leaves that field
    // empty; the vCenter host is looked up only when vcServerId is defined.
    custRules.map {case (c, r) =>
      List(
        c.name,
        ~r.vcServerId.map(vcId => r.vcServer.single.host),
        r.objectType,
        r.valueType,
        ~r.value
      ).mkString("\t")
    }.mkString("\n")
  }

  def importCustomer(line: String) : Option[String] = { // return error message
    val parts: Array[String] = line.split("\t")
    // && binds tighter than ||, so a line fails if any part is blank or if it has neither one nor
    // three parts. split drops trailing empty fields, so "name\t\t" counts as a single part.
    if (!parts.forall(_.trim.nonEmpty) || parts.length != 1 && parts.length != 3)
      return Some("Line should contain one or three nonblank, tab-separated parts")
    case class CountryPostal(countryCode: String, postalCode: String)
    val custName: String = parts(0)
    // Only the country and postal fields are trimmed; the customer name is used exactly as given.
    def opVal(i: Int) = if (parts.length == 3 && parts(i).trim.nonEmpty) Some(parts(i).trim) else None
    val opCountryPostal: Option[CountryPostal] =
      for (c <- opVal(1); p <- opVal(2)) yield CountryPostal(c, p)
    // Returns true when the line carries no country/postal pair, so a name-only line sends an
    // existing location down the delete branch.
    def locationDifferent(location: CustomerLocation) =
      (opCountryPostal map (cp => !(cp.countryCode == location.countryCode && cp.postalCode == location.postalCode))) | true
    if (opCountryPostal exists (cp => ! Countries.namesByCode.contains(cp.countryCode)))
      return Some("Invalid country code")
    val matchingCust = from(customers)(c =>
      where(c.name === custName)
      select c
    ).headOption
    matchingCust match {
      case Some(customer) =>
        // Only the customer's first location is compared, updated or deleted.
        customer.locations.headOption match {
          case Some(location) if locationDifferent(location) =>
            // With a new pair the location row is updated; without one (a name-only line) it is
            // deleted. The update message shows the location's old values.
            val msg = (opCountryPostal map {cp =>
              customerLocations.update(location.copy(countryCode = cp.countryCode, postalCode = cp.postalCode))
              "Import updated customer location: " + customer + " " + location
            }) | {
              customerLocations.deleteWhere(cl => cl.id === location.id)
              "Import deleted customer location: " + customer
            }
            logInfo(msg)
          case Some(_) => /* no difference */
          case None =>
            opCountryPostal foreach (cp => {
              val newLocation: CustomerLocation = CustomerLocation(
                customerId = customer.id,
                countryCode = cp.countryCode,
                postalCode = cp.postalCode)
              customerLocations.insert(newLocation)
              logInfo("Import added location to existing customer: " + customer + " " + newLocation)
            })
        }
      case None =>
        val customer = Customer(providerId = providerId, name = custName)
        val opLoc = opCountryPostal map {cp => CustomerLocation(customerId = 0, countryCode = cp.countryCode, postalCode = cp.postalCode)}
        CustomerWithLocation.save(customer, opLoc)
        logInfo("Import inserted customer: " + customer)
    }
    None
  }

  class UnmatchedHostException extends Exception
  /**
   * Evaluated when the Serializer is constructed; findVcServerId searches this field for every
   * rule line.
   */
  private val vcServers: Seq[VcServer] = UmSchema.vcServers.toSeq

  def importRule(line: String) : Option[String] = { // return error message
    // The extra space stops split from dropping an empty trailing value field: "c\th\tt\tv\t"
    // gives five parts, and the last one, " ", trims to None below.
    val parts = (line + " ") split "\t" // add junk to defeat trim of trailing blank
    val numExpectedParts = 5
    if (parts.length != numExpectedParts) return Some("Line should contain " + numExpectedParts + " tab-separated parts")
    val custIdChk = from(customers)(c =>
      where(c.name === parts(0))
      select c.id
    ).headOption

    custIdChk match {
      case None => Some("No matching customer: " + parts(0))
      case Some(customerId) =>
        try {
          val opVcId: Option[Int] = findVcServerId(parts(1)) match {
            // This return exits importRule itself, not only the match.
            case Left(error) => return Some(error)
            case Right(id) => id
          }
          // withName throws NoSuchElementException for an unknown name, which becomes the "Invalid
          // object type or value type" message.
          val objectType = RuleObjectType.withName(parts(2))
          val valueType = RuleValueType.withName(parts(3))
          val opValue = parts(4).trim match {
            case "" => None
            case v => Some(v)
          }
          RuleManager.createRule(customerId, opVcId, objectType, valueType, opValue, RuleCreator.Web, link = false) match {
            case Left(RuleAlreadyExists) => Some("Duplicate rule")
            case Right(_) => None
          }
        } catch {
          case e:UnmatchedHostException => Some("The vCenter Server does not match any defined on the Manage page")
          case e:NoSuchElementException => Some("Invalid object type or value type")
          case e:IllegalArgumentException => Some(e.getMessage)
          case e:Exception => Some(e.toString)
        }
    }
  }

  /**
   * An empty host means the rule has no vCenter. Otherwise the host must exactly equal, without
   * trimming, the host of an active server.
   */
  private def findVcServerId(hostOrBlank: String) : Either[String, Option[Int]] = {
    if (hostOrBlank.length == 0)
      Right(None)
    else
  vcServers.find(vc => vc.active && vc.host == hostOrBlank) match {
      case Some(vcServer) =>
        Right(Some(vcServer.id))
      case None => Left(s"vCenter Server $hostOrBlank was not found")
    }
  }

}
