package com.vmware.cloud.usgmtr.snippet

import scala.xml._

import net.liftweb.common._
import net.liftweb.http.js.JE._
import net.liftweb.http.js.JsCmd
import net.liftweb.http.js.JsCmds._
import net.liftweb.http.js.jquery.JqJsCmds.{Hide, Show}

import com.vmware.cloud.usgmtr.report._

object CustomerSelTypes extends Enumeration {
  val All = Value("All")
  val Name = Value("Name")
  val Country = Value("Country")
  val PostalCode = Value("Postal Code")
}

class ReportFilters(reportOptions: ReportOptions) extends Forms {
  def hideAndShowControls: JsCmd = {
    val report = reportOptions.repDef

    processFields(List("perVmMemCapRow"), {
      if (report.usesPerVmMemCap)
        show _
      else
        hide _
    }) &
    (if (report.containsCustomerName)
      Show("addAnonymizedCustomerNameDiv")
    else 
      Hide("addAnonymizedCustomerNameDiv")) &
    (if (report.usesCustomers)
      Show("customersRow")
    else {
      reportOptions.clearCustomers()
      JsRaw("$('#activeCustomerSearchArgs').children().remove();") &
      selectSelType(CustomerSelTypes.All) &
      Hide("customersRow")
    }) &
    (if (report.usesLicenseSets)
      Show("licenseSetsRow")
    else
      Hide("licenseSetsRow")) &
    (if (report.usesSingleMonthSelection)
      SetHtml("fromStartOfLabel", Text(Report.FromStartOfLabels(1))) &
      Hide("toStartOfRow")
    else
      SetHtml("fromStartOfLabel", Text(Report.FromStartOfLabels(0))) &
      Show("toStartOfRow")) &
    ReplaceOptions("filetype", dbl(ExportFiletypes.list(report.isJsonExportable)),
      Full((if (reportOptions.exportJson && report.isJsonExportable) {
        ExportFiletypes.jsonChoice
      } else {
        reportOptions.exportJson = false
        ExportFiletypes.tsvChoice
      })))
  }

  def setUpCustomerFilter(filterType: CustomerSelTypes.Value): JsCmd = {
    filterType match {
      case CustomerSelTypes.All => setFilterControl(<span></span>)
      case CustomerSelTypes.Name => setFilterControl(customerPicker.element) &
          Run("applyPicker('#customerPicker', availableCustomers)")
      case CustomerSelTypes.Country => setFilterControl(customerCountryCodesPicker.element) &
          Run("applyPicker('#customerCountryPicker', availableCountries)")
      case CustomerSelTypes.PostalCode => setFilterControl(customerPostalCodesPicker.element) &
          Run("applyPicker('#customerPostalCodePicker', availablePostalCodes)")
    }
  }

  def addSearchArgs = Script {
    (reportOptions.customers, reportOptions.customerCountryCodes, reportOptions.customerPostalCodes) match {
      case (customers, _, _) if customers.nonEmpty => {
        selectSelType(CustomerSelTypes.Name) &
          customers.map(customerPicker.addListItem).foldLeft(Noop)(_ & _)
      }
      case (_, countryCodes, _) if countryCodes.nonEmpty => {
        selectSelType(CustomerSelTypes.Country) &
          countryCodes.map(customerCountryCodesPicker.addListItem).foldLeft(Noop)(_ & _)
      }
      case (_, _, postalCodes) if postalCodes.nonEmpty => {
        selectSelType(CustomerSelTypes.PostalCode) &
          postalCodes.map(customerPostalCodesPicker.addListItem).foldLeft(Noop)(_ & _)
      }
      case _ => selectSelType(CustomerSelTypes.All)
    }
  }

  private def selectSelType(selType: CustomerSelTypes.Value): JsCmd = {
    JsRaw(s"$$('#customerFilterType').val('$selType')") &
      setUpCustomerFilter(selType)
  }

  private def setFilterControl(e: Elem): JsCmd = SetHtml("customerFilterContainer", e)

  private def customerPicker = new PickerAjaxText("customerPicker", "activeCustomerSearchArgs", reportOptions.customers)

  private def customerCountryCodesPicker = new PickerAjaxText("customerCountryPicker", "activeCustomerSearchArgs", reportOptions.customerCountryCodes)

  private def customerPostalCodesPicker = new PickerAjaxText("customerPostalCodePicker", "activeCustomerSearchArgs", reportOptions.customerPostalCodes)
}
