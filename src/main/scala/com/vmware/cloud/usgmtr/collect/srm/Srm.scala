/*
 * Opens an SRM service connection for one callback and disconnects afterwards, even if the
 * callback throws. The endpoint depends on the version: 6 and later use the given URL's host and
 * port plus the vcdr SDK path, and earlier versions use the host on fixed port 9007.
 */
package com.vmware.cloud.usgmtr.collect.srm

import java.net.URL

import com.vmware.apputils.AppUtil
import com.vmware.apputils.srm.ServiceConnection
import com.vmware.cloud.usgmtr.commons.UrlX.urlToUrlX
import com.vmware.cloud.usgmtr.commons.Version
import scalaz.Scalaz._

private[collect] object Srm {

  private val v5Port = 9007
  private val v6Path = "/vcdr/extapi/sdk"

  def withConnection[A](srmUrl: URL, userName: String, password: String, version: String)
                       (fn: ServiceConnection => A): A = {

    val app = AppUtil.initialize("X", Array(), Array("--url", url(version, srmUrl),
      "--username", userName, "--password", password))

    // Connect runs before the try, so a failed connect skips disconnect.
    app.connect()
    try {
      fn(app.getConnection)
    } finally {
      app.disconnect()
    }
  }

  private def url(version: String, srmUrl: URL) = {
    var resUrl: String = "https://" + srmUrl.getHost + ":"
    if (isAfterVersion6(version)) {
      resUrl += srmUrl.port + v6Path
    } else {
      resUrl += v5Port
    }
    resUrl;
  }

  private def isAfterVersion6(version: String): Boolean = {
    Version.≥(version, "6") | false
  }
}
