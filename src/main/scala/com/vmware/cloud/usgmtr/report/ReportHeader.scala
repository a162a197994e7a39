/*
 * Builds the header block of a usage report in two forms: plain text, where each entry is a
 * "#Name: value" line, and a lift-json object. Both forms share the trait's date formatting. Both
 * read the same sources: app version, the stored UM_UUID value, the report definition, optional
 * service provider details, the time range, customer filters, license sets and the per-VM memory
 * cap setting.
 */
package com.vmware.cloud.usgmtr.report

import java.text.SimpleDateFormat
import org.scala_tools.time.Imports
import com.vmware.cloud.usgmtr.schema.KeyValueStore
import com.vmware.cloud.usgmtr.schema.ReportSettings
import com.vmware.cloud.usgmtr.commons.AppInfo

trait ReportHeader {

  import Imports._

  // TODO: time zone? "2014-02-01T10:00:32.009Z"
  val dateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");

  /**
   * SimpleDateFormat holds mutable state, so calls lock the one shared instance; the output uses
   * the JVM default time zone.
   */
  def fmtDate(time: DateTime) = dateFormat.synchronized { dateFormat.format(time.getMillis) };
}

object ReportHeader {

  val VERSION = "Version";
  val UM_UUID = "UM";
  val ReportType = "Report Type";
  val ServiceProvider = "Service Provider";

  val PartnerId = "Partner ID";
  val ContractNum = "Contract Number";
  val SiteId = "Site ID";
  val Contact = "Contact";

  val Email = "Email";

  val Phone = "Phone";

  val MAC = "Message Authentication Code";
}

object TsvReportHeader extends ReportHeader {

  import ReportHeader._;

  def build(ro: ReportOptions) = {
    val str = StringBuilder.newBuilder;

    // Each header becomes one line, e.g. add("Site ID", "42") appends "#Site ID: 42\n".
    def add(headerName: String, headerValue: String) = str.append("#").append(headerName).append(": ").append(headerValue).append("\n");

    // For each value held in optionVals, writes one line whose items are joined with ", "; when it
    // holds none, the heading is left out entirely.
    def addi(roCriteria: RoCriteria, heading: String) {
      roCriteria.optionVals.foreach { items =>
        {
          add(heading, items.mkString(", "));
        }
      };
    }

    add(VERSION, AppInfo.versionTrimmed);
    add(UM_UUID, KeyValueStore.getValue("UM_UUID"));
    add(ReportType, ro.repDef.title);
    // With no service provider, all seven provider lines are skipped rather than written blank.
    ro.serviceProvider.map { sp =>
      {
        add(ServiceProvider, sp.company);
        add(PartnerId, sp.partnerId);
        add(ContractNum, sp.contractNum);
        add(SiteId, sp.siteId);
        add(Contact, sp.contact);
        add(Email, sp.email);
        add(Phone, sp.phone);
      }
    }
    add("Start Time", fmtDate(ro.startTime));
    add("End Time", fmtDate(ro.endTime));
    addi(ro.customers, "Customers");
    addi(ro.customerCountryCodes, "Customer Countries");
    addi(ro.customerPostalCodes, "Customer Postal Codes");
    ro.opSelectedLicenseSetNamesString.foreach { names => add("License Sets", names) };
    add("Per-VM Memory Cap (GB)", ReportSettings.get.capToGbString);

    str.toString;
  }
}

object JsonReportHeader extends ReportHeader {

  import ReportHeader._;
  import Imports._;
  import net.liftweb.json._
  import net.liftweb.json.JsonDSL._

  def build(ro: ReportOptions) = {

    // Fields are merged with ~ into one object; Option values that are None become JNothing, which
    // lift-json leaves out when rendering.
    val headings = (
      // TODO: change "version" to VERSION (or visa versa)?
      ("version" -> AppInfo.versionTrimmed)
      ~ (UM_UUID -> KeyValueStore.getValue("UM_UUID"))
      ~ ("reportId" -> ro.repDef.id)
      ~ ("reportType" -> ro.repDef.title)
      ~ ("serviceProvider" ->
        ro.serviceProvider.map { sp =>
          (("company" -> sp.company)
            ~ ("partnerId" -> sp.partnerId)
            ~ ("contractNum" -> sp.contractNum)
            ~ ("siteId" -> sp.siteId)
            ~ ("contact" -> sp.contact)
            ~ ("email" -> sp.email)
            ~ ("phone" -> sp.phone))
        })
      ~ ("startTime" -> fmtDate(ro.startTime))
      ~ ("endTime" -> fmtDate(ro.endTime))
      ~ ("customerNames" -> ro.customers.optionVals)
      ~ ("customerCountries" -> ro.customerCountryCodes.optionVals)
      ~ ("customerPostalCodes" -> ro.customerPostalCodes.optionVals)
      ~ ("licenseSets" -> ro.opSelectedLicenseSetNames)
      ~ ("perVmMemoryCapGb" -> ReportSettings.get.capToGbString));
    headings;
  }
}
