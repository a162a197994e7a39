/*
 * Base for tabular reports: subclasses supply headings and rows, and tsvRows joins them into
 * tab-separated text. When the subclass's send check returns true, getPropertyValue and
 * handleCustomerName replace values with SHA-1 hex digests via shaHex; otherwise values pass
 * through unchanged. The companion object trims ReportOptions to the criteria a report definition
 * uses.
 */
package com.vmware.cloud.usgmtr.report.defs

import com.vmware.cloud.usgmtr.report.{
    CustomerCountryCodesCriteria,
    CustomerNamesCriteria,
    CustomerPostalCodesCriteria,
    ReportOptions,
    ReportRow
}
import com.vmware.cloud.usgmtr.schema.{Customer, VmHistoryToLicense}
import org.apache.commons.codec.digest.DigestUtils.shaHex

import java.util.regex.Pattern
import scala.language.implicitConversions

abstract class AbstractReport extends QueryHelpers with LicenseSelection with NumberFormatting {

    def headings: List[String]
    def rightAlignedCols: Set[Int] = Set.empty
    /**
     * Formatted output gets the check-mark glyph, plain output gets "X".
     */
    protected def trueMark(ro: ReportOptions): String = if (ro.formatted) "✔" else "X"

    /**
     * The default None is an empty Iterable, so tsvRows then yields only the heading line followed
     * by "\n".
     */
    def rows: Iterable[ReportRow] = None
    def tsvRows: String = {
        headings.mkString("\t") + "\n" +
        rows.map(_.asTsv).mkString("\n")
    }

    type Bonlb = org.squeryl.dsl.ast.BinaryOperatorNodeLogicalBoolean

    case class ReportAggregateValues (count: Long)

    /**
     * Divides by 1024³ and rounds half up, e.g. 1610612736 bytes is 1.5 and becomes 2.
     */
    protected def onesToGiga(ones: Long): Long = (ones.toDouble / (1024 * 1024 * 1024)).round
    def shouldSendToVMware(): Boolean = false

    def shouldAddAnonymizedCustomerName(): Boolean = false

    private def anonymizeProperty(valueToObfuscate: String) = {
        // Null and empty strings are returned unchanged rather than hashed.
        if (valueToObfuscate != null && !valueToObfuscate.isEmpty) shaHex(valueToObfuscate) else valueToObfuscate
    }

    protected def getPropertyValue(valueToObfuscate: String) = {
        (shouldSendToVMware(), valueToObfuscate) match {
            case (true, valueToObfuscate) => anonymizeProperty(valueToObfuscate)
            case (_, valueToObfuscate) => valueToObfuscate
        }
    }

    private def isVCDCustomer(customerName: String): Boolean = customerName match {
        case null => false
        case _ =>
            // \S+ forbids spaces in the name part, so a match splits on " " into exactly two
            // pieces: the name and "(uuid)".
            val vcdCustomerNamePattern = "\\S+\\s\\([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\)"
            val pattern = Pattern.compile(vcdCustomerNamePattern)
            val matcher = pattern.matcher(customerName)
            matcher.matches()
    }
    protected def handleCustomerName(customerName: String): String = {
        (shouldSendToVMware(), customerName) match {
            case (true, customerName) =>
                obfuscateCustomerName(customerName)
            case (_, customerName) => customerName
        }
    }

    // VCD customer names are "<name> (<uuid>)": only the name part is hashed
    protected def obfuscateCustomerName(customerName: String): String = {
        isVCDCustomer(customerName) match {
            // For "acme (<uuid>)" the result is shaHex("acme") + " (<uuid>)", keeping the
            // parenthesised id readable.
            case (true) =>
                val splitSymbol = " "
                val customerNameParts = customerName.split(splitSymbol)
                anonymizeProperty(customerNameParts(0)) + splitSymbol + customerNameParts(1)
            case (false) =>
                anonymizeProperty(customerName)
                isVCDCustomer(customerName) match {
                    case (false) => anonymizeProperty(customerName)
                    case (true) =>
                        val splitSymbol = " "
                        val customerNameParts = customerName.split(splitSymbol)
                        anonymizeProperty(customerNameParts(0)) + splitSymbol + customerNameParts(1)
                }
        }
    }
}

object AbstractReport {
    def reportOptionsAdjusted(reportOptions: ReportOptions): ReportOptions = {
        var ro = reportOptions
        // Any endTime already supplied is overwritten with startTime plus one month.
        if (ro.repDef.usesSingleMonthSelection) {
            // a single-month selection ends one month after its start
            ro = ro.copy(endTime = ro.startTime.plusMonths(1))
        }
        if (!ro.repDef.usesLicenseSets) {
            // Options the definition does not use are reset to empty values, so stale selections
            // cannot filter the query.
            ro = ro.copy(licenseSetIds = Set.empty)
        }
        if (!ro.repDef.usesCustomers) {
            ro = ro.copy(customers = CustomerNamesCriteria(),
                customerCountryCodes = CustomerCountryCodesCriteria(),
                customerPostalCodes = CustomerPostalCodesCriteria())
        }
        ro
    }
}

case class SampleAndRelatedParts(vmHistoryToLicense: VmHistoryToLicense, customer: Option[Customer])

object UnitsToReport extends Enumeration {
    /**
     * This implicit conversion lets a Value be passed wherever a String is expected, using its
     * display name.
     */
    implicit def ValueToString(value: Value): String = value.toString

    val ProtectedVms: Value = Value("Protected VMs")
}
