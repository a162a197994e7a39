package com.vmware.cloud.usgmtr.snippet

import com.vmware.cloud.usgmtr.commons.Countries
import com.vmware.cloud.usgmtr.schema.UmSchema
import net.liftweb.http.js.{JE, JsCmds}
import net.liftweb.http.js.JsCmds._
import org.squeryl.PrimitiveTypeMode._

class AvailableCustomers {
  def render = {
    val customers = UmSchema.customers.toList
    val locations = UmSchema.customerLocations.toList
    // Country codes missing from Countries.namesByCode are dropped; each remaining name appears
    // once, sorted.
    val countries = locations.flatMap { loc =>
      Countries.namesByCode.get(loc.countryCode) map { country =>
        country
      }
    }.sorted.distinct
    val postalCodes = locations.map(_.postalCode).sorted.distinct

    // Escapes a value for use inside a single-quoted JavaScript string within an inline script
    def escq(str: String) = str.replace("\\", "\\\\").replaceAll("'", "\\\\'").replace("</", "<\\/")
      .replace("\n", "\\n").replace("\r", "\\r")

    // Every value goes through escq before quoting, so names containing quotes, line breaks or "</"
    // cannot end the string or the script element.
    JsCmds.Script(JE.JsRaw(
      s"var availableCustomers = [${
        customers.map { c =>
          s"'${escq(c.name)}'"
        } mkString(",")
      }];\nvar availablePostalCodes = [${
        postalCodes.map { pc =>
          s"'${escq(pc)}'"
        } mkString(",")
      }];\nvar availableCountries = [${
        countries.map { str =>
          s"'${escq(str)}'"
        } mkString(",")
      }];\nvar availableLicSets = [${
        UmSchema.licenseSets.map { ls =>
          s"'${escq(ls.name)}'"
        } mkString(",")
      }]"))
  }
}
