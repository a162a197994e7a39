package com.vmware.cloud.usgmtr.snippet

import scala.collection.mutable.ArrayBuffer
import scala.xml.Text
import net.liftweb.http.SHtml._
import net.liftweb.http.js.JsCmds._
import net.liftweb.http.js.JsCmd
import net.liftweb.http.S
import net.liftweb.util.Helpers._
import com.vmware.cloud.usgmtr.commons.Products
import com.vmware.cloud.usgmtr.auth.CertUtil
import net.liftweb.util.CssSel
import com.vmware.cloud.usgmtr.util.BoxOpener.boxToBoxOpener

trait ServerWithoutCert {

  var errors: ArrayBuffer[String] = ArrayBuffer[String]()

  def showErrors: JsCmd = {

    import net.liftweb.http.js.jquery.JqJsCmds.{Show, Hide}

    Hide("acceptAndSave") &
    Hide("certs") &
    Show("errors") &
    SetHtml("errorsList", errors.map(e => <li> {e} </li>))
  }

  protected def closeButtons(acceptAndSave: () => JsCmd, port:Int = 443): CssSel = {

    import net.liftweb.http.js.jquery.JqJsCmds.Unblock

    "#cancel" #>  ajaxButton("Cancel", () => Unblock) &
      "#save" #> ajaxSubmit("Save", acceptAndSave)
  }

}

trait CertRows {

  protected def certRows(certsToAccept: Iterable[CertInput]) = {

    val nodeSeq = S.runTemplate(List("_certsTable")).open

    def rows : CssSel = {
      "#row" #> certsToAccept.map { cert =>

        val c = cert.certificate

        "#productType" #> Products.names(cert.serverType) &
          "#host" #>  cert.host &
          "#md5" #> Text(CertUtil.getDigest(c, "MD5")) &
          "#sha1" #> Text(CertUtil.getDigest(c, "SHA1"))
      }
    }

    rows(nodeSeq)
  }
}
