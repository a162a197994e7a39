/*
 * Stand-in for lift-widgets' TableSorter, which Maven Central does not serve for Scala 2.11: only
 * the members the snippets call. It puts the tablesorter jQuery plugin (the org.webjars:tablesorter
 * jar, which the servlet container serves under /webjars/) in the page's head and sorts the chosen
 * table once the page has loaded. Nothing needs to be set up for it in Boot.
 */
package net.liftmodules.widgets.tablesorter

import scala.xml.NodeSeq

import net.liftweb.http.js.JE
import net.liftweb.http.js.JE.{JsArray, JsFalse, JsRaw, Num}
import net.liftweb.http.js.JsObj
import net.liftweb.http.js.JsCmds.{OnLoad, Script}
import net.liftweb.util.Helpers._

/** Sort order of a column, numbered as the plugin's sortList wants it */
object Sorting extends Enumeration {
  val ASC = Value(0)
  val DESC = Value(1)
}

object TableSorter {
  /** The plugin in the tablesorter webjar; its version is the one pom.xml asks for */
  val pluginPath = "/webjars/tablesorter/2.32.0/js/jquery.tablesorter.min.js"

  /** Sorts the tables that the jQuery selector picks, with the plugin's default options */
  def apply(selector: String): NodeSeq = apply(selector, JE.JsObj())

  def apply(selector: String, options: JsObj): NodeSeq =
    <head><script type="text/javascript" src={pluginPath}></script></head> ++
      Script(OnLoad(JsRaw("jQuery(" + selector.encJs + ").tablesorter(" + options.toJsCmd + ");").cmd))

  /**
   * The plugin's options: headers says for some columns (numbered from 0) whether they can be
   * sorted; sortList gives the columns, with their order, that the table is first sorted by.
   */
  def options(headers: List[(Int, Boolean)], sortList: List[(Int, Sorting.Value)]): JsObj =
    JE.JsObj(
      "headers" -> JE.JsObj(headers.map { case (column, sortable) =>
        column.toString -> (if (sortable) JE.JsObj() else JE.JsObj("sorter" -> JsFalse))
      }: _*),
      "sortList" -> JsArray(sortList.map { case (column, order) => JsArray(Num(column), Num(order.id)) }: _*))
}
