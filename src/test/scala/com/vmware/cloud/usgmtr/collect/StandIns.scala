package com.vmware.cloud.usgmtr.collect

import java.io.File
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files

import org.junit.Assert.fail
import org.squeryl.PrimitiveTypeMode._
import standin.products.ProductServers

import com.vmware.cloud.usgmtr.apimsg.{ServerT, VcServerT, VcopsServerT}
import com.vmware.cloud.usgmtr.auth.CertUtil
import com.vmware.cloud.usgmtr.commons.TimeUtil
import com.vmware.cloud.usgmtr.schema.{KeyedServer, UmSchema, VcServer, VcopsLicenseName, VcopsServer}

/**
 * For the tests of the other products' collectors, beside VcTesting (test database, probe internal
 * API, stand-in vCenters): the stand-in product servers of src/test/data/products.xml,
 * trusted as a user accepts a certificate, and the configuration and server rows they need.
 */
object StandIns {
  val data = new File("src/test/data")

  /** The build folder (target unless -Dbuild.dir moves it). */
  lazy val buildDir: File = new File(classOf[ProductServers.Running].getProtectionDomain.getCodeSource.getLocation.toURI).getParentFile

  lazy val products: ProductServers.Running = {
    val running = ProductServers.start(new File(data, "products.xml"), new File(buildDir, "standin-products"))
    sys.addShutdownHook(running.stop())
    running.servers.foreach { case (s, _) => trust(s.address, s.port) }
    running
  }

  /** The address of a product's stand-in, e.g. "vcd". */
  def host(product: String): String = products.servers.collectFirst { case (s, _) if s.name == product => s.address }.get

  /** A stand-in vCenter on 127.0.0.1 serving an inventory file of the data folder; the caller stops it. */
  def standInVcenter(inventory: String): VcTesting.Vc = {
    VcTesting.ready
    VcTesting.Vc("127.0.0.1", new String(Files.readAllBytes(new File(data, inventory).toPath), UTF_8))
  }

  /** The folder of the vCOps API jars the build packs (for VcopsFetcher.vcopsLibs). */
  lazy val vcopsLibs: String = new File(buildDir, "vcops-libs").getPath + "/"

  /**
   * Accepts the server's certificate as the Manage page does, then renews the default trust that
   * the SDK stand-ins' HttpURLConnection calls use (as each vCenter connection does).
   */
  def trust(host: String, port: Int): Unit = {
    VcTesting.ready
    CertUtil.checkCert(host, port) match {
      case Right(Some(cert)) => CertUtil.saveCert(cert, host)
      case Right(None) =>
      case Left(error) => fail(s"$host:$port: $error")
    }
    CertUtil.attachTrustManager()
  }

  /** The configuration holds only these servers, as after SetConfiguration. */
  def onlyServers(servers: ServerT*): Unit = {
    State.vcServers = Map(); State.vcacServers = Map(); State.vcdServers = Map(); State.vcopsServers = Map()
    State.vcavServers = Map(); State.nsxServers = Map(); State.desktoneServers = Map()
    State.changeServers(servers, delete = false)
  }

  /** Stores the server in the test database as the UI does, in place of those of its host; gives it back decrypted. */
  def stored[A <: KeyedServer[A]](row: A): A = {
    VcTesting.ready
    transaction {
      row.table.deleteWhere(_.host === row.host)
      row.encryptAndSave().decrypted
    }
  }

  /** A vROps (or vCOps) server stored as the UI stores it, with a licence name of its own. */
  def vropsAt(host: String, version: String, password: String): VcopsServerT = VcopsServerT(stored(VcopsServer(0, true, host, version,
    transaction(UmSchema.vcopsLicenseNames.insert(VcopsLicenseName(0, "vROps test"))).id, "vrops-meter", password, TimeUtil.tsNow)))

  /** Stores a vCenter in place of the one of its instance UUID (stand-in vCenters share their address). */
  def storedVc(row: VcServer): VcServerT = {
    VcTesting.ready
    VcServerT(transaction {
      UmSchema.vcServers.deleteWhere(_.instanceUuid === row.instanceUuid)
      row.encryptAndSave().decrypted
    })
  }
}
