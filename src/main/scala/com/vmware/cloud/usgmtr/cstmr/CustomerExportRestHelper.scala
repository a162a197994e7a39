/*
 * Answers GET requests under customers/export by handing the inherited export helper a writer that
 * puts customers and rules to its stream.
 */
package com.vmware.cloud.usgmtr.cstmr

import com.vmware.cloud.usgmtr.rest.ExportingRestHelper
import net.liftweb.http._

object CustomerExportRestHelper extends ExportingRestHelper {
  serve {
    // Any path segments after customers/export still match; other HTTP methods fall through
    // unhandled.
    case Req("customers" :: "export" :: _, _, GetRequest) =>
      export("customers", outStream => ExporterImporter.exportCustomersAndRules(outStream))
  }
}
