/*
 * Produces Lift Replace commands that re-render one server-type section of a page from its
 * template; each shorthand passes a fixed ServerType value to the shared builder.
 */
package com.vmware.cloud.usgmtr.snippet

import net.liftweb.http._
import net.liftweb.http.js._
import JsCmds._
import com.vmware.cloud.usgmtr.util.BoxOpener._
import com.vmware.cloud.usgmtr.commons.ServerType
import com.vmware.cloud.usgmtr.commons.ServerType._

trait Reloaders {

  /**
   * The enum value's string is both the id of the element being replaced and, with a leading
   * underscore, the name of the template that is looked up.
   */
  protected def reloadServers(serverType: ServerType.Value): Replace =
    Templates("_" + serverType :: Nil).map(Replace(serverType.toString, _)).open

  protected def reloadVcServers = reloadServers(vcServers)

  protected def reloadNsxServers = reloadServers(nsxServers)

  protected def reloadVcopsServers = reloadServers(vropsServers)

  protected def reloadVcdServers = reloadServers(vcdServers)

  protected def reloadVcacServers = reloadServers(vcacServers)

  protected def reloadDesktoneServers = reloadServers(horizonDaasServers)

  protected def reloadVcavServers = reloadServers(vcavServers)

}
