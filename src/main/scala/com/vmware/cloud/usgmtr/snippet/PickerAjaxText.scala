package com.vmware.cloud.usgmtr.snippet

import net.liftweb.util._
import net.liftweb.http._
import net.liftweb.http.js._
import JsCmds._
import JE._
import net.liftweb.http.js.jquery.JqJsCmds.AppendHtml
import com.vmware.cloud.usgmtr.report._
import scala.xml._
import scalaz._
import Scalaz._

case class PickerAjaxText(id: String, listId: String, roCrit: RoCriteria) {

  def element = SHtml.ajaxText(
    "",
    s ⇒ roCrit.add(s).map(actualValue ⇒ addListItemAndClear(actualValue)) | Noop,
    "id" -> id)

  def addListItemAndClear(actualValue: String): JsCmd = addListItem(actualValue) & JsRaw("$('#" + id + "').val('')")

  def addListItem(actualValue: String): JsCmd = {

    val listItemId = Helpers.nextFuncName

    AppendHtml(listId, <li id={ listItemId }>
      { SHtml.ajaxButton(Text("Delete"), () ⇒ {
        roCrit.remove(actualValue)
        JsRaw("$('#" + listItemId + "').remove()").cmd
      }) }{ actualValue }
    </li>)
  }
}
