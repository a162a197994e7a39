/*
 * Mixin for Lift snippets that asks the user to accept server certificates before saving settings.
 * openCertificateDialog fills candidateCertInfos with MD5 and SHA1 digests and opens a modal built
 * from a template. showDigests, rendered inside that template, lists those rows and binds the
 * Accept and Reject buttons, so openCertificateDialog must run first or the dialog shows no rows.
 * Accept stores each certificate, then calls the implementer's updateOrInsertRow.
 */
package com.vmware.cloud.usgmtr.snippet

import com.vmware.cloud.usgmtr.auth.CertUtil
import com.vmware.cloud.usgmtr.commons.UmMessageType
import com.vmware.cloud.usgmtr.util.SNotify
import net.liftweb.http.S.runTemplate
import net.liftweb.http.SHtml.ajaxButton
import net.liftweb.http.js.JE.JsObj
import net.liftweb.http.js.JsExp.strToJsExp
import net.liftweb.http.js.JsCmds.Noop
import net.liftweb.http.js.jquery.JqJsCmds.{ModalDialog, Unblock}
import net.liftweb.util.Helpers.strToCssBindPromoter

import java.security.cert.X509Certificate
import com.vmware.cloud.usgmtr.util.BoxOpener.boxToBoxOpener

trait Certificated {
  protected case class CertInfo(host: String, md5Digest: String, sha1Digest: String, certificate: X509Certificate)
  /**
   * State shared by both methods: empty until the first dialog opens, then replaced each time one
   * opens.
   */
  protected var candidateCertInfos: Iterable[CertInfo] = Nil

  protected def updateOrInsertRow(): Option[String]
  protected var host: String
  protected def saveMsg(saved: Boolean = true): String = s"Server settings ${if (saved) "were" else "were not"} saved"

  protected def openCertificateDialog(certInputs: Iterable[CertInput], template: String): ModalDialog = {
    candidateCertInfos =
        for (ci <- certInputs) yield
          CertInfo(ci.host, CertUtil.getDigest(ci.certificate, "MD5"), CertUtil.getDigest(ci.certificate, "SHA1"), ci.certificate)

    // Open the dialog
    runTemplate(List(template)).map(ns =>
      ModalDialog(ns, JsObj("width" -> "inherit", "cursor" -> "default"))).open
  }

  def showDigests = {
    def cssSel(ci: CertInfo) =
      "#host" #> scala.xml.Text(ci.host) &
        "#md5" #> scala.xml.Text(ci.md5Digest) &
        "#sha1" #> scala.xml.Text(ci.sha1Digest)

    "#certRow" #> candidateCertInfos.map(cssSel(_)) &
      "#accept" #> ajaxButton("Accept", () => {
        for (ci <- candidateCertInfos)
          CertUtil.saveCert(ci.certificate, ci.host)

        // A Some message is shown and the dialog stays open. None reports success and unblocks the
        // modal.
        updateOrInsertRow().map { msg =>
          SNotify.notice(msg, UmMessageType.Info)
          Noop
        } getOrElse {
          SNotify.notice(saveMsg(true), UmMessageType.Info)
          Unblock
        }
      }) &
      "#reject" #> ajaxButton("Reject", () => {
        SNotify.notice(saveMsg(false), UmMessageType.Info)
        Unblock
      })
  }

}
