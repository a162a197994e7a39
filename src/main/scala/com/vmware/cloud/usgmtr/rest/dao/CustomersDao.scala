package com.vmware.cloud.usgmtr.rest.dao

import org.squeryl.PrimitiveTypeMode._

import net.liftweb.http.OkResponse
import xml.Node
import com.vmware.cloud.usgmtr.schema.{CustomerWithLocation, UmSchema, Customer => SchemaCustomer, CustomerLocation => SchemaCustomerLocation}
import com.vmware.cloud.usgmtr.commons.Countries
import com.vmware.cloud.usgmtr.util.ModelToXml
import com.vmware.cloud.usgmtr.rest.BadRequestResponse
import com.vmware.cloud.usgmtr.rest.entities.{Customer => RestCustomer}
import com.vmware.cloud.usgmtr.snippet.{CustomerImportError, Authenticator}
import com.vmware.cloud.usgmtr.cstmr.{CustomerExportRestHelper, ExporterImporter}
import net.liftweb.http.{StreamingResponse, NoContentResponse, ForbiddenResponse, NotFoundResponse, XmlResponse, LiftResponse}
import java.io.{ByteArrayInputStream, OutputStream}

object CustomersDao {
  import com.vmware.cloud.usgmtr.rest.entities.EntitiesCustomerFormat

  def makeCustomer(opId: Option[Int], xml: Node): LiftResponse = {
    try {
      val custent = scalaxb.fromXML[RestCustomer](xml)

      //validate the countries in the AddressGroup
      for (ad <-  custent.addressGroupSequence2) {
       if (!Countries.namesByCode.contains(ad.country))
         return  new BadRequestResponse(ad.country  + " is not a valid country code. See http://www.iso.org/iso/home/standards/country_codes/.")
      }

      opId match {
        case None => {
          val existingCustomer = UmSchema.customers.where(o => o.name === custent.name).toList
          if (existingCustomer.isEmpty) {
            val opAddress = getAddress(custent)
            val newCustomer = SchemaCustomer(0, Authenticator.providerId, custent.name)
            val newCustLocation = CustomerWithLocation(newCustomer, opAddress)
            CustomerWithLocation.save(newCustomer, opAddress)
            XmlResponse(ModelToXml.customerWithLocationAsXml(newCustLocation.customer, newCustLocation.opLocation), 201)
          }
          else new BadRequestResponse("The Customer name must be unique.")
        }
        case Some(id) => CustomerWithLocation.getById(id) match {
           case Some(cwl) => {
             if (UmSchema.customers.where(o => o.name === custent.name and o.id <> id).toList.nonEmpty)
               return new BadRequestResponse("The Customer name must be unique.")
             val updCust = CustomerWithLocation(cwl.customer.copy(name = custent.name), getAddress(custent))
             CustomerWithLocation.save(updCust.customer, updCust.opLocation)
             XmlResponse(ModelToXml.customerWithLocationAsXml(updCust.customer, updCust.opLocation))
           }
          case None => NotFoundResponse()
        }
      }
    } catch {
      // Raised when the xml content does not match the xml schema.
      case e:scalaxb.ParserFailure => new BadRequestResponse(e.toString);
      case e: Exception =>  new ForbiddenResponse(e.toString);
    }
  }

  def getCustomerRules(cId: Int): LiftResponse = {
    val cstmr = UmSchema.customers
    val rules = UmSchema.customerVmRules
    val rulesList = from(rules, cstmr)((cr, c) => where(c.id === cId and cr.customerId === c.id) select(cr) orderBy(c.name))
    XmlResponse(<rules>{ for (r <- rulesList) yield RulesDao.toXml(r) }</rules>)
  }

  def delete(id: Int) = if (SchemaCustomer.delete(id)) new NoContentResponse() else NotFoundResponse()

  def get(cId: Int): LiftResponse  = {
    CustomerWithLocation.getById(cId) match {
      case Some(c) => XmlResponse(ModelToXml.customerWithLocationAsXml((c.customer), (c.opLocation)))
      case None => NotFoundResponse()
    }
  }

  def export(filenamePrefix: String, fn: (OutputStream) => Unit): StreamingResponse = {
    CustomerExportRestHelper.export(filenamePrefix, fn)
  }

  def importCustomers(content: String) = {
    val in = new ByteArrayInputStream(content.getBytes)
    val errors  = ExporterImporter.importCustomersAndRules(in)
    if (errors.size > 0)
      new BadRequestResponse(formatErrors(errors))
    else
      new OkResponse()
  }

  def formatErrors(errorSeq: Seq[CustomerImportError]): String = {
    val builder = new StringBuilder
    builder.append("The following CustomerImportErrors occured:" + "\n")
    for(error <- errorSeq) {
      builder.append("On line: " + error.lineNum + " (" + error.line + ") - "  + error.problem + "\n") }
    builder.toString()
  }

  def get(): XmlResponse = {
    XmlResponse(<customers>{ for (cwl <- CustomerWithLocation.getAll) yield ModelToXml.customerWithLocationAsXml((cwl.customer), (cwl.opLocation)) }</customers>)
  }

  private[this] def getAddress(customer: RestCustomer):Option[SchemaCustomerLocation] = {
    customer.addressGroupSequence2
       .withFilter(ad => Countries.namesByCode.contains(ad.country))
         .map(ad => SchemaCustomerLocation(0, 0, ad.country, ad.postalCode));
  }
}
