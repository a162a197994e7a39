/*
 * Binds a Lift form for the LDAP server settings and stores them as a single Squeryl row with id
 * 1. The form fields live in mutable vars, seeded from the first stored row or from defaults when
 * there is none. On submit, a blank host deletes the row and incomplete input is rejected.
 * Otherwise, with SSL on the server certificate is checked first, then the row is written. The
 * password is decrypted on load and encrypted again on save with the init-param key phrase and
 * salt.
 */
package com.vmware.cloud.usgmtr.snippet

import scalaz._
import Scalaz._

import net.liftweb._

import http._
import SHtml._
import net.liftweb.http.js.JsCmd

import util._
import Helpers._

import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.commons._

import com.vmware.cloud.usgmtr.util._
import com.vmware.cloud.usgmtr.auth.CertUtil._
import com.vmware.cloud.usgmtr.schema._

import UmSchema._

object ManageLdap {
  val DefaultPortStr = "389"
  val DefaultUserNameAttr = "sAMAccountName"
}

class ManageLdap extends Encryptable with Certificated with Forms with Loggable {
  import ManageLdap._

  private val portMustBeNumeric = "Port must be numeric"

  /**
   * One tuple pattern seeds every field at once. With no stored row, port is "389" and useSsl is
   * false, since "389" is not "636".
   */
  protected var (host, port, useSsl, dn, decryptedPassword, baseDn, objectClass, userNameAttr)
  : (String, String, Boolean, String, String, String, String, String) =
    view2QueryAll(ldapServers).headOption.map(
      l => (l.host, l.port.toString, l.useSsl, l.dn, decrypt(l.password, InitParams.encryptionKeyPhrase(), InitParams.encryptionKeySalt()), l.baseDn, l.objectClass, l.userNameAttr)
    ).getOrElse(("", DefaultPortStr, (DefaultPortStr == "636"), "", "", "", "", DefaultUserNameAttr))

  /**
   * Returns None on success and Some(message) when the port is not an integer. A blank port is
   * first replaced by "389", so an empty field saves as 389.
   */
  protected def updateOrInsertRow() = {
    val existingRow = view2QueryAll(ldapServers).headOption
    val encryptedPassword = encrypt(decryptedPassword, InitParams.encryptionKeyPhrase(), InitParams.encryptionKeySalt())
    if (port.trim.isEmpty) port = DefaultPortStr
    asInt(port).toOption.map { portInt =>
      if (existingRow.isDefined) {
        // An existing row is overwritten by targeting id 1. Otherwise a new row is inserted with
        // id 1.
        update(ldapServers)(t =>
          where(t.id === 1)
            set (
            t.host := host,
            t.port := portInt,
            t.useSsl := useSsl,
            t.dn := dn,
            t.password := encryptedPassword,
            t.baseDn := baseDn,
            t.objectClass := objectClass,
            t.userNameAttr := userNameAttr
            )
        )
      } else {
        ldapServers.insert(LdapServer(1, host, portInt, useSsl, dn, encryptedPassword, baseDn, objectClass, userNameAttr))
      }
      // The scalaz `|` acts as getOrElse: a parsed port yields None, while input like "abc" yields
      // Some("Port must be numeric").
      none[String]
    } | Some(portMustBeNumeric)
  }

  def ldapServer = {
    // maxlength attribute taken from the column length
    def ml(name: String) = "maxlength" -> LdapServer.lengths(name).toString

    // Host and port are left out here. Host is tested separately, and a blank port falls back to
    // the default.
    def requiredFieldValues = List(dn, decryptedPassword, baseDn, objectClass, userNameAttr)

    // Right(Some(cert)) opens a confirmation dialog and saves nothing here. Right(None) saves
    // directly, and Left logs the error and shows it.
    def processWithSsl: JsCmd = {
      logInfo("Using SSL")

      if (port.trim.isEmpty) port = DefaultPortStr
      asInt(port).toOption match {
        case Some(portInt) => {
          checkCert(host, portInt) match {
            case Right(Some(certificate)) => {
              openCertificateDialog(List(CertInput(Authenticator.providerId, ServerType.ldapServers, host, portInt, None, None, certificate)), "_ldapDigests")
            }

            case Right(None) => {
              logInfo("Certificates are trusted")
              // The port has already parsed at this point, so the returned port error cannot occur
              // and is ignored.
              updateOrInsertRow()

              S.notice(saveMsg(true))
            }

            case Left(errMsg) => {
              logError(errMsg)
              S.notice(errMsg)
            }
          }
        }

        case None => {
          S.notice(portMustBeNumeric)
        }
      }
    }

    // Case order matters. A blank host deletes the settings before the required-field check, so
    // clearing the host alone is accepted. SSL handling runs only once every required field is
    // filled.
    def process(): JsCmd = {
      host.trim match {
        case "" => {
          if (view2QueryAll(ldapServers).headOption.isDefined) {
            ldapServers.deleteWhere(t => t.id === 1)
            SNotify.notice("LDAP server settings deleted", UmMessageType.Info)
          }
        }

        case _ if requiredFieldValues.exists(_.trim.isEmpty) => {
          S.notice("If an LDAP host is provided, all other LDAP values except port are required")
        }

        case _ if useSsl => {
          processWithSsl
        }

        case _ => {
          updateOrInsertRow() match {
            case Some(errMsg) => S.notice(errMsg)
            case None => S.notice(saveMsg(true))
          }
        }
      }
    }

    "#host" #> text(host, host = _, "id" -> "host", "class" -> "wideField", "maxlength" -> "60") &
    "#port" #> text(port, port = _, "id" -> "port", "maxlength" -> "6") &
    "#useSsl" #> checkbox(useSsl, useSsl = _, "id" -> "useSsl") &
    "#dn" #> text(dn, dn = _, "id" -> "dn", "class" -> "wideField", ml("dn")) &
    "#ldapPassword" #> password(if (decryptedPassword.isEmpty) "" else UnsetPassword, ifPasswordSet(decryptedPassword = _) _, "id" -> "ldapPassword") &
    "#baseDn" #> text(baseDn, baseDn = _, "id" -> "baseDn", "class" -> "wideField", ml("baseDn")) &
    "#objectClass" #> text(objectClass, objectClass = _, "id" -> "objectClass") &
    "#userNameAttr" #> text(userNameAttr, userNameAttr = _, "id" -> "userNameAttr") &
    "type=submit" #> ajaxSubmit("Save", process _)
  }
}
