/*
 * Binds an email alert settings form to a single stored settings row, or to a fresh default when
 * none is stored. Each field callback swaps the local settings value for an updated copy. The Save
 * button then runs process on the collected values. process deletes the stored row when the
 * settings are empty. Otherwise it validates the addresses, inserts or updates the row, optionally
 * sends a test alert, and copies both addresses into the external properties.
 */
package com.vmware.cloud.usgmtr.snippet

import net.liftweb.http.SHtml._
import net.liftweb.util.Helpers._
import org.squeryl.PrimitiveTypeMode._
import net.liftweb.http.js.JsCmds._
import com.vmware.cloud.usgmtr.schema.UmSchema
import com.vmware.cloud.usgmtr.schema.{EmailAlerts => SchemaEmailAlerts}
import com.vmware.cloud.usgmtr.util.EmailValidator
import com.vmware.cloud.usgmtr.util.SNotify
import com.vmware.cloud.usgmtr.commons.UmMessageType
import com.vmware.cloud.usgmtr.collect.Alerter
import com.vmware.cloud.usgmtr.commons.ExternalProps
import com.vmware.cloud.usgmtr.commons.PropsKeys

class EmailAlerts {
  def emailAlerts = {
    // Only the first row is read, and the field closures and process share this var.
    var emailAlerts = UmSchema.emailAlerts.headOption getOrElse SchemaEmailAlerts()
    var sendTestAlert = false
    
    def process () = {
      // Empty settings remove the stored row, if one was saved
      if (emailAlerts.isEmpty) {
        // A zero id means no stored row was loaded, so there is nothing to delete.
        if (emailAlerts.id != 0) {
          UmSchema.emailAlerts.deleteWhere(_.id === emailAlerts.id)
          SNotify.notice("Email alerts settings deleted", UmMessageType.Warning)
          // Resetting to a default copy means a later save inserts a new row.
          emailAlerts = SchemaEmailAlerts()
        }
      }
      else EmailValidator.validateEmails(emailAlerts.to, emailAlerts.from).map(SNotify.error _).getOrElse {
        // Insert when the table is empty, otherwise update, so the table keeps one row.
        if (UmSchema.emailAlerts.isEmpty) UmSchema.emailAlerts.insert(emailAlerts)
        else UmSchema.emailAlerts.update(emailAlerts)
        Manage.setCollectorEmail
        val savedMsg = "Email alerts settings saved"
        // A returned exception is reported as an error and replaces the success notice.
        if (sendTestAlert) Alerter.send("Collection alert test", "This is a test collection alert.", (a => true)) match {
          case Some(ex) => {
            SNotify.error(ex.toString)
          }
          case None => {
            SNotify.notice(savedMsg + " and test email alert sent", UmMessageType.Info)
          }
        }
        else {
          SNotify.notice(savedMsg, UmMessageType.Info)
        }
        ExternalProps.set(PropsKeys.AlertFromEmail, Some(emailAlerts.from), false)
        ExternalProps.set(PropsKeys.AlertToEmail, Some(emailAlerts.to), true)
      }
      // The Ajax submit needs a JavaScript command back; Noop sends nothing.
      Noop
    }
    
    "#okCollection" #> checkbox(emailAlerts.okCollection, v => emailAlerts = emailAlerts.copy(okCollection = v), "id" -> "okCollection") &
    "#failedCollection" #> checkbox(emailAlerts.failedCollection, v => emailAlerts = emailAlerts.copy(failedCollection = v), "id" -> "failedCollection") &
    "#sendTestAlert" #> checkbox(sendTestAlert, sendTestAlert = _, "id" -> "sendTestAlert") &
    "#alertFrom" #> text(emailAlerts.from, v => emailAlerts = emailAlerts.copy(from = v), "id" -> "alertFrom", "class" -> "wideField", "maxlength" -> "100") &
    "#alertTo" #> text(emailAlerts.to, v => emailAlerts = emailAlerts.copy(to = v), "id" -> "alertTo", "class" -> "wideField", "maxlength" -> "100") &
    "#eaSave" #> ajaxSubmit("Save", process)
  }
}
