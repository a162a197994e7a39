/*
 * Builds one JsCmd that unblocks the page before running the given commands.
 */
package com.vmware.cloud.usgmtr.snippet
import net.liftweb.http.js.jquery.JqJsCmds.Unblock
import net.liftweb.http.js.JsCmd
class ManageServer
{
  private def unblockAndRun(jsCmds: List[JsCmd]) = (Unblock :: jsCmds).reduceLeft(_ & _)
  protected def unblockAndRun(jsCmds: JsCmd *): JsCmd = unblockAndRun(jsCmds.toList)
}
