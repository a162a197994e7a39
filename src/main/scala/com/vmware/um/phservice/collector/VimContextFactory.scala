package com.vmware.um.phservice.collector

import com.vmware.cloud.usgmtr.apimsg.VcServerT
import com.vmware.cloud.usgmtr.schema.PscServer
import com.vmware.vim.sso.client.SsoTokenProvider

/**
 * Builds the vim context of a vCenter entry from its sso setting: 0, no single sign-on; 1, the
 * vCenter's own token service; 2, that of the external Platform Services Controller (pscId).
 */
object VimContextFactory {
  val StsPath = "/sts/STSService"

  def buildVimContextAndGetToken(vc: VcServerT): VimContextWithToken = {
    val opStsHostPort: Option[(String, Int)] = vc.sso match {
      case 0 => None
      case 2 => vc.pscId.flatMap(PscServer.getPsc).map(psc => (psc.host, psc.port))
      case _ => Some((vc.host, vc.port))
    }
    val provider = opStsHostPort.map { case (host, port) => new SsoTokenProvider(s"https://$host:$port$StsPath") }
    new VimContextWithToken(new VimContext(provider.orNull), vc.userName, vc.password)
  }
}
