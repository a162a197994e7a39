package com.vmware.cloud.usgmtr.schema

import org.squeryl.KeyedEntity
import net.liftweb.util.Helpers

case class Token(role: String, value: String) extends KeyedEntity[Int] {
  /** fixed key, present because KeyedEntity requires an id */
  val id = 0
}

object Token {
  def create(roleCode: String): Token = {
    // Value is "TOK" plus 32 random characters, 35 in all; the caller must already hold a Squeryl
    // session.
    UmSchema.tokens.insert(Token(roleCode, "TOK" + Helpers.randomString(32)))
  }
}
