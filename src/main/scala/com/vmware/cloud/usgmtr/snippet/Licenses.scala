package com.vmware.cloud.usgmtr.snippet

import net.liftweb.http.{S, SHtml}
import net.liftweb.http.js.JE.{JsRaw, Str}
import net.liftweb.http.js.JsCmd
import net.liftweb.http.js.JsCmds.{Noop, Replace, SetHtml}
import net.liftweb.http.js.jquery.JqJsCmds.{AppendHtml, Hide, Show}
import net.liftweb.util.Helpers.strToCssBindPromoter
import net.liftweb.util.CssSel

import scala.xml.{Elem, NodeSeq, Text}
import net.liftmodules.widgets.tablesorter.{TableSorter, Sorting}

import org.squeryl.PrimitiveTypeMode._

import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.db.Helpers
import com.vmware.cloud.usgmtr.schema.{License, UmSchema, LicenseHostCount, LicenseSet}
import com.vmware.cloud.usgmtr.util.BoxOpener._

class Licenses extends VcenterElements with Helpers with Loggable {

  var opSelectedSet: Option[LicenseSet] = None
  var opEditSetName: Option[String] = None
  var licSetNamesSet: Set[String] = Set()

  private val errorCssId = "lift__noticesContainer__"

  // License categorization

  def licenseSetDetails: NodeSeq = {
    val idsInCurrentSet: Set[Long] = opSelectedSet map { selectedSet =>
      from(UmSchema.licenseSetLicenses)(lsl =>
        where(lsl.licenseSetId === selectedSet.id)
        select(lsl.licenseId)
      ).toSet
    } getOrElse Set()

    val addNewHereElem = SHtml.ajaxCheckbox(opSelectedSet.map(_.addNewHere).getOrElse(false),
        (a: Boolean) => {
          /* Update the database with the checkbox state */
          opSelectedSet foreach { sls => UmSchema.licenseSets.update(sls.copy(addNewHere = a)) }
        }
      )
 
    val licenseSet = view2QueryAll(UmSchema.licenseHostCounts).toSeq.map { l: LicenseHostCount =>
      ("#included *" #> SHtml.ajaxCheckbox(idsInCurrentSet contains l.id, (checked: Boolean) => updateState(l.id)(checked)) &
      "#name *" #> l.name &
      "#code *" #> License.formatKey(l.code) &
      "#vCenters *" #> vCenterElements(NameCode(l.name, l.code)) &
      "#numHosts *" #> l.numHosts)
    }

    val cssSel = 
      "#lsAddNewHere" #> addNewHereElem &
      "#licenseItem" #> licenseSet

    cssSel(licenseTable)
  }

  // Adds the license to, or removes it from, the selected set
  private def updateState(licenseId: Int)(checked: Boolean): JsCmd = {
    for {
      licenseSet <- opSelectedSet
      licensesInSet = licenseSet.licenses
      license <- view2QueryAll(UmSchema.licenses).find(_.id == licenseId)
    } {
      if (checked) {
        logInfo(s"Adding $license to $licenseSet")
        licensesInSet associate license
      } else {
        logInfo(s"Removing $license from $licenseSet")
        licensesInSet dissociate license
      }
    }
    Noop
  }

  def currentSet = 
    <span id="currentSet">{opSelectedSet.map(_.name).getOrElse("None")}</span>

  def hideButton : Elem = SHtml.ajaxButton("Cancel", () => Hide("deleteConfirm"))

  def deleteButton : Elem = SHtml.ajaxButton("Delete", () => Show("deleteConfirm"))

  def confirmButton : Elem = SHtml.ajaxButton("Yes", () => {
    opSelectedSet map { licenseSet =>
      val licenseSetStr = licenseSet.toString
      trySql {
        UmSchema.reportSetLicenseSets.deleteWhere(rsls => rsls.licenseSetId === licenseSet.id)

        // Let's be explicit about deleting the many-to-many relationships.
        licenseSet.licenses.dissociateAll
        UmSchema.licenseSets.deleteWhere(ls => ls.id === licenseSet.id)

        logInfo(licenseSetStr + " deleted");
        licSetNamesSet -= licenseSet.name
        opSelectedSet = None
        opEditSetName = None
      }
      val cleanLicenseSetName = cleanId(licenseSet.name)
      Hide(cleanLicenseSetName) &
      Replace(cleanLicenseSetName, <span/>) &
      SetHtml("currentSet", Text("None")) &
      Replace("licenseSetDetails", licenseSetDetails) &
      Hide("deleteConfirm")
    } getOrElse Noop
  })

  private def licenseTable: NodeSeq = S.runTemplate(List("_licenseSetDetails")).open

  def tableSorter(content: NodeSeq): NodeSeq = 
    if (view2QueryAll(UmSchema.licenses).headOption.isEmpty) NodeSeq.Empty else TableSorter("#licensesTable", TableSorter.options(Nil, (2, Sorting.ASC) :: Nil)) 

  // License set management

  private def cleanId(x: String) = x.replaceAll(" ", "sp"  
    ).replaceAll("\\.", "dot"
    ).replaceAll("\"", "dq"
    ).replaceAll("'", "sq"
    ).replaceAll("\\,", "co"
    ).replaceAll("#", "hs"
    ).replaceAll("\\?", "qm"
    ).replaceAll("\\%", "pc"
    ).replaceAll("\\$", "do")

  private def listLinkJs(cleanedId: String): String =
    "$(" + Str("li#" + cleanedId + " a").toJsCmd + ")"

  private def fetchSets(): Seq[LicenseSet] =
    from(UmSchema.licenseSets)(s => select(s)).toSeq.sortBy(_.name)

  private def makeListElement(name: String): NodeSeq = {
    val setNameF = opSelectedSet.map(_.name).getOrElse("")
    val cleanedId = cleanId(name)
    <li id={cleanedId}>{
      SHtml.a(() => {
        opSelectedSet = fetchSets().find(_.name == name)
        SetHtml("currentSet", Text(name)) &
        Replace("licenseSetDetails", licenseSetDetails) &
        Hide("deleteConfirm") &
        JsRaw("$('#licenseSet a').css('font-style', 'normal').css('font-weight', 'normal')").cmd &
        JsRaw(listLinkJs(cleanedId) + ".css('font-style', 'italic').css('font-weight','bold')").cmd
      }, <span>{name}</span>, ("style", if (setNameF == name) "font-style:italic; font-weight:bold;" else "font-style:normal; font-weight:normal;")
      )
    }</li>
  }

  def sets: CssSel = {
    val sets = fetchSets()
    val licenseSetNames = sets.map(_.name)
    if (!opSelectedSet.isDefined) { opSelectedSet = sets.headOption  }

    licSetNamesSet = licenseSetNames.toSet

    val editElem = SHtml.ajaxText(opEditSetName.getOrElse(""), (newValue: String) => {
      newValue.trim match {
        case "" => opEditSetName = None
        case s => opEditSetName = Some(s)
      }
    })
    
    val newButton = SHtml.ajaxButton("Create", () => {
      val appendJs = opEditSetName.map { name =>
        if (licSetNamesSet exists (name equalsIgnoreCase _)) {
          opEditSetName = None
          S.error(s"A license set named “$name” already exists")
          Noop
        } else {
          val newSet = new LicenseSet(0, name, false) 

          UmSchema.licenseSets.insert(newSet) 
          logInfo(newSet + " created")
          opSelectedSet = Some(newSet) 
          opEditSetName = None 
          licSetNamesSet += name.trim
          val cleanedId = cleanId(name)
          AppendHtml("licenseSet", makeListElement(name)) &
              JsRaw("$('#lsEdit').val('')").cmd &
              JsRaw("$('#licenseSet a').css('font-style', 'normal').css('font-weight', 'normal')").cmd &
              JsRaw(listLinkJs(cleanedId) + ".css('font-style', 'italic').css('font-weight','bold')").cmd &
              JsRaw(listLinkJs(cleanedId) + ".click()").cmd & SetHtml(errorCssId, <div id={errorCssId}/>)
        }
      } getOrElse Noop
      appendJs & JsRaw("$('#lsEdit').val('')").cmd
    })

    "#licSetList" #> licenseSetNames.sorted.map(makeListElement(_)) &
    "#lsEdit" #> editElem &
    "#lsNew" #> newButton
  }

  def lcTableSorter(content: NodeSeq): NodeSeq =
    if (view2QueryAll(UmSchema.licenses).headOption.isEmpty) NodeSeq.Empty else TableSorter("#licenseCategories", TableSorter.options(Nil, (1, Sorting.ASC) :: Nil))

}
