package com.vmware.cloud.usgmtr.snippet

import org.squeryl.PrimitiveTypeMode.view2QueryAll
import com.vmware.cloud.usgmtr.RunState
import com.vmware.cloud.usgmtr.custvm.CustomerVmLinker
import com.vmware.cloud.usgmtr.custvm.GeneralRAError
import com.vmware.cloud.usgmtr.custvm.RuleManager
import com.vmware.cloud.usgmtr.custvm.RuleOverlap
import com.vmware.cloud.usgmtr.schema.UmSchema
import net.liftweb.util.ClearNodes
import net.liftweb.util.CssSel
import net.liftweb.util.Helpers
import net.liftweb.util.PassThru
import scala.xml.NodeSeq
import scalaz._
import Scalaz._

object CustomerVms {

  def mapped = {
    val vmInfo = RunState.svOpCurrentCustomer.get map (c => {

      val mappedVms = RuleManager mappedVms (c.id)

      // Only the header row means there is nothing to show.
      if (mappedVms.size > 1)
        <table id="mappedVms" class="autoWidth"> {
          tableContents(mappedVms, Set(0))
        }
          </table>
      else
        <p>There are no active virtual machines mapped to customer &#8220;{c.name}.&#8221;</p>

    })

    vmInfo | (<p>There is no customer selected.</p>)
  }

  def unmapped = {
    <table id="unmappedVms" class="autoWidth"> {
      tableContents(RuleManager.unmappedVms, Set(0, 1, 8))
    }</table>
  }

  def ruleApplicationMessages: CssSel = {
    // Divide the errors into various categories so they can be handled in type-custom ways
    val overlaps = CustomerVmLinker.ruleApplicationErrors collect { case ro: RuleOverlap => ro }
    val errors = CustomerVmLinker.ruleApplicationErrors collect { case gre: GeneralRAError => gre }
    val allOk = Seq(overlaps, errors).forall (_.isEmpty)
    
    import Helpers._
    
    // Evaluated lazily when the "#overlap" binding is applied.
    def overlapsFn = {
      if (!overlaps.isEmpty) {
        val customerNamesById = (UmSchema.customers map (c => c.id -> c.name)).toMap
        
        ".overlapRow" #> (overlaps map (o => {
          ".srId *" #> o.skippedRule.id &
          ".srCust *" #> customerNamesById(o.skippedRule.customerId) &
          ".srOt *" #> o.skippedRule.objectType.toString &
          ".srVal *" #> ~o.skippedRule.value &
          ".vmId *" #> o.vm.id &
          ".vmName *" #> o.vm.vcName &
          ".vmMoId *" #> o.vm.moId &
          ".ambrId *" #> o.alreadyMappedByRule.id &
          ".ambrCust *" #> customerNamesById(o.alreadyMappedByRule.customerId) &
          ".ambrOt *" #> o.alreadyMappedByRule.objectType.toString &
          ".ambrVal *" #> ~o.alreadyMappedByRule.value
        }))
      }
      else
        ClearNodes
    }

    val errorsFn = {
      if (!errors.isEmpty)
        ".errorLi *" #> (errors map (_.toString))
      else
        ClearNodes
    }
    
    "#allOk" #> ((if (allOk) PassThru else ClearNodes): NodeSeq => NodeSeq) &
    "#overlap" #> overlapsFn &
    "#errors" #> errorsFn
  }
  
  /**
   * Generate the interior part of an HTML table given a rectangular array of data.
   *
   * @param rightAlignedColIndexes The zero-based indexes of the columns that should be right justified.
   */
  private def tableContents(rows: Seq[Seq[String]], rightAlignedColIndexes: Set[Int] = Set()) = rows match {
    // If there's only one row (the header row), then we have no data and we just return an empty list.
    case _ :: Nil => Nil

    case header :: data =>
      <tr>
          {header map (cell => <th>{cell}</th>)}
        </tr> ::
      (data map (line => {

        <tr>
            {line.zipWithIndex map { case (cell, i) =>
              val align = if (rightAlignedColIndexes contains i) "right" else "left"

              <td style={s"text-align: $align"}>{cell}</td>
            }}
          </tr>

      }))
  }
}
