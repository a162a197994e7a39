/*
 * Reads a password from the console, then in one transaction calls User.deleteRole for a fixed
 * role and inserts an admin user with that role and password.
 */
package com.vmware.cloud.usgmtr.db

import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.schema.{UmSchema, User}

object PasswordSetter {
  def set(passwd: String): Unit = {
    transaction {
      val role = "s"
      User.deleteRole(role)
      UmSchema.users.insert(User("admin", role, passwd))
    }
  }
  
  def main(args: Array[String]): Unit = {
    // System.console() returns null without an interactive terminal, so nothing runs in that case.
    Option(System.console()).foreach { cons =>
      Db.initialize()
      val passwd = new String(cons.readPassword("%s", "Password: "))
      set(passwd);
    }
  }
}
