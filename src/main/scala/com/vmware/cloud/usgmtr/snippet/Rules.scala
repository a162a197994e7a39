package com.vmware.cloud.usgmtr.snippet

import java.text.NumberFormat

import scala.xml.{ Elem, Node, NodeSeq }
import org.squeryl.PrimitiveTypeMode.{ int2ScalarInt, join, optionInt2ScalarInt, queryable2JoinPrecursor, queryable2RightInnerJoinedQueryable, view2QueryAll, where }
import com.vmware.cloud.usgmtr._
import net.liftweb.common.Empty
import net.liftweb.common.Full
import net.liftweb.http.js.JsCmd
import net.liftweb.http.js.JE.JsRaw
import net.liftweb.http.js.JsCmds.{ Noop, ReplaceOptions, Script, SetHtml }
import net.liftweb.http.js.jquery.JqJsCmds
import net.liftweb.http.{ S, SHtml }
import net.liftweb.util.CssSel
import net.liftweb.util.Helpers._
import com.vmware.cloud.usgmtr.custvm.{ CustomerVmLinker, RuleManager }
import com.vmware.cloud.usgmtr.schema.{ Customer, CustomerVm, CustomerVmRule, InventoryItem, RuleCreator, RuleObjectType, RuleValueType, UmSchema, ValidRuleValueTypes, VcServer }
import com.vmware.cloud.usgmtr.vctree.InventoryNodeTypeInfo
import net.liftmodules.widgets.tablesorter.TableSorter
import scalaz.Scalaz.{ ToOptionOpsFromOption, intInstance, stringInstance }

/**
 * Bindings and helper functions for customer-defined rules.
 */
class Rules extends Forms {
  private val allCustomers: Seq[Customer] = view2QueryAll(UmSchema.customers).toSeq.sortBy(_.name)

  private val vcServers: Seq[VcServer] = VcServer.fetchActive.sortBy(_.host)

  /** Operation VC Server ID selector (the VC Server we're creating a rule for) */
  private var opVcId: Option[Int] = vcServers.headOption.map(_.id)

  private var objectType: RuleObjectType.Value = RuleObjectType.InFolder

  private var valueType: RuleValueType.Value = RuleValueType.MoId

  private val VALUE_TYPE_ID = "value_select"

  private var value = ""

  private var moId = ""

  /**
   * Which rules are checked for multiple delete (by id)
   */
  private var multipleDeleteRuleIds: Set[Int] = Set()

  private val vcIdFields = List("vcidTitle", "vcidTd")

  private val valueFields = List("valueTitle", "valueTd")

  /** When true, list the rules of all customers rather than only the current one */
  private var showRulesForAllCustomers = false

  private val vcServersById: Map[Int, VcServer] = view2QueryAll(UmSchema.vcServers).map(s => s.id -> s).toMap

  val fmt = NumberFormat.getInstance()

  def reapplyRulesButton: Elem = {
    SHtml.ajaxButton("Reapply Rules", () => {
      CustomerVmLinker.link()

      setRulesBody & Rules.jsTreeReload
    },
      "title" -> "Rules are automatically reapplied hourly, but not when inventory changes")
  }

  def mappedVmsButton: Elem = SHtml.ajaxButton("Display Mapped Virtual Machines", () => S.redirectTo("mappedVms"))

  def unmappedVmsButton: Elem = SHtml.ajaxButton("Display Unmapped Virtual Machines", () => S.redirectTo("unmappedVms"))

  def applicationErrorsButton: Elem = SHtml.ajaxButton("Display Rule-Application Messages",
    () => S.redirectTo("ruleApplicationMessages"))

  def availableCustomers: Node = {
    import net.liftweb.http.js.JE.JsRaw

    Script(JsRaw("var availableCustomers = [" +
      allCustomers.map(_.name.encJs.replace("</", "<\\/")).mkString(",") + "]").cmd)
  }

  def customerSelector: Elem = CustomerSelector.render(allCustomers, () => rows)

  /** Value-type options valid for the given object type, ordered by id */
  private def valueTypeSelectValues(ruleObjectType: RuleObjectType.Value): List[(String, String)] = {
    ValidRuleValueTypes.valueTypesForObjectType(ruleObjectType).toList.sortBy(_.id).map(v => v.id.toString -> v.toString)
  }

  /** hide or show the vCenter ID controls based on the Value Type selection */
  private def hideAndShowRuleControls: JsCmd = {
    processFields(vcIdFields, if (valueType == RuleValueType.MoId) in else out)
  }

  /** hide or show the Value controls based on the Object Type selection */
  private def hideAndShowValueControls: JsCmd = {
    processFields(valueFields, if (objectType == RuleObjectType.VCenter) out else in)
  }

  private def replaceValueTypes(): JsCmd = {
    val valueTypes = valueTypeSelectValues(objectType)
    val first = valueTypes.head._1
    valueType = RuleValueType(first.toInt)

    ReplaceOptions(VALUE_TYPE_ID, valueTypes, Full(first))
  }

  /** Rule creation */
  def create: CssSel = {
    def enumSel(e: Enumeration): Seq[(String, String)] = e.values.toSeq.sortBy(_.id).map(v => v.id.toString -> v.toString)

    "#objectType" #> SHtml.ajaxSelect(enumSel(RuleObjectType), Full(objectType.id.toString), { (id: String) =>
      objectType = RuleObjectType(id.toInt)

      replaceValueTypes() & hideAndShowValueControls & hideAndShowRuleControls
    }) &
      "#valueType" #>
      SHtml.ajaxUntrustedSelect(valueTypeSelectValues(objectType), Full(valueType.id.toString), { (m: String) =>
        valueType = RuleValueType(m.toInt)

        hideAndShowValueControls & hideAndShowRuleControls
      }, "id" -> VALUE_TYPE_ID) &
      "#vcidValue" #> SHtml.ajaxSelect(vcServers.map(vc => vc.id.toString -> vc.host), Empty, { (selVcId: String) =>
        opVcId = Some(selVcId.toInt)
        Noop
      }) &
      "#valueText *" #> SHtml.ajaxText("", v => { value = v }) &
      "#moIdText *" #> SHtml.ajaxText("", mr => { moId = mr }) &
      "#createRule *" #> SHtml.ajaxButton("Create", createRule _)
  }

  /* Filtering */

  /** Clears the search argument and the filter text field */
  private def resetFilter(): JsCmd = {
    import net.liftweb.http.js.JE.JsRaw
    import Rules.jsTreeReload

    ResourceState.searchArg = None

    JsRaw("$('#filterText').val('');").cmd & jsTreeReload
  }

  private def processShowRemoved(show: Boolean): JsCmd = {
    import Rules.jsTreeReload

    ResourceState.showRemoved = show

    jsTreeReload
  }

  private def processDatastore(show: Boolean): JsCmd = {
    import Rules.jsTreeReload

    ResourceState.showDatastore = show

    jsTreeReload
  }

  private def processHost(show: Boolean): JsCmd = {
    import Rules.jsTreeReload

    ResourceState.showHost = show

    jsTreeReload
  }

  private def processVM(show: Boolean): JsCmd = {
    import Rules.jsTreeReload

    ResourceState.showVM = show

    jsTreeReload
  }

  def filter: CssSel = {
    "#filterText" #> SHtml.ajaxText("", ft => { ResourceState.searchArg = op(ft) }, "class" -> "filter") &
      "#resetFilter" #> SHtml.ajaxButton("Reset Filter", resetFilter _) &
      "#showRemoved" #> SHtml.ajaxCheckbox(ResourceState.showRemoved, processShowRemoved _) &
      "#showDatastore" #> SHtml.ajaxCheckbox(ResourceState.showDatastore, processDatastore _) &
      "#showHost" #> SHtml.ajaxCheckbox(ResourceState.showHost, processHost _) &
      "#showVM" #> SHtml.ajaxCheckbox(ResourceState.showVM, processVM _)
  }

  /* Rule Creation */

  /**
   * Creates a rule for the current customer from the selected controls, reporting problems via S.error.
   */
  private def createRule: JsCmd = {
    if (value.isEmpty && objectType != RuleObjectType.VCenter) {
      return S.error("val", "The value must not be empty")
    }

    if (RunState.svOpCurrentCustomer.get.isEmpty) {
      S.error("You must select a customer")
    } else {
      // Only send an selected VC ID when the rule type is MoId
      val ruleVcId = if (valueType == RuleValueType.MoId) opVcId else None

      val currentCustomer = RunState.svOpCurrentCustomer.is.get

      RuleManager.createRule(currentCustomer.id, ruleVcId, objectType, valueType, opValue, RuleCreator.Web) match {
        case Right(rule) =>
          setRulesBody & highlight("rulesListTab")

        case Left(_) =>
          S.error("That rule already exists")
      }
    }
  }

  /* Rule listing */

  def controls: CssSel = {
    "#allCustomersCheckbox" #> SHtml.ajaxCheckbox(showRulesForAllCustomers, flag => {
      showRulesForAllCustomers = flag
      setRulesBody
    }) &
      "#reloadRules [onclick]" #> SHtml.ajaxInvoke(() => setRulesBody) &
      ".deleteMultiple *" #> SHtml.ajaxButton(deleteRulesText(0), () => JsRaw("$('#deleteConfirm').css('display', 'inline-block')").cmd, "id" -> "dmb", "disabled" -> "disabled") &
      "#deleteYes" #> SHtml.ajaxButton("Yes", deleteSelectedRules _) &
      "#deleteNo" #> SHtml.ajaxButton("Cancel", () => JqJsCmds.Hide("deleteConfirm"))
  }

  private def deleteSelectedRules(): JsCmd = {
    RuleManager.deleteRules(multipleDeleteRuleIds)
    multipleDeleteRuleIds = Set()
    setRulesBody & updateDelButton & JqJsCmds.Hide("deleteConfirm")
  }

  case class RuleAndName(rule: CustomerVmRule, name: String, opResourceName: Option[String], numVms: Int)

  private def ruleRow(rule: RuleAndName): NodeSeq = makeRuleRowCssSel(rule)(ruleRowNodeSeq)

  def rows: NodeSeq = {
    val inventoryItemNames = InventoryItem.names
    val vmsByRule = CustomerVm.vmsByRuleId
    val opCustomerId = if (showRulesForAllCustomers) None else RunState.svOpCurrentCustomer.get.map(_.id)

    val ruleAndNames = join(UmSchema.customerVmRules, UmSchema.customers, UmSchema.vcServers.leftOuter)((r, c, vc) =>
      where(c.id === opCustomerId.?)
        select (RuleAndName(r, c.name, for (id <- r.vcServerId; value <- r.value; name <- inventoryItemNames.get(InventoryItem.Key(id, value))) yield name, ~vmsByRule.get(r.id).map(_.toInt)))
        on (r.customerId === c.id, r.vcServerId === vc.map(_.id)))

    ruleAndNames.toSeq.sortBy(rn => CustomerVmLinker.ruleApplicationOrder(rn.rule)).flatMap(ruleRow _)
  }

  def tablesorter(content: NodeSeq): NodeSeq = {
    TableSorter("#rules")
  }

  def objectTypeIndexes: Node = Script(JsRaw(InventoryNodeTypeInfo.nodeTypeToSelectionIndexJs).cmd)

  /* Helper functions */

  private def setRulesBody: SetHtml = SetHtml("rulesBody", rows)

  private def deleteCheckbox(ruleId: Int): Elem = {
    SHtml.ajaxCheckbox(false, (checked: Boolean) => {
      if (checked) {
        multipleDeleteRuleIds += ruleId
      } else {
        multipleDeleteRuleIds -= ruleId
      }
      updateDelButton
    })
  }

  private def deleteRulesText(numSel: Int): String = "Delete %d Selected Rule%s".format(numSel, if (numSel == 1) "" else "s")

  private def disableDelButton: JsCmd = JsRaw(s"$$('#dmb').attr('disabled', 'disabled'); $$('#dmb').text('${deleteRulesText(0)}');").cmd

  private def enableDelButton(len: Int): JsCmd = JsRaw(s"$$('#dmb').removeAttr('disabled'); $$('#dmb').text('${deleteRulesText(len)}');").cmd

  private def updateDelButton: JsCmd = if (multipleDeleteRuleIds.isEmpty) disableDelButton else enableDelButton(multipleDeleteRuleIds.size)

  /**
   * Binds the cells of a rule row
   */
  private def makeRuleRowCssSel(ran: RuleAndName): CssSel = {
    val rule = ran.rule

    ".custName *" #> ran.name &
      ".rid *" #> rule.id &
      ".rid *[id]" #> (rule.id + "_name") &
      ".rot *" #> rule.objectType.toString &
      ".rvt *" #> rule.valueType.toString &
      ".rvalue *" #> ~rule.value &
      ".rvc *" #> getVcHost(rule) &
      ".resourceName *" #> ~ran.opResourceName &
      ".numVms *" #> { if (ran.numVms == 0) "" else fmt.format(ran.numVms) } &
      ".delCheckbox *" #> deleteCheckbox(rule.id)
  }

  private def getVcHost(cr: CustomerVmRule): String = ~cr.vcServerId.map(vcServersById(_).host)

  private def op(value: String): Option[String] = if (value == "") None else Some(value)

  private def opValue: Option[String] = op(value)

  private lazy val ruleRowNodeSeq: Elem = {
    <tr class="rules">
      <td class="delCheckbox"></td>
      <td class="rid tdRightAlign"></td>
      <td class="custName"></td>
      <td class="rvc"></td>
      <td class="rot"></td>
      <td class="rvt"></td>
      <td class="rvalue">Value</td>
      <td class="resourceName">Value</td>
      <td class="numVms tdRightAlign"></td>
    </tr>
  }
}

object Rules {
  val jsTreeReload: JsCmd = JsRaw("$('#vmTree').tree('reload');").cmd

  def init(): Unit = ()
}
