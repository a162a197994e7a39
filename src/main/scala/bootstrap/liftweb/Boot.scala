package bootstrap.liftweb

import java.io.File
import java.sql.SQLException

import com.vmware.cloud.usgmtr.RunState
import com.vmware.cloud.usgmtr.auth.CertUtil
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.crypt.KeyStore
import com.vmware.cloud.usgmtr.cstmr.{CustomerExportRestHelper, JsonTreeRestHelper}
import com.vmware.cloud.usgmtr.db.Db
import com.vmware.cloud.usgmtr.health.Health
import com.vmware.cloud.usgmtr.jmx.Jmx
import com.vmware.cloud.usgmtr.report.defs.ReportSettings
import com.vmware.cloud.usgmtr.rest.{ApiRestHelper, DownloadRestHelper}
import com.vmware.cloud.usgmtr.snippet.Manage
import com.vmware.cloud.usgmtr.util.InitParams
import net.liftweb.common.Full
import net.liftweb.http._
import net.liftweb.sitemap.Loc.{Hidden, If}
import net.liftweb.sitemap.{Menu, SiteMap}
import net.liftweb.util.{LiftFlowOfControlException, LoanWrapper}
import org.squeryl.PrimitiveTypeMode.transaction
import org.squeryl.{Session, SessionFactory}

/** Sets the web application going: Lift's rules, the database, the actors and the collector. */
class Boot extends Loggable {
  def boot(): Unit = {
    LiftRules.addToPackages("com.vmware.cloud.usgmtr")
    ReportSettings.extraReports = InitParams.extraReports.toSet

    Db.initialize()
    Db.waitForDatabaseReady()
    // Every request runs in one transaction, committed also when a snippet redirects; without the
    // database, outside one (so that the health check answers ERR_DBC).
    LiftRules.allAround.append(new LoanWrapper {
      def apply[T](f: => T): T = {
        val session = try Some(SessionFactory.newSession) catch { case e: SQLException => None }
        var flow: Option[LiftFlowOfControlException] = None
        val result = session.fold(f)(transaction(_)(try f catch { case e: LiftFlowOfControlException => flow = Some(e); null.asInstanceOf[T] }))
        flow.foreach(throw _)
        result
      }
    })
    // Lift sends the response inside that wrapper, so what the request wrote is committed before:
    // a redirect or reload that follows reads it.
    LiftRules.onEndServicing.append((_, _) => Session.currentSessionOption.foreach(_.connection.commit()))

    val loggedIn = If(() => RunState.loggedIn, () => RedirectResponse(Paths.index))
    val admin = If(() => RunState.isAdmin, () => RedirectResponse(if (RunState.loggedIn) Paths.reports else Paths.index))
    val devMode = If(() => RunState.isDevMode, () => RedirectResponse(Paths.manage))
    LiftRules.setSiteMap(SiteMap(
      Menu("Log in") / "index" >> Hidden,
      Menu("Manage") / "manage" >> admin,
      Menu("Customers") / "customers" >> admin,
      Menu("Customer import results") / "customerImportResults" >> admin >> Hidden,
      Menu("Rules") / "rules" >> admin,
      Menu("Mapped VMs") / "mappedVms" >> admin >> Hidden,
      Menu("Unmapped VMs") / "unmappedVms" >> admin >> Hidden,
      Menu("Rule application messages") / "ruleApplicationMessages" >> admin >> Hidden,
      Menu("Licenses") / "licenses" >> admin,
      Menu("Reports") / "reports" >> loggedIn,
      Menu("Automatic reporting") / "autoReporting" >> admin,
      Menu("Monitor") / "monitor" >> admin,
      Menu("Database") / "database" >> admin,
      Menu("Delete old data") / "deleteOldData" >> admin >> Hidden,
      Menu("Support") / "support" >> admin,
      Menu("Developer") / "developer" >> admin >> devMode,
      Menu("Log out") / "logout"))
    // The page scripts and the browser libraries of the webjars are the container's to serve.
    LiftRules.liftRequest.append { case Req(("js" | "webjars") :: _, _, _) => false }
    LiftRules.handleMimeFile = OnDiskFileParamHolder.apply
    LiftRules.dispatch.append(JsonTreeRestHelper)
    LiftRules.dispatch.append(CustomerExportRestHelper)
    LiftRules.dispatch.append(DownloadRestHelper)
    LiftRules.statelessDispatch.append(ApiRestHelper)
    // The health check (OK or an error code) for the appliance's watchdog
    LiftRules.statelessDispatch.append {
      case Req("api" :: "health" :: Nil, _, GetRequest) => () => Full(PlainTextResponse(Health.healthCheckErrorCode))
    }
    // A page request renews the session's login, or logs it out when it has expired.
    LiftSession.onBeginServicing ::= ((s: LiftSession, _: Req) => SessionExpiration.testSession(s.uniqueId, viaComet = false))

    CertUtil.initKeyStore()
    // The key store also goes beside the application's classes (WEB-INF/classes in a war)
    val classes = new File(classOf[Boot].getProtectionDomain.getCodeSource.getLocation.toURI)
    if (classes.isDirectory) KeyStore.createKeyStoreIfNeeded(classes.getPath + File.separator)
    Health.initObj()
    Jmx.init()
    UmActors.start()
    Manage.setCollectorEmail()
    LiftRules.unloadHooks.append(() => { Jmx.stop(); UmActors.stop() })
    logInfo("Usage meter started")
  }
}
