package com.vmware.cloud.usgmtr.snippet

import net.liftweb.util.Helpers._

case class CustomerImportError(lineNum: Int, line: String, problem: String)

class CustomerImportResults {
  def render =
    "#errors" #>
    <div>
      <p>The following lines could not be imported:</p>
      <table class="autoWidth">
        <tr><th>Line #</th><th>Line</th><th>Error</th></tr>
        {for (e <- lastCustomerImportErrors) yield {
          <tr><td>{e.lineNum}</td><td>{e.line}</td><td>{e.problem}</td></tr>
        }}
      </table>
    </div>
}
