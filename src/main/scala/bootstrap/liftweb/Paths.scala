package bootstrap.liftweb

/** Addresses of the pages the snippets redirect to (the SiteMap in Boot). */
object Paths {
  val index = "/index"
  val manage = "/manage"
  val reports = "/reports"
  val rules = "/rules"
  val customers = "/customers"
  val customerImportResults = "/customerImportResults"
  val support = "/support"
}
