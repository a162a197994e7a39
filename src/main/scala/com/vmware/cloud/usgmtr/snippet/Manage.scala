package com.vmware.cloud.usgmtr.snippet

import java.io.IOException

import akka.actor._
import bootstrap.liftweb.UmActors
import com.vmware.cloud.usgmtr.MainMsgCollector
import com.vmware.cloud.usgmtr.apimsg.{EmailReply, SetCollectionMinuteAfterHourEvent}
import com.vmware.cloud.usgmtr.collect.Collector
import com.vmware.cloud.usgmtr.commons._
import com.vmware.cloud.usgmtr.mail.Emailer
import com.vmware.cloud.usgmtr.report.AutoReportsRunner
import com.vmware.cloud.usgmtr.rest.PushQueues
import com.vmware.cloud.usgmtr.schema._
import com.vmware.cloud.usgmtr.schema.Products
import com.vmware.cloud.usgmtr.commons.Loggable
import com.vmware.cloud.usgmtr.util.{EmailMessageBodyUtil, InitParams, SNotify}
import net.liftweb.common._
import net.liftweb.http.js.JsCmds.JsCrVar
import net.liftweb.http.js.{JsCmd, JsCmds}
import net.liftweb.http.{S, SHtml}
import net.liftweb.util.Helpers._
import org.squeryl.PrimitiveTypeMode._

import scala.xml.Node

class Manage extends Forms with Loggable with CustomJsCommands {

  def collector = {
    val collection = CollectionSettings.fetch
    var startMinute = collection.startMinute

    val startMinuteOptions = dbl(0 to 59)

    def update: JsCmd = {
      CollectionSettings.save(startMinute)

      PushQueues.enqueue(Authenticator.providerId, SetCollectionMinuteAfterHourEvent(startMinute))

      SNotify.notice("Collector settings saved. Start minute is " + startMinute, UmMessageType.Info)
    }

    "#startMinute" #> (
      SHtml.select(
        startMinuteOptions , Full(startMinute.toString) , m => startMinute = m.toInt , ("id" , "startMinute")
      ) ++
      SHtml.hidden(() => update)
    )
  }

  def emailServer = {
    var emailServer = view2QueryAll(UmSchema.emailServer).headOption.map(_.decrypted).getOrElse(new EmailServer)

    val cses = ConnectionSecurity.values.toSeq.map(v => (v.id.toString , v.toString))

    def saveEmailSettingsCmd : JsCmd = {
      if(emailServer.server.isEmpty) {
        SNotify.error("Please specify host for Outgoing Email Server.")
      }
      else {
        var shouldRedirect: Boolean = false
        // Committed at once, so that the automatic reports sent below see it.
        transaction(view2QueryAll(UmSchema.emailServer).headOption match {
          case Some(_) => UmSchema.emailServer.update(emailServer.encrypted)
          case None => {
            UmSchema.emailServer.insert(emailServer.encrypted)
            shouldRedirect = true
          }
        })

        try {
          ExternalProps.set(PropsKeys.SmtpConnectionSecurity, Some(emailServer.connectionSecurity.id.toString))
          ExternalProps.set(PropsKeys.SmtpServerHost, emailServer.server)
          ExternalProps.set(PropsKeys.SmtpServerPort, Some(emailServer.port.toString))
          ExternalProps.set(PropsKeys.SmtpServerUser,
            if(emailServer.user.nonEmpty) Some(emailServer.encrypt(emailServer.user.get, InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt)) else None)
          ExternalProps.set(PropsKeys.SmtpServerPass,
            if(emailServer.password.nonEmpty) Some(emailServer.encrypt(emailServer.password.get, InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt)) else None,
            true)

          UmActors.autoReportsRunner ! AutoReportsRunner.RunNow
          Manage.setCollectorEmail()

          SNotify.notice("Email server settings saved", UmMessageType.Info)

          if (shouldRedirect) {
            S.redirectTo("manage")
          }
        }
        catch {
          case ex: IOException => SNotify.notice("Unable to save mail settings file: " + ex.toString, UmMessageType.Warning);
        }
      }
    }

    def sendTestEmailToVMwareCmd : JsCmd = {
      val opProvider = Provider.get
      if(opProvider.isDefined) {
        val provider = opProvider.get
        try {
          sendTestEmailToVMware(emailServer, provider)
          MainMsgCollector.add("Email successfully sent to VMware mailbox. You can now save your settings.", UmMessageType.Info)
          new EnableSaveEmailButtonJsCmd
        }
        catch {
          // the error has already been logged and reported by sendTestEmailToVMware
          case _: Exception =>
        }
      } else {
        MainMsgCollector.add("You should configure Provider first.", UmMessageType.Info)
        S.redirectTo("manage")
      }
    }

    "#server" #> SHtml.text(emailServer.server.getOrElse("") , s => emailServer = emailServer.copy(server = toOpt(s)) , ("id" , "server"), ("class", "wideField"), ("maxlength", "100")) &
    "#port" #> SHtml.text(emailServer.port.toString , s => {try{emailServer = emailServer.copy(port = s.toInt)} catch {
      // we ignore NFE and keep old value
      case e:NumberFormatException =>
    }} , ("id" , "port")) &
    "#connectionSecurity" #> SHtml.select(cses , Full(emailServer.connectionSecurity.id.toString) , cs => emailServer = emailServer.copy(connectionSecurity = ConnectionSecurity(cs.toInt)) , ("id" , "connectionSecurity")) &
    "#user" #> SHtml.text(emailServer.user.getOrElse("") , s => emailServer = emailServer.copy(user = toOpt(s)) , ("id" , "user"), ("class", "wideField"), ("maxlength", "100")) &
    "#password" #> SHtml.password(emailServer.password.map(_ => UnsetPassword).getOrElse("") , password => ifPasswordSet(v => emailServer = emailServer.copy(password = toOpt(v)), true)(password) , ("id" , "password"), ("class", "wideField"), ("maxlength", "100")) &
    "#oesSendTestEmail" #> SHtml.ajaxSubmit("Send email" , () => sendTestEmailToVMwareCmd) &
    "#oesSave" #> SHtml.ajaxSubmit("Save" , () => saveEmailSettingsCmd)
  }

  private def sendTestEmailToVMware(emailServer: EmailServer, provider: Provider): Unit = {
    val emailer = new Emailer

    try {
      val uuid = KeyValueStore.getValue("UM_UUID")
      val fromEmail = provider.email
      val toEmail = InitParams.autoReportingToEmail
      val ccEmail = fromEmail
      val subject = "Test email to validate email settings for UM with UUID " + uuid
      val messageBody = EmailMessageBodyUtil.generateMessageBody(uuid, EmailMessageBodyUtil.REGISTER, provider, None)

      emailer.email(emailServer.createEmailInfo(fromEmail, toEmail, ccEmail), subject, None, Some(messageBody))

      logInfo("Test email was sent to VMware mailbox.")
    }
    catch {
      case ex: Exception => {
        val msg = emailer.getExceptionText(ex)
        logError(msg, ex)
        MainMsgCollector.add(msg, UmMessageType.Error)
        throw ex
      }
    }
  }

  def reports = {
    var reportSettings = ReportSettings.get
    var capOk = true
    var separateProducts: Set[Int] = Set()

    def standaloneElements: Iterable[scala.xml.Elem] = {
      case class PS(product: Product,  sepId: Option[Int] ) { def separate: Boolean = sepId.nonEmpty }

      val nsxBaseProductId = Products.NsxBase.id
      val nsxAdvancedProductId = Products.NsxAdvanced.id
      val nsxEnterpriseProductId = Products.NsxEnterprise.id
      val vROpsEnterpriseProductId = Products.VropsEnterprise.id

      val products = join(UmSchema.products, UmSchema.separateProducts.leftOuter)((p, sp) =>
        where(p.separable === true and ((p.id === nsxEnterpriseProductId) or (p.id === vROpsEnterpriseProductId)))
          select(PS(p, sp.map(_.productId))) on (p.id === sp.map(_.productId))
      )

      products.map { ps =>
        val id = "standalone" + ps.product.id

        if (ps.separate) {
          separateProducts = separateProducts + ps.product.id
        }
        var standaloneName = ps.product.name
        if(ps.product.name.equalsIgnoreCase("NSX Enterprise")) {
          standaloneName = "NSX"
        }
        <p>
          {
            SHtml.checkbox(ps.separate, isCheckboxSelected => {
              if(isCheckboxSelected) {
                if(ps.product.id == nsxEnterpriseProductId) {
                  separateProducts = separateProducts ++ Seq(nsxEnterpriseProductId, nsxAdvancedProductId, nsxBaseProductId)
                } else {
                  separateProducts = separateProducts + ps.product.id
                }
              } else {
                if(ps.product.id == nsxEnterpriseProductId) {
                  separateProducts = separateProducts -- Seq(nsxEnterpriseProductId, nsxAdvancedProductId, nsxBaseProductId)
                } else {
                  separateProducts = separateProducts - ps.product.id
                }
              }
            }, ("id", id)) ++ <label for={id}>Report {standaloneName} usage as standalone</label>
          }</p>
      }
    }

    def process: JsCmd = {
      if (capOk) {
        ReportSettings.update(reportSettings)

        val dbSeparateProducts = view2QueryAll(UmSchema.separateProducts).map(_.productId).toSet
        val deletions = dbSeparateProducts &~ separateProducts
        deletions.foreach(id => UmSchema.separateProducts.deleteWhere(sp => sp.productId === id))
        val additions = separateProducts &~ dbSeparateProducts
        additions.foreach(id => UmSchema.separateProducts.insert(SeparateProduct(id)))

        S.notice("Report settings saved")
      }
      else S.notice("Cap must be an integer or real number with up to three decimal places")
    }

    "#cap" #> SHtml.text(reportSettings.capToGbString , s => {
      ReportSettings.parseCapGbStringToMbInt(s).map{ mb =>
        capOk = true
        reportSettings = reportSettings.copy(perVmMemCapMb = mb)
      }.getOrElse{
        capOk = false
      }

    }) &
    "#standalone" #> standaloneElements &
    "#reportsSave" #> SHtml.ajaxSubmit("Save" , () => process)
  }

  def getTabIndex(): Int = {
    if (Manage.tabIndex == Manage.PROXY_TAB_INDEX) {
      Manage.tabIndex = Manage.PROVIDER_TAB_INDEX
      Manage.PROXY_TAB_INDEX
    }
    else if (isDefinedProviderAndEmail) {
      Manage.PRODUCTS_TAB_INDEX
    }
    // if provider is defined and email is not defined then go to email configuration tab
    else if (Provider.get.isDefined && view2QueryAll(UmSchema.emailServer).size == 0) {
      Manage.EMAIL_TAB_INDEX
    }
    else Manage.PROVIDER_TAB_INDEX
  }
  def isDefinedProviderAndEmail(): Boolean = Provider.get.isDefined && view2QueryAll(UmSchema.emailServer).size != 0
  def setSelectedTabIndex: Node = JsCmds.Script(JsCrVar("selectedTabIndex", getTabIndex()))
  def setIsDefinedProviderAndEmail: Node = JsCmds.Script(JsCrVar("isDefinedProviderAndEmail", isDefinedProviderAndEmail()))
}

object Manage {

  val PROVIDER_TAB_INDEX   = 0
  val EMAIL_TAB_INDEX      = 1
  val PROXY_TAB_INDEX      = 2
  val PRODUCTS_TAB_INDEX   = 4

  var tabIndex: Int = 0

  /**
    * Passes the stored email server and email alerts to the Collector as its EmailReply
    */
  def setCollectorEmail(): Unit = {
    inTransaction {
      var emailAlerts = view2QueryAll(UmSchema.emailAlerts).toVector
      if (emailAlerts.size == 0) {
        val provider = Provider.get
        if(provider.isDefined) {
          val email = provider.get.email
          emailAlerts = emailAlerts :+ EmailAlerts(0, email, email, false, true)
        }
      }
      Collector.opEmailReply = Some(EmailReply(view2QueryAll(UmSchema.emailServer).headOption.map(_.decrypted) , emailAlerts))
    }
  }


}
