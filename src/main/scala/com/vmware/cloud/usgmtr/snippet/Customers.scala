/*
 * Renders the customer list page as a Lift snippet: a sortable table with one checkbox per row, a
 * button bar, a delete confirmation and an add/edit dialog. Row checkboxes update
 * selectedCustomerIds, and updateButtons turns that selection into enabled or disabled buttons.
 * Delete, Rules and Edit all act on the same selection. Add and Edit fill the private edit fields
 * and open the "_customer" template as a modal. The edit bindings read those same fields, and
 * updateCustomer validates and saves them, then swaps in a fresh render of "_customersTable".
 */
package com.vmware.cloud.usgmtr.snippet

import java.text.NumberFormat

import scala.xml.Node
import scala.xml.NodeSeq
import scala.xml.Text

import com.vmware.cloud.usgmtr.MainMsgCollector
import com.vmware.cloud.usgmtr.commons.Countries
import com.vmware.cloud.usgmtr.commons.UmMessageType
import com.vmware.cloud.usgmtr.custvm.CustomerVmLinker
import com.vmware.cloud.usgmtr.schema.Customer
import com.vmware.cloud.usgmtr.schema.CustomerLocation
import com.vmware.cloud.usgmtr.schema.CustomerVm
import com.vmware.cloud.usgmtr.schema.CustomerVmRule
import com.vmware.cloud.usgmtr.schema.CustomerWithLocation
import com.vmware.cloud.usgmtr.util.BoxOpener.boxToBoxOpener
import com.vmware.cloud.usgmtr.util.SNotify

import bootstrap.liftweb.Paths
import net.liftmodules.widgets.tablesorter.TableSorter
import net.liftweb.common.Full
import net.liftweb.common.Empty
import net.liftweb.http.S
import net.liftweb.http.SHtml
import net.liftweb.http.SHtml.ElemAttr.pairToBasic
import net.liftweb.http.js.JsCmd
import net.liftweb.http.js.JsCmd.unitToJsCmd
import net.liftweb.http.js.JsCmds
import net.liftweb.http.js.JsCmds.Noop
import net.liftweb.http.js.JE
import net.liftweb.http.js.JsExp.strToJsExp
import net.liftweb.http.js.jquery.JqJsCmds.Hide
import net.liftweb.http.js.jquery.JqJsCmds.ModalDialog
import net.liftweb.http.js.jquery.JqJsCmds.Show
import net.liftweb.http.js.jquery.JqJsCmds.Unblock
import net.liftweb.util._
import net.liftweb.util.Helpers._
import com.vmware.cloud.usgmtr.RunState

class Customers extends Forms with DynControl {
  private var selectedCustomerIds: Set[Int] = Set()

  /**
   * The selector here does not point at the customers table; sorting of #customers is set up by
   * the script in tableSorter.
   */
  def tableSorterSetup(content: NodeSeq): NodeSeq = TableSorter("#does-not-exist")

  /**
   * Enables zebra striping and makes #customers sortable, with the first column excluded from
   * sorting.
   */
  def tableSorter(content: NodeSeq): Node =
    JsCmds.Script(JE.JsRaw("""
      $.tablesorter.defaults.widgets = ['zebra'];
      $("#customers").tablesorter({ headers: { 0: { sorter: false} } });
      """).cmd)

  def confirmDelete = {
    def renderConfirmDelete = SHtml.ajaxButton("Yes", () => {
      // The count is taken before the selection is cleared below, so the notice can choose between
      // singular and plural.
      val num = selectedCustomerIds.size
      selectedCustomerIds.foreach(Customer.delete(_))
      // Each row is found through its checkbox, whose id "<id>_checkbox" is assigned in
      // renderCustomer, and the enclosing table row is removed on the client.
      val deljs = selectedCustomerIds.map(id => JE.JsRaw(s"$$('#${id}_checkbox').closest('tr').remove();").cmd)
      // Clearing the selection before calling updateButtons makes every selection-dependent button
      // come back disabled.
      selectedCustomerIds = selectedCustomerIds.empty
      CustomerVmLinker.link
      SNotify.notice(s"Customer${if (num == 1) "" else "s"} removed", UmMessageType.Info)
      // The fold starts from Noop, so an empty selection still produces a valid command that only
      // updates buttons and hides the confirmation.
      deljs.foldLeft(Noop)(_ & _) & updateButtons & Hide("deleteConfirm")
    })

    ("#cancelDelete" #>
      SHtml.ajaxButton("Cancel", () => Hide("deleteConfirm"))) &
      ("#confirmDelete" #> renderConfirmDelete)
  }

  def customersList =
    "#customerRow" #> CustomerWithLocation.getAll.map(renderCustomer(_))

  /**
   * Both maps are built once when the snippet is constructed and looked up by customer id. A
   * customer missing from a map gets an empty cell.
   */
  private val rulesByCustomer = CustomerVmRule.rulesByCustomer
  private val vmsCountsByCustomer = CustomerVm.vmsCountsByCustomer

  private def renderCustomer(custWithLoc: CustomerWithLocation) = {
    // Uses the default locale, so a VM count of 1234 shows as "1,234" under a US locale.
    val fmt = NumberFormat.getInstance()
    val id = custWithLoc.customer.id

    // The initial checked state comes from the current selection. Each toggle adds or removes the
    // id and returns updateButtons so the buttons follow the new selection.
    def renderCheckbox = SHtml.ajaxCheckbox(selectedCustomerIds.contains(id),
      checked => {
        if (checked)
          selectedCustomerIds = selectedCustomerIds + id
        else
          selectedCustomerIds = selectedCustomerIds - id
        updateButtons
      }, "id" -> (id + "_checkbox"))

    // Gives an empty string when the customer has no location or when its country code has no
    // entry in Countries.namesByCode.
    def renderCountry =
      (for {
        location <- custWithLoc.opLocation
        code = location.countryCode
        country <- Countries.namesByCode.get(code)
      } yield country).getOrElse("")

    "#name" #> custWithLoc.customer.name &
      "#country" #> renderCountry &
      "#postalCode" #> custWithLoc.opLocation.map(_.postalCode).getOrElse("") &
      "#rules" #> rulesByCustomer.get(custWithLoc.customer.id).map(fmt.format(_)).getOrElse("") &
      "#vms" #> vmsCountsByCustomer.get(custWithLoc.customer.id).map(fmt.format(_)).getOrElse("") &
      "#selectCheckbox" #> renderCheckbox
  }

  def buttons = {
    def renderAdd = SHtml.ajaxButton("Add", () => {
      // Setting opEditId to None is what makes updateCustomer create a new customer instead of
      // updating one.
      opEditId = None
      editRestricted = false
      editName = ""
      opEditCountryCode = None
      opEditPostalCode = None
      showDialog("_customer")
    })

    def renderRules = SHtml.ajaxButton("Rules",
      () => {
        for {
          // Only the first selected id is used; updateButtons enables this button only when
          // exactly one customer is selected. S.redirectTo ends the request by throwing, so Noop
          // is returned only when no customer is found.
          id <- selectedCustomerIds.headOption
          customerWithLocation <- CustomerWithLocation.getById(id)
        } {
          RunState.svOpCurrentCustomer(Some(customerWithLocation.customer))
          S.redirectTo(Paths.rules)
        }
        Noop
      },
      "disabled" -> "disabled")

    def renderEdit = SHtml.ajaxButton("Edit",
      () => selectedCustomerIds.map(id => {
        opEditId = Some(id)
        CustomerWithLocation.getById(id) foreach { cwl =>
          editName = cwl.customer.name
          val opLoc = cwl.opLocation
          // A customer with no stored location is treated as restricted.
          editRestricted = opLoc.isEmpty
          opEditCountryCode = opLoc.map(_.countryCode)
          opEditPostalCode = opLoc.map(_.postalCode)
        }
        // The ascription to JsCmd lets reduce combine the commands built for the selected ids.
        showDialog("_customer"): JsCmd
      }).reduce(_ & _),
      "disabled" -> "disabled")

    def renderExport =
      SHtml.ajaxButton(Text("Export All"),
        () => S.redirectTo("customers/export/customers.txt"),
        "title" -> "Export customers")

    // multi delete button
    def renderDelete =
      // The id "dmb" is how updateButtons finds this button.
      SHtml.ajaxButton("Delete Selected", () => Show("deleteConfirm"), "id" -> "dmb", "disabled" -> "disabled")

    ("#addButton" #> renderAdd) &
      ("#rulesButton" #> renderRules) &
      ("#editButton" #> renderEdit) &
      ("#export" #> renderExport) &
      ("#deleteMultiple" #> renderDelete)
  }

  private def showDialog(template: String) =
    S.runTemplate(List(template)).map(ns => ModalDialog(ns, JE.JsObj("width" -> "inherit"))).open

  /**
   * These fields are shared state: Add and Edit fill them, the edit bindings show and change them,
   * and updateCustomer saves them.
   */
  private var editName = ""
  private var editRestricted = false
  private var opEditCountryCode: Option[String] = None
  private var opEditPostalCode: Option[String] = None
  private var opEditId: Option[Int] = None

  def edit = {
    val unrestrictedFields = List("country", "postalCode")

    // Hides the country and postal code inputs while the customer is restricted.
    def hiddenStyle = "style" -> { if (editRestricted) "display: none" else "" }

    def renderCountry =
      SHtml.select(Countries.countries.map(c => (c.code -> c.name)).toSeq,
        opEditCountryCode match {
          case Some(cn) => Full(cn);
          case None     => Empty
        },
        code => opEditCountryCode = Some(code),
        "id" -> "country", hiddenStyle)

    def renderPostalCode =
      SHtml.text(opEditPostalCode.getOrElse(""), code => opEditPostalCode = Some(code), "id" -> "postalCode", hiddenStyle)

    def renderRestricted = SHtml.ajaxCheckbox(editRestricted,
      checked => {
        editRestricted = checked
        processFields(unrestrictedFields, if (checked) out else in)
      })

    def updateCustomer: JsCmd = {
      editName = editName.trim

      def ok(field: String) = field.trim().length > 0

      def opOk(field: Option[String]) = field.isDefined && ok(field.get)

      // Requires a non-blank name, plus a non-blank country and postal code unless the customer is
      // restricted. For example, restricted with name "Acme" passes even though the postal code is
      // empty.
      val cmd: JsCmd = if (ok(editName) && (editRestricted || (opOk(opEditCountryCode) && opOk(opEditPostalCode)))) {
        val opLocation = if (editRestricted) {
          None
        } else {
          // The get calls cannot fail here because opOk has already checked both values.
          Some(new CustomerLocation(0, 0, opEditCountryCode.get, opEditPostalCode.get))
        }

        try {
          val errorMsg: Option[String] = opEditId match {
            case None =>
              if (Customer.getByName(editName).isDefined)
                Some(s"""A customer with name: "$editName" already exists.""")
              else {
                CustomerWithLocation.save(Customer(0, Authenticator.providerId, editName), opLocation)
                None
              }

            case Some(id) =>
              val custWithLoc = CustomerWithLocation.getById(id).get
              // The duplicate-name check runs only when the name changed, so saving a customer
              // under its own name does not clash with itself.
              if (custWithLoc.customer.name != editName && Customer.getByName(editName).isDefined)
                Some(s"""A customer with name: "$editName" already exists.""")
              else {
                CustomerWithLocation.save(custWithLoc.customer.copy(name = editName), opLocation)
                None
              }
          }
          errorMsg match {
            case Some(msg) =>
              MainMsgCollector.add(msg, UmMessageType.Warning)
            case None =>
              // On success the modal closes and the table is rendered again, so the new or edited
              // row appears.
              Unblock & JsCmds.Replace("customersTable", S.runTemplate(List("_customersTable")).open)
          }
        } catch {
          // The error is shown as a notification, and Noop is returned so the dialog stays open.
          case e: Exception => SNotify.error(e.getMessage)
            Noop
        }
      } else {
        MainMsgCollector.add("All fields are required, except for “restricted” customers.",
          UmMessageType.Warning)
      }
      cmd
    }

    "#name" #> SHtml.text(editName, editName = _) &
      "#restricted" #> renderRestricted &
      "#country" #> renderCountry &
      "#postalCode" #> renderPostalCode &
      "#save" #> SHtml.ajaxSubmit("Save", updateCustomer _) &
      "#cancel" #> SHtml.ajaxButton("Cancel", () => Unblock)
  }

  private def updateButtons = {
    if (selectedCustomerIds.isEmpty) {
      // Delete is enabled for any selection, but Edit and Rules only for exactly one. With two
      // customers selected, Delete is on and Edit and Rules are off.
      enable("dmb", false) & enable("editButton", false) & enable("rulesButton", false)
    } else {
      val oneSel = selectedCustomerIds.size == 1
      enable("dmb") & enable("editButton", oneSel) & enable("rulesButton", oneSel)
    }
  }
}
