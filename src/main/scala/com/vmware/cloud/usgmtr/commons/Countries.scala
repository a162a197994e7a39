package com.vmware.cloud.usgmtr.commons

import java.util.Locale

case class Country(code: String, name: String)

/** The ISO 3166 two-letter country codes with their English names, sorted by name. */
object Countries {
  val countries: Seq[Country] = Locale.getISOCountries.toSeq
    .map(code => Country(code, new Locale("", code).getDisplayCountry(Locale.ENGLISH)))
    .sortBy(_.name)

  val namesByCode: Map[String, String] = countries.map(c => c.code -> c.name).toMap
  val codesByName: Map[String, String] = countries.map(c => c.name -> c.code).toMap
}
