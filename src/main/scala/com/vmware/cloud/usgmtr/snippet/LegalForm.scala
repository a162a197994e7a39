package com.vmware.cloud.usgmtr.snippet

import java.net.HttpURLConnection
import scala.xml.NodeSeq
import net.liftweb.http.SHtml
import net.liftweb.http.js.JsCmd
import net.liftweb.http.js.jquery.JqJsCmds.Unblock
import net.liftweb.util.CssSel
import net.liftweb.util.Helpers._
import com.vmware.cloud.usgmtr.schema.KeyValueStore
import com.vmware.cloud.usgmtr.util.InitParams

class LegalForm extends CustomJsCommands {
  def render() : CssSel = {
    close() &
    "#legalText" #> getLegalTextContent()
  }

  protected def getLegalTextContent() : NodeSeq = {
    val source = scala.io.Source.fromInputStream(getClass.getResourceAsStream("/legal_text.txt"))
    val content = try source.mkString finally source.close()
    <pre>{ content }</pre>
  }

  protected def process() : JsCmd = {
    KeyValueStore.save("autoReporting.isEnabled", true.toString)

    // Navigate to manage page
    var shouldNavigateToManage = false

    val phServerTimeUrl = InitParams.phServerTimeUrl
    // Check if vcsa can be connected to VMware servers
    if (!isAccessible(phServerTimeUrl)) {
      // Show manage page allowing users to enter proxy info
      shouldNavigateToManage = true
      Manage.tabIndex = Manage.PROXY_TAB_INDEX
    }

    if (shouldNavigateToManage) {
      this.OpenMenuJsCmd("manage") & Unblock
    } else {
      Unblock
    }
  }

  private def isAccessible(url : String) : Boolean = {
    val connection = new java.net.URL(url).openConnection.asInstanceOf[HttpURLConnection]
    connection.setRequestMethod("GET")

    try {
      connection.getResponseCode == 200
    } catch {
      case e : Exception =>
        // Cannot connect to url
        false
    } finally {
      connection.disconnect()
    }
  }

  protected def close() : CssSel = {
    "#accept" #> SHtml.ajaxSubmit("Accept", process _)
  }
}
