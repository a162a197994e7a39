package com.vmware.cloud.usgmtr.collect

import java.io.File
import java.nio.file.Paths
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

import akka.actor.{Actor, ActorSystem, Props}
import org.junit.Assert.fail
import org.squeryl.PrimitiveTypeMode._
import standin.products.ProductServers
import standin.vcenter.StandInVcenter

import com.vmware.cloud.usgmtr.apimsg.{ServerT, VcServerT}
import com.vmware.cloud.usgmtr.auth.CertUtil
import com.vmware.cloud.usgmtr.db.DbTest
import com.vmware.cloud.usgmtr.schema.{KeyedServer, UmSchema, VcServer}

/**
 * For the collector tests: the stand-in product servers (006_usgmtr/src/test/data/products.xml)
 * and vCenters, trusted as a user accepts a certificate (CertUtil.checkCert, then saveCert), the
 * test database, and a probe in place of the internal API that keeps every message sent to it.
 */
object StandIns {
  val data = new File("006_usgmtr/src/test/data")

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

  /** Starts a stand-in vCenter on the inventory file (in the data folder) and trusts it; the caller stops it. */
  def standInVcenter(inventory: String): StandInVcenter = {
    val vc = StandInVcenter.start(Paths.get(data.getPath, inventory), "127.0.0.1", 0)
    trust("127.0.0.1", vc.port())
    vc
  }

  /** The folder of the vCOps API jars the build packs (for VcopsFetcher.vcopsLibs). */
  lazy val vcopsLibs: String = new File(buildDir, "vcops-libs").getPath + "/"

  private lazy val keyStore: Unit = CertUtil.initKeyStore()

  /** Accepts the server's certificate as the Manage page does, then renews the default trust. */
  def trust(host: String, port: Int): Unit = {
    keyStore
    CertUtil.checkCert(host, port) match {
      case Right(Some(cert)) => CertUtil.saveCert(cert, host)
      case Right(None) =>
      case Left(error) => fail(s"$host:$port: $error")
    }
    CertUtil.attachTrustManager()
  }

  private val received = new LinkedBlockingQueue[Any]()
  private lazy val probe = ActorSystem("standins").actorOf(Props(new Actor {
    def receive = { case m => received.put(m) }
  }))

  /** From now on the internal API is the probe, which has received nothing yet. */
  def listen(): Unit = {
    DbTest.ready // before the collector starts, as at the program's start
    Collector.opInternalApi = Some(probe)
    received.clear()
  }

  /** The messages sent to the internal API up to the first of type T, which ends the list. */
  def upTo[T](implicit t: ClassTag[T]): Seq[Any] = {
    val end = System.currentTimeMillis + 60000
    val seen = Seq.newBuilder[Any]
    while (System.currentTimeMillis < end) received.poll(end - System.currentTimeMillis, TimeUnit.MILLISECONDS) match {
      case t(m) => return (seen += m).result()
      case null =>
      case m => seen += m
    }
    throw new AssertionError(s"no ${t.runtimeClass.getSimpleName} was sent")
  }

  /** The next message of type T sent to the internal API. */
  def next[T: ClassTag]: T = upTo[T].last.asInstanceOf[T]

  /** What was sent so far. */
  def sent: Seq[Any] = {
    val all = new java.util.ArrayList[Any]()
    received.drainTo(all)
    all.asScala.toList
  }

  /** The configuration holds only these servers, as after SetConfiguration. */
  def onlyServers(servers: ServerT*): Unit = {
    State.vcServers = Map(); State.vcacServers = Map(); State.vcdServers = Map(); State.vcopsServers = Map()
    State.vcavServers = Map(); State.nsxServers = Map(); State.desktoneServers = Map()
    State.changeServers(servers, delete = false)
    State.set = true
  }

  /** Stores the server in the test database as the UI does, in place of those of its host; gives it back decrypted. */
  def stored[A <: KeyedServer[A]](row: A): A = {
    DbTest.ready
    transaction {
      row.table.deleteWhere(_.host === row.host)
      row.encryptAndSave().decrypted
    }
  }

  /** Stores a vCenter in place of the one of its instance UUID (stand-in vCenters share their address). */
  def storedVc(row: VcServer): VcServerT = {
    DbTest.ready
    VcServerT(transaction {
      UmSchema.vcServers.deleteWhere(_.instanceUuid === row.instanceUuid)
      row.encryptAndSave().decrypted
    })
  }
}
