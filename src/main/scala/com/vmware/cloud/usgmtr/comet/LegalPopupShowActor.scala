package com.vmware.cloud.usgmtr.comet

import com.vmware.cloud.usgmtr.schema._
import com.vmware.cloud.usgmtr.util.BoxOpener._
import net.liftweb.http._
import net.liftweb.http.js.JE._
import net.liftweb.http.js.JsCmds._
import net.liftweb.http.js.jquery.JqJsCmds._

class LegalPopupShowActor extends CometActor {
  /**
   * Re-render on every load so the stored flag is read again and the popup stops once it is set.
   */
  override def dontCacheRendering = true

  override def render: RenderOut = {
    // Any stored value, even a false one, counts as answered; only a missing key shows the popup.
    val accepted = KeyValueStore.getValue("autoReporting.isEnabled")
    // The legal popup is just a popup so it has no content and justs shows the dialog on page load.
    if (accepted == null) {
      jsToXmlOrJsCmd(showDialog("_legalPopup"))
    } else {
      jsToXmlOrJsCmd(Noop)
    }
  }

  /**
   * Show jQuery modal dialog.
   */
  protected def showDialog(template: String) = {
    // Left 50% with translate(-50%) centres the dialog horizontally.
    S.runTemplate(List(template)).map(ns =>
      ModalDialog(ns,
        JsObj(
          ("cursor" -> "default"),
          ("left" -> "50%"),
          ("top" -> "5%"),
          ("width" -> "inherit"),
          ("text-align" -> "left"),
          ("transform" -> "translate(-50%)")
        )
      )
    ).open
  }
}
