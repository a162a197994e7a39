package com.vmware.cloud.usgmtr.snippet

import org.scala_tools.time.Imports._
import net.liftweb.util.Helpers._
import scalaz._
import Scalaz._
import com.vmware.cloud.usgmtr.schema.VcCollectionMsg
import net.liftweb.json.JsonAST.JObject
import net.liftweb.json.JsonAST.JField
import net.liftweb.http.S
import net.liftweb.http.SHtml
import net.liftweb.json.JsonDSL._
import net.liftweb.http.js.JsCmds._
import net.liftweb.common.Empty
import net.liftweb.common.Full
import com.vmware.cloud.usgmtr.db.Collections
import org.joda.time.ReadableInstant

class Monitor extends DateSel with Forms {
  
  private val MaxVcsPerTable = 10
    
  private def report(start: DateTime, collections: Collections): scala.xml.NodeSeq = {    
    val hmFmt = DateTimeFormat.forPattern("H:mm")
    def fmt(times: Seq[ReadableInstant]) = times.map(hmFmt.print(_)).mkString(", ")
        
    if (collections.collectionsWithMsgs.isEmpty) {
      <span><br/><p>There were no collections in this month.</p></span>
    } else {      
      <div>
        <table class="manageTable pollTable">
          <thead>
        	<tr>
          	  <th class="ra">Day</th>          	  
          	  <th class="ra">OK</th>
          	  <th>Failures</th>          	  
        	</tr>
          </thead>
          <tbody>
          {
          	for {
          	  dayNum <- 1 to start.day.maxValue
          	  summary <- collections.daySummariesByDay.get(dayNum)
          	} yield {
            <tr>
        	  <td style="width: 3em">{dayNum}</td>
        	  <td style="width: 3em" title={fmt(summary.good)}>{blankIf0(summary.good.size)}</td>
        	  <td class="pollTableFailures">{
        	    summary.datedErrorses.map { errors =>
        	      <span><a href="#" onmouseover={errors.opCollectionId.map(colId => s"displayMessages($colId)").getOrElse(s"displayVcMessage(${errors.dateTime.getMillis})")} onmouseout="clearMessages();">{hmFmt.print(errors.dateTime)} </a></span>
        	    }
        	  }</td>
        	</tr>
          	}
          }
          </tbody>
        </table>        
      </div>
    }
  }
  
  def export = SHtml.ajaxButton(scala.xml.Text("Export"), () => S.redirectTo("collectionMsg/export/" + year + "/" + month), "title" -> "Export messages to a tab-separated values file")
  
  private def blankIf0(num: Int) = if (num == 0) "" else num.toString
      
  private def process() = {
    val start = new DateTime(year, month, 1, 0, 0, 0, 0)
    val collections = new Collections(start)
    
    val messages = JObject(collections.collectionsWithMsgs.toList.map(cwm => JField(cwm.collection.id.toString, cwm.msgs.map(cm => List(cm.fmtTime(Some(cwm.collection.start), false), cm.fmtProduct, ~cm.host, cm.message))))) 
    val vcMessages = JObject(collections.vcCollectionMsgs.toList.map(cm => JField(cm.firstTime.getTime.toString, List(VcCollectionMsg.fmtTime(cm.firstTime, false), VcCollectionMsg.fmtTime(cm.lastTime, false), cm.occurs.toString, cm.host, cm.message)))) 
    
    SetHtml("monitorContainer", report(start, collections)) &
    JsCrVar("messages", messages) &
    JsCrVar("vcMessages", vcMessages)    
  }
  
  def filter = {  
    "#year" #> SHtml.select(dbl(getYears), Empty, yr => year = yr.toInt) &
    "#month" #> SHtml.select(getMonths, Full(getCurrentMonth.toString), mo => month = mo.toInt) &
    "#submit" #> SHtml.ajaxSubmit("Submit", () => process()) 
  }
  
  def loadInitialView = Script(process())
  
}
