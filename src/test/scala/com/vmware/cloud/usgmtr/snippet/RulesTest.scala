package com.vmware.cloud.usgmtr.snippet

import org.junit.Assert._
import org.junit.{BeforeClass, Test}
import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.schema._

object RulesTest {
  @BeforeClass def start(): Unit = {
    WebApp.freshDatabase()
    transaction(Seq("Acme", "Beta").foreach(n => UmSchema.customers.insert(Customer(0, 1, n))))
  }
}

/** J20-J21: customer rules, and the pages of mapped and unmapped VMs and of rule-application messages. */
class RulesTest {
  private def rules = transaction(UmSchema.customerVmRules.map(r => (r.objectType, r.valueType, r.value)).toList)

  @Test def aRuleIsCreatedForTheChosenCustomerOnceAndDeleted(): Unit = {
    val b = WebApp.admin()
    val page = b.get("/rules")
    assertTrue(page.ajax("createRule <button>").text.contains("The value must not be empty"))
    page.change("valueText @text", "web-01")
    assertTrue(page.ajax("createRule <button>").text.contains("You must select a customer"))
    page.change("<select>", "Acme")
    page.change("objectType", "VM vCenter Server name")
    page.change("value_select", "Exact string")
    val created = page.ajax("createRule <button>")
    assertTrue(created.text, created.text.contains("Acme VM vCenter Server name Exact string web-01"))
    assertEquals(List((RuleObjectType.VmVcName, RuleValueType.Exact, Some("web-01"))), rules)
    assertTrue(page.ajax("createRule <button>").text.contains("That rule already exists"))

    created.ajax("@checkbox")
    page.ajax("deleteYes")
    assertEquals(Nil, rules)
  }

  @Test def customerNamesStayWholeStringsInThePagesScripts(): Unit = {
    val name = "Back\\slash O'Brien\nLtd</script>"
    transaction(UmSchema.customers.insert(Customer(0, 1, name)))
    try {
      val b = WebApp.admin()
      assertTrue(b.get("/rules").body.contains("\"Back\\u005cslash O\\u0027Brien\\u000aLtd<\\/script>\""))
      assertTrue(b.get("/reports").body.contains("'Back\\\\slash O\\'Brien\\nLtd<\\/script>'"))
    } finally transaction(UmSchema.customers.deleteWhere(_.name === name))
  }

  @Test def theVmPagesShowTheChosenCustomerAndTheRuleMessages(): Unit = {
    val b = WebApp.admin()
    assertTrue(b.get("/mappedVms").text.contains("There is no customer selected."))
    b.get("/rules").change("<select>", "Beta")
    assertTrue(b.get("/mappedVms").text.contains("There are no active virtual machines mapped to customer “Beta.”"))
    assertTrue(b.get("/ruleApplicationMessages").text.contains("All rules were applied without problems."))
  }
}
