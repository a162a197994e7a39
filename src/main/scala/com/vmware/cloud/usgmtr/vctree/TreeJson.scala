/*
 * Renders a Node as a JSON object with text, icon class, id and attributes. Children that pass the
 * optional include set are sorted by lowercase name and rendered through their own json. A level
 * with maxAtLevel or more children is sent closed instead of expanded.
 */
package com.vmware.cloud.usgmtr.vctree

import net.liftweb.json.JsonAST.JObject
import net.liftweb.json.JsonDSL._

case class ExpansionOptions
(
  opIncludeNodes: Option[Set[Node]] = None,
  maxAtLevel: Int = Int.MaxValue
)

case class TreeJson( val node: Node ) {
  def apply( expansionOptions: ExpansionOptions ): JObject = {
    val children = node.filteredChildren(expansionOptions.opIncludeNodes)
    val objectBase = createObjectBase(children.size)

    children.size match {
      case 0 => objectBase
      // With maxAtLevel 3, two children are expanded, while three give "state": "closed".
      case n if (n < expansionOptions.maxAtLevel) =>
        objectBase ~ ( "children" -> children.sortBy(_.name.toLowerCase).map( _.json( expansionOptions ) ) )
      case _ =>
        objectBase ~ ( "state" -> "closed" )
    }
  }

  /**
   * A node named A with 2 filtered children gets the text "A (2)". The id joins vcId and moId with
   * '|'.
   */
  private def createObjectBase( numChildren: Int ): JObject =
    ( "text" -> s"${node.name}${if ( 0 == numChildren ) "" else s" ($numChildren)"}" ) ~
      ( "iconCls" -> s"${node.displayClass} ${if ( node.inCurrentInventory ) "" else "notInCurrentInventory"}" ) ~
      ( "id" -> s"${node.vcId}${TreeJson.KEY_SEPARATOR}${node.moId}" ) ~
      ( "attributes" -> ( ( "nodeType" -> node.nodeType.toString ) ~
        ( "vcid" -> node.vcId ) ~ ( "moref" -> node.moId ) ) )
}

object TreeJson {
  val KEY_SEPARATOR: Char = '|'
}
