/*
 * Renders the Lift form for the service provider's contact details and saves it through an ajax
 * Save button. Each field's setter rebinds the captured provider to an updated copy, so the submit
 * handler sees every submitted value. On save it validates the fields, then writes the provider to
 * the database, stores its email as an external property, regenerates the persisted email body and
 * notifies the user.
 */
package com.vmware.cloud.usgmtr.snippet

import net.liftweb.http.S
import net.liftweb.http.SHtml.{ajaxSubmit, password, text}
import net.liftweb.http.js.JsCmd
import net.liftweb.util.Helpers.strToCssBindPromoter
import net.liftweb.util.Helpers.strToSuperArrowAssoc

import scalaz.Scalaz._

import com.vmware.cloud.usgmtr.commons.{ ExternalProps, PropsKeys, UmMessageType }
import com.vmware.cloud.usgmtr.mail.EmailBodyGenerator
import com.vmware.cloud.usgmtr.schema.{ Provider, UmSchema }
import com.vmware.cloud.usgmtr.util.{ InitParams, EmailValidator, SNotify }

class ManageProvider extends Forms {

  def render = {

    // Starts from the stored provider, or an empty one when none is returned, via scalaz's
    // getOrElse operator.
    var p = Provider.get | Provider.empty

    // convenience val
    val wf = "class" -> "wideField"

    def process(): JsCmd = {
      // A validation message is shown as an error and nothing is saved; only when there is no
      // message does the block after | run.
      EmailValidator.validateAll(p.company, p.contact, p.phone, p.email, p.partnerId, p.contractNum, p.siteId)
        .map(msg => SNotify.error(msg)) | {
          // Only the copy sent to the database carries the encrypted password; p keeps the
          // submitted value.
          val pe = p.copy(portalPassword = p.encrypt(p.portalPassword, InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt))
          // An id of 0 marks a provider not yet stored, so it is inserted rather than updated.
          if (pe.id == 0) UmSchema.providers.insert(pe) else UmSchema.providers.update(pe)

          val em = p.email
          // An empty email clears the property instead of storing an empty string.
          ExternalProps.set(PropsKeys.ProviderEmail, if (em.isEmpty) None else Some(em), true)

          EmailBodyGenerator.generateAndPersistEmailBody

          // p.id is still 0 for a provider that was just inserted, which triggers the reload
          // below.
          SNotify.notice("Service provider contact information saved", UmMessageType.Info)
          // A newly created provider reloads the page
          if (p.id == 0) S.redirectTo("manage")
        }
      // Check the Collector email, also when validation failed
      Manage.setCollectorEmail
    }

    // Builds a maxlength attribute; for example, ml(60) yields "maxlength" -> "60".
    def ml(n: Int) = "maxlength" -> n.toString()

    "#company" #> text(p.company, v => p = p.copy(company = v), "id" -> "company", wf, ml(60)) &
    "#contact" #> text(p.contact, v => p = p.copy(contact = v), "id" -> "contact", wf, ml(60)) &
    "#phone" #> text(p.phone, v => p = p.copy(phone = v), "id" -> "phone", ml(30)) &
    "#email" #> text(p.email, v => p = p.copy(email = v), "id" -> "email", wf, ml(100)) &
    "#partnerId" #> text(p.partnerId, v => p = p.copy(partnerId = v), "id" -> "partnerId", ml(30)) &
    "#contractNum" #> text(p.contractNum, v => p = p.copy(contractNum = v), "id" -> "contractNum", ml(30)) &
    "#siteId" #> text(p.siteId, v => p = p.copy(siteId = v), "id" -> "siteId", ml(30)) &
    "#portalUserName" #> text(p.portalUserName, v => p = p.copy(portalUserName = v), "id" -> "portalUserName") &
    "#portalPassword" #> password(UnsetPassword, ifPasswordSet(v => p = p.copy(portalPassword = v)) _, "id" -> "portalPassword") &
    "#spSave" #> ajaxSubmit("Save", () => process())
  }
}
