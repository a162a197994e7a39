/*
 * Tests the Customers page through WebApp's browser. Customers are added, rejected as incomplete
 * or duplicate, edited and deleted. A tab-separated file of customers and rules is imported, with
 * its errors reported per row. The export is checked, and its commented example rule is imported
 * again. Warnings go to the background message list, which warned searches by prefix.
 */
package com.vmware.cloud.usgmtr.snippet

import org.junit.Assert._
import org.junit.{BeforeClass, Test}
import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.MainMsgCollector
import com.vmware.cloud.usgmtr.schema._

object CustomersTest {
  @BeforeClass def start(): Unit = WebApp.freshDatabase()

  /**
   * Finds a customer by exact name among all customers with their optional location; None when
   * absent.
   */
  def customer(name: String): Option[CustomerWithLocation] =
    transaction(CustomerWithLocation.getAll().find(_.customer.name == name))
}

/** J17-J19: the Customers page: add, edit, delete, export and import. */
class CustomersTest {
  import CustomersTest._

  private def warned(text: String) = MainMsgCollector.bgMsgList.messages.exists(_.message.startsWith(text))

  @Test def customersAreAddedEditedAndDeleted(): Unit = {
    val b = WebApp.admin()
    val page = b.get("/customers")
    val dialog = page.ajax("addButton")
    // Without a postal code the save is refused with a warning.
    dialog.ajax("save", "name" -> "Acme", "country" -> "Germany")
    assertTrue(warned("All fields are required"))
    val table = dialog.ajax("save", "name" -> "Acme", "country" -> "Germany", "postalCode" -> "10115")
    assertTrue(table.text.contains("Acme Germany 10115"))
    // The country name "Germany" is stored as the code "DE".
    assertEquals(Some(("DE", "10115")), customer("Acme").get.opLocation.map(l => (l.countryCode, l.postalCode)))

    val restricted = page.ajax("addButton")
    // Marking the customer restricted lets it be saved with only a name, and it then has no
    // location.
    restricted.ajax("restricted")
    restricted.ajax("save", "name" -> "Hidden Co")
    assertEquals(None, customer("Hidden Co").get.opLocation)
    // Surrounding spaces are trimmed, so " Acme " clashes with the existing Acme.
    page.ajax("addButton").ajax("save", "name" -> " Acme ", "country" -> "France", "postalCode" -> "75001")
    assertTrue(warned("""A customer with name: "Acme" already exists."""))

    val list = b.get("/customers")
    val acme = customer("Acme").get.customer.id
    // Ticking Acme's checkbox by its id selects it for the edit and delete buttons.
    list.ajax(s"${acme}_checkbox")
    list.ajax("editButton").ajax("save", "name" -> "Acme Cloud", "country" -> "Germany", "postalCode" -> "10117")
    assertEquals(Some("10117"), customer("Acme Cloud").get.opLocation.map(_.postalCode))
    list.ajax("confirmDelete")
    assertEquals(None, customer("Acme Cloud"))
    // Deleting the selected customer leaves the others, such as Hidden Co.
    assertTrue(b.get("/customers").text.contains("Hidden Co"))
  }

  @Test def customersAndRulesAreExportedAndImported(): Unit = {
    val b = WebApp.admin()
    // Rows are counted from 1 including the header rows: row 4 has an invalid country, row 7
    // repeats row 6, and row 8 names no known customer; "No Place Co" has only a name.
    val file = "# Customers\nImported Co\tFR\t75001\nNo Place Co\nBad Co\tXX\t1\n# Rules\nImported Co\t\tVM vCenter Server name\tExact string\tweb-01\n" +
      "Imported Co\t\tVM vCenter Server name\tExact string\tweb-01\nNobody\t\tVM vCenter Server name\tExact string\tweb-02\n"
    val form = b.get("/customers")
    val results = b.upload("/customers", Nil, form.element("fileUpload") \@ "name", "customers.txt", file)
    assertEquals("/customerImportResults", results.path)
    assertTrue(results.text, results.text.contains("4 Bad Co XX 1 Invalid country code"))
    assertTrue(results.text.contains("7 Imported Co VM vCenter Server name Exact string web-01 Duplicate rule"))
    assertTrue(results.text.contains("8 Nobody VM vCenter Server name Exact string web-02 No matching customer: Nobody"))
    assertEquals(Some("FR"), customer("Imported Co").get.opLocation.map(_.countryCode))
    assertEquals(None, customer("No Place Co").get.opLocation)
    // Of the three rules, only the first web-01 is stored.
    assertEquals(List(Some("web-01")), transaction(UmSchema.customerVmRules.map(_.value).toList))

    // A file that cannot be read (not UTF-8) is reported, not taken for an import without errors
    val unread = b.upload("/customers", Nil, form.element("fileUpload") \@ "name", "latin1.txt", "# Customers\nM\u00fcller Co\n", "ISO-8859-1")
    assertEquals("/customers", unread.path)
    assertTrue(unread.text, unread.text.contains("The file could not be imported"))

    val export = form.ajax("export")
    assertTrue(export.body.contains("customers/export/customers.txt"))
    val text = b.get("/customers/export/customers.txt").body
    assertTrue(text, text.contains("Imported Co\tFR\t75001\n") && text.contains("Imported Co\t\tVM vCenter Server name\tExact string\tweb-01"))

    // The export's example rule, without its "#", imports.
    val example = text.linesIterator.find(_.startsWith("# CloudCo")).get.stripPrefix("# ")
    val imported = b.upload("/customers", Nil, form.element("fileUpload") \@ "name", "example.txt", s"# Customers\nCloudCo\n# Rules\n$example\n")
    assertFalse(imported.text, imported.text.contains("Invalid"))
    assertTrue(transaction(UmSchema.customerVmRules.map(_.value).toList).contains(Some("abc")))
  }
}
