package com.vmware.um.phservice.collector

import com.vmware.vim.sso.client.{SamlToken, SsoTokenProvider}

/**
 * What is known of how to reach a vCenter's single sign-on: its security token service, or null when
 * the vCenter is logged in to with user name and password only.
 */
class VimContext(ssoTokenProvider: SsoTokenProvider) {
  def getSsoTokenProvider: SsoTokenProvider = ssoTokenProvider
}

/** A token the security token service issued for the vCenter's user. */
case class TokenKeyPair(token: SamlToken)

/**
 * A vim context and the means to get its token. The token is asked for on the first
 * getTokenKeyPair only, so a plain login never reaches the token service.
 */
class VimContextWithToken(vimContext: VimContext, userName: String, password: String) {
  def getVimContext: VimContext = vimContext

  private lazy val tokenKeyPair: TokenKeyPair =
    Option(vimContext.getSsoTokenProvider).map(p => TokenKeyPair(p.issueToken(userName, password))).orNull

  /** null when the context has no token service. */
  def getTokenKeyPair(): TokenKeyPair = tokenKeyPair
}
