/*
 * On POST, feeds the uploaded on-disk file to the customer and rules importer, keeps its per-line
 * errors in a session variable, relinks customer VMs and redirects to import results when errors
 * exist, else to customers. Failures are logged, clear those errors and show a notice.
 */
package com.vmware.cloud.usgmtr.snippet

import java.io.FileInputStream

import bootstrap.liftweb.Paths
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.cstmr.ExporterImporter
import com.vmware.cloud.usgmtr.custvm.CustomerVmLinker
import net.liftweb._
import net.liftweb.util.Helpers._
import http._

class Upload extends Loggable {
  /**
   * Set by the fileUpload callback while Lift processes the posted form, so it holds a file only
   * on that request.
   */
  object theUpload extends RequestVar[Option[FileParamHolder]](None)

  def uploadCustomers = {

    if (S.post_?) {
      for (file <- theUpload.get) {
        file match {
          case x: OnDiskFileParamHolder => {
            try {
              val is = new FileInputStream(x.localFile.getPath)
              // The finally closes the stream even when the import throws.
              val errors = try ExporterImporter.importCustomersAndRules(is) finally is.close()
              lastCustomerImportErrors(errors)
              if (!errors.isEmpty) {
                logError("Errors from Customer / Rules import:\n" + lastCustomerImportErrors.map(e => "Line number: " + e.lineNum + ", Line: " + e.line + ", Error: "+ e.problem  + "\n"))
              }
              CustomerVmLinker.link()
            }
            catch {
              case e: Exception =>
                logError(e.getMessage, e)
                // Emptied so the redirect below goes to the customers page.
                lastCustomerImportErrors(Nil)
                S.error("The file could not be imported: " + e)
            }
            S.redirectTo(if (!lastCustomerImportErrors.isEmpty) Paths.customerImportResults else Paths.customers)
          }
        }
      }
    }

    "#fileUpload" #> SHtml.fileUpload(fileHolder => theUpload(Some(fileHolder)))
  }

  object allowMacMismatch extends SessionVar[Boolean](false)
}
