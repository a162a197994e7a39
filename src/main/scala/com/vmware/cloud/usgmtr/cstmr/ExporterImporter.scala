package com.vmware.cloud.usgmtr.cstmr

import com.vmware.cloud.usgmtr.commons.{AppInfo, Loggable}
import com.vmware.cloud.usgmtr.snippet.CustomerImportError

import java.io._
import scala.io.Source

/**
 * Export and import to and from the internal CSV format to get and save customer and rule
 * configuration information.
 */
object ExporterImporter extends Loggable {
    /**
     * Export customers and rules to an outputstream.
     *
     * @param os
     * the outputstream to write to
     */
    def exportCustomersAndRules(os: OutputStream): Unit = {
        val serializer = new Serializer()
        val out = new PrintWriter(os, true)

        // The importer skips every "#" line but switches to rules on the exact "# Rules" line, so
        // that header must stay unchanged.
        out.println(
            s"# ${AppInfo.title } Customer Export\n" +
                    "# Version: 1\n" +
                    "# Customers\n" +
                    "# Name\tCountry\tPostal Code\n" +
                    s"${serializer.exportCustomers() }\n" +
                    "# Rules\n" +
                    "# Example rule: Exact string folder match for abc for customer CloudCo\n" +
                    "# CloudCo\t\tFolder\tExact string\tabc\n" +
                    "# Customer\tvCenter\tObject Type\tValue Type\tValue\n" +
                    s"${serializer.exportRules() }")
        // Closing the writer also closes the caller's stream.
        out.close()
    }

    /**
     * Import customers and rules from an inputstream.
     *
     * @param is
     * the inputstream to read from
     * @return
     * a list of any import error
     */
    def importCustomersAndRules(is: InputStream): Seq[CustomerImportError] = {
        val serializer = new Serializer()

        val bufferedSource = Source.fromInputStream(is)
        var inRules = false
        var errors = List.empty[CustomerImportError]
        // Holds the file line number, with blank lines counted.
        var lineNum = 0

        for ((line, idx) <- bufferedSource.getLines.zipWithIndex if line.trim.nonEmpty) {
            lineNum = idx + 1
            if (line.startsWith("#")) {
                // The match is exact and untrimmed, and the flag is never reset. Every data line
                // before this header is read as a customer.
                if (line == "# Rules") {
                    inRules = true
                }
            }
            else {
                try {
                    val opProblem =
                        if (inRules) {
                            serializer.importRule(line)
                        }
                        else {
                            serializer.importCustomer(line)
                        }

                    opProblem.foreach {
                        problem =>
                            // Prepended for speed; reversed below to restore file order.
                            errors = CustomerImportError(lineNum, line, problem) :: errors
                    }
                } catch {
                    // A thrown exception is only logged and adds nothing to the returned errors.
                    case e: Exception =>
                        logWarn(e.getMessage, e)
                }
            }
        }
        errors.reverse
    }
}
