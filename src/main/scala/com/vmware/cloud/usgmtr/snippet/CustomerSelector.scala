package com.vmware.cloud.usgmtr.snippet

import com.vmware.cloud.usgmtr.RunState
import com.vmware.cloud.usgmtr.schema.Customer
import com.vmware.cloud.usgmtr.util.InitParams.maxCustomersForSimpleSelector

import net.liftweb.common.Empty
import net.liftweb.common.Full
import net.liftweb.http.S
import net.liftweb.http.SHtml
import net.liftweb.http.SHtml.ElemAttr.pairToBasic
import net.liftweb.http.js.JsCmd
import net.liftweb.http.js.JsCmds.Noop
import net.liftweb.http.js.JsCmds.SetHtml
import net.liftweb.util.Helpers._

import scalaz.Scalaz._

/**
 * Controls selection of a customer from the entire list.
 */
object CustomerSelector {

	/**
	 * Default to a select if there are no more than InitParams.maxCustomersForSimpleSelector customers. Use an
	 * auto-completing text field if max < customers.
	 */
	def render(allCustomers: Seq[Customer], rows: () ⇒ scala.xml.NodeSeq) = {

		// Stores the chosen customer in the session and redraws the rules body
		def selCust(customer: Customer) : JsCmd = {
			RunState.svOpCurrentCustomer(Some(customer))
		    SetHtml("rulesBody", rows())
		}

		val customersById = allCustomers.map(c => c.id -> c).toMap

	    allCustomers match {
	        case none if none.isEmpty
	            ⇒ <p>Create customers before creating rules.</p>
	        case tooMany if tooMany.size > maxCustomersForSimpleSelector
	            ⇒ <span>{SHtml.ajaxText(~RunState.svOpCurrentCustomer.is.map(_.name), {
					enteredName ⇒
						allCustomers.find(_.name.equalsIgnoreCase(enteredName)).map{customer => S.notice("Customer set to " + customer); selCust(customer)}.getOrElse(Noop)
				}, "id" -> "rulesCustomerPicker")}Select a customer by typing part of the name, and using the down arrow.</span>
	        case tooFew
	            ⇒ val valuePairs = Seq("0" -> "Select one") ++
	            	allCustomers.map(c ⇒ c.id.toString -> c.name)
					val startingValue =
						RunState.svOpCurrentCustomer.is.map(c ⇒ Full(c.id.toString)).getOrElse(Empty)
			        SHtml.ajaxSelect(valuePairs, startingValue,
				        customerId ⇒ customersById.get(customerId.toInt).map(selCust(_)) | Noop)
	    }
	}
}
