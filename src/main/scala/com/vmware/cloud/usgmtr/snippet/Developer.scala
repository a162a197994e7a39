/*
 * Binds a developer-page button that, through Ajax, enqueues a primary special-collection start
 * event for the current provider. It also offers runAsynch, which runs a block on its own
 * background thread inside a Squeryl transaction and posts start and end notices to the main
 * message collector.
 */
package com.vmware.cloud.usgmtr.snippet

import net.liftweb.util.Helpers._
import net.liftweb.http.SHtml
import net.liftweb.http.js.JsCmds
import java.util.concurrent.Executors
import org.squeryl.PrimitiveTypeMode._
import com.vmware.cloud.usgmtr.commons._
import com.vmware.cloud.usgmtr.MainMsgCollector
import com.vmware.cloud.usgmtr.BgMsg
import com.vmware.cloud.usgmtr.model.CollectorConfiguration
import com.vmware.cloud.usgmtr.rest.PushQueues
import com.vmware.cloud.usgmtr.apimsg.StartSpecialCollectionEvent

class Developer {
    def features = {
        val servers = CollectorConfiguration.getAllServers
        "#collectVm" #> (
            SHtml.ajaxButton("Start primary collection", () => {
                PushQueues.enqueue(Authenticator.providerId,
                    StartSpecialCollectionEvent(true))
                // Noop, so the browser does nothing further after the click.
                JsCmds.Noop
            })
        )
    }
}

object Developer extends Loggable {
    def runAsynch(msg: String, fn: => Unit): Unit = {
        
        val bgMsg = (message: String, msgType: UmMessageType.Value) =>
            BgMsg.onePerClass("dev-asynch", message, msgType)
        
        // Each call gets its own one-thread pool. The shutdown below still lets the submitted task
        // finish, so runAsynch returns at once.
        val pool = Executors.newFixedThreadPool(1, 
            new NamedThreadFactory("Developer Page"))
        
        pool.submit(new Runnable() {
            def run() {
                try {
                    transaction {
                        MainMsgCollector.add(bgMsg(
                            "Starting: %s.".format(msg), UmMessageType.Info))
                        fn
                        MainMsgCollector.add(bgMsg(
                            "Ending: %s.".format(msg), UmMessageType.Info))
                    }
                } catch {
                    // A failing block skips the Ending notice and is only logged, not rethrown.
                    case ex: Exception => 
                        logWarn(ex.getMessage, ex)
                }
            }
        })        
        pool.shutdown()        
    }
}
