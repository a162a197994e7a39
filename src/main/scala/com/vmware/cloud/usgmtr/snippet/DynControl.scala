/*
 * Builds raw jQuery commands for Lift Ajax replies that set or clear the disabled or checked
 * attribute of the element with the given id.
 */
package com.vmware.cloud.usgmtr.snippet

import net.liftweb.http.js.JE.JsRaw

trait DynControl {
      
    def enable(id: String, en: Boolean = true) = c(
            if (en) "$('#" + id + "').removeAttr('disabled');" 
            else "$('#" + id + "').attr('disabled', 'disabled');")
            
    def check(id: String, ch: Boolean = true) = c(
            if (ch) "$('#" + id + "').attr('checked', 'checked');"
            else "$('#" + id + "').removeAttr('checked');")
            
    private def c(js: String) = JsRaw(js).cmd    
    
}
