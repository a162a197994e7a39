/*
 * Describes a stored, Encryptable LDAP server record whose dn and baseDn columns are each limited
 * to 256 characters by field-level column annotations.
 */
package com.vmware.cloud.usgmtr.schema

import org.squeryl.annotations._

import com.vmware.cloud.usgmtr.commons.Encryptable

object LdapServer {
  val lengths = new ColumnLengths(getClass)
}

case class LdapServer(id: Int, host: String, port: Int, useSsl: Boolean, @(ColumnBase @scala.annotation.meta.field)(length = 256) dn: String, password: String, @(ColumnBase @scala.annotation.meta.field)(length = 256) baseDn: String, objectClass: String, userNameAttr: String) extends Encryptable {}
