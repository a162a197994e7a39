package com.vmware.cloud.usgmtr.snippet

import net.liftweb.util.Helpers._

trait Forms {
  /**
  * For security reasons, this string will be displayed instead of the
  * actual password value.
  */
  protected val UnsetPassword = "∅" * 8
  
  /**
   * "processPassword" will only be called if a non-trivial password (i.e.,
   * not UnsetPassword and not empty) has been entered.
   */
  protected def ifPasswordSet(processPassword: String => Unit,
      acceptEmpty: Boolean = false) (password: String) = password.trim match {
    // The placeholder means the field was left unchanged, so nothing is processed.
    case UnsetPassword =>
    // The password is passed trimmed; empty is accepted only with acceptEmpty.
    case pwd if (acceptEmpty || !pwd.isEmpty) => processPassword(pwd)
    case _ =>
  }
  
  /**
   * Converts a set of items that produces good string values with toString
   * into (value, description) tuples suitable for building option drop-down
   * boxes.
   */
  def dbl(items: Iterable[Any]) =
    items.toList.map(item => (item.toString, item.toString))
    
  /**
   * Null, empty or whitespace-only gives None; other strings are kept untrimmed.
   */
  def toOpt(s: String) = if (org.apache.commons.lang.StringUtils.isBlank(s)) {
    None
  } else {
    Some(s)
  }
  
  import net.liftweb.http.js.jquery.JqJsCmds.{FadeIn, FadeOut, Hide, Show}
  import net.liftweb.http.js.{JsCmd, JE}
  protected def show(id: String) = Show(id)
  protected def hide(id: String) = Hide(id)
  /**
   * No delay, 500 ms fade.
   */
  protected def in(id: String) = FadeIn(id, 0, 500)
  protected def out(id: String) = FadeOut(id, 0, 500)
  /**
   * $$ yields a literal $ for jQuery in the interpolated string.
   */
  protected def highlight(id: String, timeMs: Int = 3000) 
      = JE.JsRaw(s"$$('#$id').effect('highlight', {}, $timeMs);").cmd
      
  protected def processFields(ids: Seq[String], fn: String => JsCmd) = 
      // Throws on an empty ids, since reduce needs at least one command.
      ids map(fn) reduce(_ & _)
}
