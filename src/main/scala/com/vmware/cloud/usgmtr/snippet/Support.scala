package com.vmware.cloud.usgmtr.snippet

import ch.qos.logback.classic
import ch.qos.logback.classic.LoggerContext
import org.slf4j.LoggerFactory
import java.io.File
import java.util

import com.vmware.cloud.usgmtr.commons.{RuntimeUtil, UmMessageType}
import org.apache.log4j.{Level, Logger}
import bootstrap.liftweb.Paths
import com.vmware.cloud.usgmtr.util.SNotify
import net.liftweb.common._
import net.liftweb.http._
import net.liftweb.http.js.JsCmds
import net.liftweb.util._
import net.liftweb.util.BindHelpers._
import org.apache.log4j.LogManager

import scala.collection.JavaConverters._
import scala.xml._
import scalaz.Scalaz._

/**
  * Snippet for the Support Web Page
  */
class Support extends Forms {

  /**
    * Changes the logging level for UM (com.vmware.cloud.usgmtr and usgmtr) and all other packages starting with "bootstrap"
    */
  def loggingLevel: CssSel = {
    def formattedCurrentLevel = Logger.getRootLogger.getLevel.toString.toLowerCase.capitalize

    "#level" #> SHtml.ajaxSelect(dbl(levels), Full(formattedCurrentLevel), { newLevel =>
      val level = Level.toLevel(newLevel)
      Logger.getRootLogger.setLevel(level)

      val adjustables: Seq[String] = Seq("com.vmware.cloud.usgmtr", "usgmtr", "bootstrap")
      val allLoggers: util.Enumeration[_] = LogManager.getCurrentLoggers
      // Changes the level of the already instantiated UM and bootstrap loggers that have their own level set
      allLoggers.asScala.foreach {
        case log: Logger => if (adjustables.exists(log.getName.startsWith) && log.getLevel != null) log.setLevel(level)
      }

      SNotify.notice(s"The logging level was changed to $formattedCurrentLevel", UmMessageType.Info)
    })
  }

  def thirdPartyLoggingLevel: CssSel = {
    val rootLogger = LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).asInstanceOf[classic.Logger]
    def formattedCurrentLevel = rootLogger.getLevel.toString.toLowerCase.capitalize

    "#level_3rdParty" #> SHtml.ajaxSelect(dbl(levels), Full(formattedCurrentLevel), { newLevel =>
      val level = classic.Level.toLevel(newLevel)
      rootLogger.setLevel(level)

      val loggerContext = LoggerFactory.getILoggerFactory.asInstanceOf[LoggerContext]
      val allLoggers = loggerContext.getLoggerList
      // Changes the level of all logback loggers
      allLoggers.asScala.foreach {
        case log: classic.Logger => log.setLevel(level)
      }
      SNotify.notice(s"The logging level for third party libraries was changed to $formattedCurrentLevel", UmMessageType.Info)
    })
  }

  private def fileExists(name: String) = new File(name).exists()

  private def bundleDirFiles = Option(new File(BundleOutputDir).listFiles) | Array[File]()

  private def bundleDirFileNames = bundleDirFiles map(_.getName)

  private def listOfArchives = {
    <ul>
      {for (file <- bundleDirFileNames.toSeq.sorted) yield {
      <li>
        {SHtml.link(s"/$BundleDirName/$file", () => JsCmds.Noop,Text(file))}
      </li>
    }}
    </ul>
  }

  def bundle = {
    "#archiveList *" #> listOfArchives &
      "#submitButton" #> SHtml.ajaxButton("Generate", () => {

        val scriptResult =
          if (fileExists(BundleScriptLocation)) {
            import scala.sys.process._

            try {
              Seq("sudo", BundleScriptLocation).! match {
                case 0 => "Support bundle created"
                case i => s"Script failed with code $i"
              }
            } catch {
              case e: Exception => s"Failed to create support bundle: ${e.getMessage}"
            }

          } else s"Support bundle script $BundleScriptLocation not found"

        S.notice(scriptResult)
        S.redirectTo(Paths.support)
      })&
      "#deleteButton" #> SHtml.ajaxButton("Delete support bundles", () => {
        bundleDirFiles.foreach(_.delete())
        S.redirectTo(Paths.support)
      })

  }

  /**
    * Replaces the HTML element with the "inputArguments" id by the runtime input arguments
    */
  def runtime = {
    "#inputArguments" #> Text(RuntimeUtil.inputArguments)
  }

  private val BundleScriptLocation = "/opt/vmware/cloudusagemetering/scripts/support/create-support-bundle"
  private val BundleDirName = "bundleDir"
  private val BundleOutputDir = "/usr/share/tomcat/webapps/um/" + BundleDirName

  private val levels = List("Trace", "Debug", "Info", "Warn", "Error", "Fatal")

}
