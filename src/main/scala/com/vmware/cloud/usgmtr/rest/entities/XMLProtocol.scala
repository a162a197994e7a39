/*
 * Each implicit pairs a list of child element names with a reader closure that calls one, opt or
 * many once per name, in that order. writes zips the same names with the case class's fields. The
 * name list, the call order and the field order must therefore agree. A mismatch makes reads fail
 * or writes put values under the wrong names. The formats are lazy, so their order of definition
 * doesn't matter.
 */
package com.vmware.cloud.usgmtr.rest.entities

import scala.xml.{NamespaceBinding, TopScope}
import scalaxb.{ElemFormat, SimpleFormat, XMLFormat}

/**
 * The XML formats of the entities the REST API reads and writes, one implicit per type, named as
 * scalaxb names them. An entity is an element (its label is the caller's) in no namespace,
 * holding one child element per field, named as the field and in field order: an Option field is
 * an optional element, a Seq field a repeated one, and ObjectType / ValueType hold their labels.
 * Customer's address group is the pair of elements country, postalCode, both or neither.
 */
trait XMLProtocol extends scalaxb.XMLStandardTypes {
  /**
   * TopScope binds no namespace; the enum parsers receive it.
   */
  val defaultScope: NamespaceBinding = TopScope

  /**
   * An enum is read from its element text through fromString and written by toString, so toString
   * must give a label fromString accepts. A bad label becomes a parse failure only if fromString
   * throws IllegalArgumentException, the one exception SimpleFormat catches.
   */
  implicit lazy val EntitiesObjectTypeFormat: XMLFormat[ObjectType] =
    new SimpleFormat[ObjectType](ObjectType.fromString(_, defaultScope))
  implicit lazy val EntitiesValueTypeFormat: XMLFormat[ValueType] =
    new SimpleFormat[ValueType](ValueType.fromString(_, defaultScope))

  /**
   * These field lists are shared with the WithId formats, which prepend "id" so the id is the
   * first child.
   */
  private val autoReportingSetFields = Seq("name", "reportingDay", "to", "from", "lastSent", "ReportSetReport",
    "ReportSetLicenseSet")
  private val providerFields = Seq("company", "contact", "phone", "email", "partnerId", "contractNum", "siteId",
    "portalUserName", "portalPassword")

  implicit lazy val EntitiesAutoReportingSetFormat: XMLFormat[AutoReportingSet] =
    // A missing lastSent reads as None. Two ReportSetReport elements holding 3 and 5 read as
    // Seq(3, 5). No elements read as an empty Seq.
    new ElemFormat[AutoReportingSet](autoReportingSetFields: _*)(r =>
      AutoReportingSet(r.one[String], r.one[Int], r.one[String], r.one[String], r.opt[Long], r.many[Int], r.many[Int]))

  implicit lazy val EntitiesAutoReportingSetWithIdFormat: XMLFormat[AutoReportingSetWithId] =
    new ElemFormat[AutoReportingSetWithId]("id" +: autoReportingSetFields: _*)(r =>
      AutoReportingSetWithId(r.one[Int], r.one[String], r.one[Int], r.one[String], r.one[String], r.opt[Long],
        r.many[Int], r.many[Int]))

  /**
   * The country element is optional, and when it is present, postalCode is read with one and is
   * required. Country without postalCode fails with "element <postalCode> expected". For
   * postalCode alone, opt takes no country, the closure never asks for postalCode, and end() fails
   * with "unexpected element <postalCode>".
   */
  implicit lazy val EntitiesCustomerFormat: XMLFormat[Customer] =
    new ElemFormat[Customer]("name", "country", "postalCode")(r =>
      Customer(r.one[String], r.opt[String].map(AddressGroupSequence(_, r.one[String])))) {
      // Three names but two fields. Without this override, zip would write the whole group under
      // "country" and drop postalCode, so the group is split into two Options, each written or
      // left out.
      override def values(c: Customer): Seq[Any] =
        Seq(c.name, c.addressGroupSequence2.map(_.country), c.addressGroupSequence2.map(_.postalCode))
    }

  implicit lazy val EntitiesDesktoneServerFormat: XMLFormat[DesktoneServer] =
    // Booleans accept true, false, 1 or 0, and surrounding whitespace is trimmed.
    new ElemFormat[DesktoneServer]("id", "hostname", "username", "sessionModels", "active")(r =>
      DesktoneServer(r.one[BigInt], r.one[String], r.one[String], r.one[BigInt], r.one[Boolean]))

  implicit lazy val EntitiesEntityProviderFormat: XMLFormat[EntityProvider] =
    new ElemFormat[EntityProvider](providerFields: _*)(r =>
      EntityProvider(r.one[String], r.one[String], r.one[String], r.one[String], r.one[String], r.one[String],
        r.one[String], r.one[String], r.one[String]))

  implicit lazy val EntitiesEntityProviderWithIdFormat: XMLFormat[EntityProviderWithId] =
    new ElemFormat[EntityProviderWithId]("id" +: providerFields: _*)(r =>
      EntityProviderWithId(r.one[BigInt], r.one[String], r.one[String], r.one[String], r.one[String], r.one[String],
        r.one[String], r.one[String], r.one[String], r.one[String]))

  implicit lazy val EntitiesNewDesktoneServerFormat: XMLFormat[NewDesktoneServer] =
    new ElemFormat[NewDesktoneServer]("hostname", "username", "password", "sessionModels")(r =>
      NewDesktoneServer(r.one[String], r.one[String], r.one[String], r.one[BigInt]))

  implicit lazy val EntitiesNewNsxServerFormat: XMLFormat[NewNsxServer] =
    new ElemFormat[NewNsxServer]("host", "port", "userName", "password", "vchost")(r =>
      NewNsxServer(r.one[String], r.one[BigInt], r.one[String], r.one[String], r.one[String]))

  implicit lazy val EntitiesNewRuleFormat: XMLFormat[NewRule] =
    // Both server identifiers are optional, and the reader accepts a rule carrying neither.
    new ElemFormat[NewRule]("vcServerHost", "vcServerId", "customerName", "objectType", "valueType", "value")(r =>
      NewRule(r.opt[String], r.opt[BigInt], r.one[String], r.one[ObjectType], r.one[ValueType], r.opt[String]))

  implicit lazy val EntitiesNewVcServerFormat: XMLFormat[NewVcServer] =
    // Twelve names and twelve reads. Only username and password are required, and sso is an
    // optional Int here.
    new ElemFormat[NewVcServer]("hostname", "port", "username", "password", "meter", "monitor", "srmVcPeer",
      "nsxUsername", "nsxPassword", "sso", "pscHost", "pscPort")(r =>
      NewVcServer(r.opt[String], r.opt[BigInt], r.one[String], r.one[String], r.opt[Boolean], r.opt[Boolean],
        r.opt[String], r.opt[String], r.opt[String], r.opt[Int], r.opt[String], r.opt[BigInt]))

  implicit lazy val EntitiesNewVcdServerFormat: XMLFormat[NewVcdServer] =
    new ElemFormat[NewVcdServer]("hostname", "port", "username", "password")(r =>
      NewVcdServer(r.opt[String], r.opt[BigInt], r.one[String], r.one[String]))

  implicit lazy val EntitiesNewVraServerFormat: XMLFormat[NewVraServer] =
    new ElemFormat[NewVraServer]("hostname", "username", "password", "cafeHost", "solutionUser", "cafePassword")(r =>
      NewVraServer(r.one[String], r.one[String], r.one[String], r.one[String], r.one[String], r.one[String]))

  implicit lazy val EntitiesNsxServerFormat: XMLFormat[NsxServer] =
    // active comes second here, before host, unlike NewNsxServer's order.
    new ElemFormat[NsxServer]("id", "active", "host", "port", "userName", "password", "vchost")(r =>
      NsxServer(r.one[BigInt], r.one[Boolean], r.one[String], r.one[BigInt], r.one[String], r.one[String],
        r.one[String]))

  implicit lazy val EntitiesRuleFormat: XMLFormat[Rule] =
    // The server is named by optional id and the customer by required id, in place of NewRule's
    // host and name.
    new ElemFormat[Rule]("id", "vcServerId", "customerId", "objectType", "valueType", "value")(r =>
      Rule(r.one[BigInt], r.opt[BigInt], r.one[BigInt], r.one[ObjectType], r.one[ValueType], r.opt[String]))

  implicit lazy val EntitiesVcOpsCredentialsFormat: XMLFormat[VcOpsCredentials] =
    new ElemFormat[VcOpsCredentials]("username", "password")(r => VcOpsCredentials(r.one[String], r.one[String]))

  implicit lazy val EntitiesVcOpsServerFormat: XMLFormat[VcOpsServer] =
    new ElemFormat[VcOpsServer]("id", "hostname", "username", "active", "version")(r =>
      VcOpsServer(r.one[BigInt], r.one[String], r.one[String], r.one[Boolean], r.one[String]))

  implicit lazy val EntitiesVcServerFormat: XMLFormat[VcServer] =
    // Unlike NewVcServer, sso is required here; srmVcPeer, pscId, pscHost and pscPort stay
    // optional.
    new ElemFormat[VcServer]("id", "hostname", "port", "username", "instanceUuid", "fullname", "active", "version",
      "meter", "monitor", "srmVcPeer", "sso", "pscId", "pscHost", "pscPort")(r =>
      VcServer(r.one[BigInt], r.one[String], r.one[BigInt], r.one[String], r.one[String], r.one[String],
        r.one[Boolean], r.one[String], r.one[Boolean], r.one[Boolean], r.opt[String], r.one[Int], r.opt[BigInt],
        r.opt[String], r.opt[BigInt]))

  implicit lazy val EntitiesVcdServerFormat: XMLFormat[VcdServer] =
    new ElemFormat[VcdServer]("id", "hostname", "port", "username", "active", "version")(r =>
      VcdServer(r.one[BigInt], r.one[String], r.one[BigInt], r.one[String], r.one[Boolean], r.one[String]))

  implicit lazy val EntitiesVraServerFormat: XMLFormat[VraServer] =
    // The password is read here but cafePassword is not, and licenseNameId is an Int.
    new ElemFormat[VraServer]("id", "active", "hostname", "username", "password", "cafeHost", "solutionUser",
      "licenseNameId")(r =>
      VraServer(r.one[BigInt], r.one[Boolean], r.one[String], r.one[String], r.one[String], r.one[String],
        r.one[String], r.one[Int]))
}
