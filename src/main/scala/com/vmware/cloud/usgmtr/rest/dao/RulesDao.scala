package com.vmware.cloud.usgmtr.rest.dao

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.custvm.RuleManager
import com.vmware.cloud.usgmtr.rest.entities
import com.vmware.cloud.usgmtr.rest.entities.{ObjectType, ValueType}
import com.vmware.cloud.usgmtr.rest.BadRequestResponse
import com.vmware.cloud.usgmtr.schema._
import net.liftweb.http.{ForbiddenResponse, LiftResponse, NoContentResponse, NotFoundResponse, XmlResponse}
import org.squeryl.PrimitiveTypeMode._
import org.squeryl.Session
import scalaz.Scalaz._

import scala.xml.Node

object RulesDao extends Loggable {
  def get(id: Int): LiftResponse = {
    UmSchema.customerVmRules lookup id map {r => XmlResponse(toXml(r))} getOrElse NotFoundResponse()
  }

  def delete(ruleId: Int): LiftResponse = {
    RuleManager.deleteRule(ruleId)
    NoContentResponse()
  }

  def update(ruleId: Int, xml: Node): LiftResponse = {
    // A refused new rule leaves the old one in place
    val savepoint = Session.currentSession.connection.setSavepoint()
    delete(ruleId)
    val response = add(xml)
    if (response.toResponse.code != 201) Session.currentSession.connection.rollback(savepoint)
    response
  }

  def add(xml: Node): LiftResponse = {
    def bad(msg: String) = {
      logError(msg)
      BadRequestResponse(msg)
    }

    try {
      val doc = scalaxb.fromXML[entities.NewRule](xml)
      // Look the vCenter Server up by host first, then by ID; one of them must be given
      val opVcServer = (
        for (host <- doc.vcServerHost)
        yield {
          UmSchema.vcServers where { x => x.host === host } headOption match {
            case Some(x) => x
            case _ => return bad(s"No vCenter Server at host $host exists")
          }
        }
      ) orElse {
        (
          for (id <- doc.vcServerId)
          yield {
            UmSchema.vcServers where { x => x.id === id.toInt} headOption match {
              case Some(x) => x
              case _ => return bad(s"No vCenter Server with ID $id exists")
            }
          }
        ) orElse {
          return bad("One of vcServerHost, vcServerId must be provided.")
        }
      }

      val opVcServerId = opVcServer map (_.id)

      val cust = UmSchema.customers where { _.name === doc.customerName } headOption match {
        case Some(x) => x
        case _ => return bad(s"No customer ${doc.customerName} exists")
      }

      if (!valueShouldExist(doc)) return bad ("Value must be defined.")

      val objectType = RuleObjectType.withName(doc.objectType.toString)
      val valueType = RuleValueType.withName(doc.valueType.toString)
      RuleManager.createRule(cust.id, opVcServerId, objectType, valueType, doc.value, RuleCreator.Api) match {
        case Right(rule) => XmlResponse(toXml(rule), 201)
        case Left(error) => ForbiddenResponse(error.toString)
      }
    } catch {
      case e: ExceptionInInitializerError => bad("A value must be defined.")
      case e: NoSuchElementException => NotFoundResponse("Customer or vCenter not found.")
      case e: MatchError => bad("Either a valueType or an objectType is incorrect.")
      case e: Exception => ForbiddenResponse(e.toString)
    }
  }

  def get: XmlResponse = XmlResponse(<rules>{UmSchema.customerVmRules.map(toXml)}</rules>)

  def toXml(r: CustomerVmRule): Node = {
    val e = entities.Rule(r.id, r.vcServerId map (BigInt(_)), r.customerId, ObjectType.fromString(r.objectType.toString, null), ValueType.fromString(r.valueType.toString, null), r.value)
    scalaxb.toXML[entities.Rule](e, None, Some("rule"), entities.defaultScope).head
  }

  private def valueShouldExist(r: entities.NewRule): Boolean = {
    r.objectType == entities.VCenterServer || (~r.value).nonEmpty
  }
}
