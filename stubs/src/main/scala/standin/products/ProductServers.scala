package standin.products

import java.io.{File, FileOutputStream}
import java.net.{InetAddress, InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.security.KeyStore
import java.util.concurrent.{ConcurrentHashMap, ExecutorService, Executors}
import java.util.{Base64, UUID}

import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpsConfigurator, HttpsParameters, HttpsServer}
import net.liftweb.json.JsonAST.JValue
import net.liftweb.json.{compact, render}
import org.apache.commons.io.IOUtils
import standin.sdk.SelfSigned

import scala.xml.{Node, XML}

/**
 * Stand-in product servers (stubs/, see README "Stand-in product servers"): plain HTTPS servers
 * for vCloud Director, NSX, Horizon DaaS, vCloud Availability, vRealize Automation, vRealize
 * Operations and vCenter Operations 5, each on its own loopback address, answering the paths the
 * collectors call from the data file given (one XML file, a section per product), with the
 * credentials in it. The certificate is self-signed and made at start; trust.p12 in the work
 * folder (password "changeit") holds it for clients.
 *
 * Start: ProductServers <data.xml> [work folder]
 */
object ProductServers {
  val TrustStoreName = "trust.p12"

  /** The section names of the data file, with the loopback address each product takes by default. */
  private val products: Seq[(String, String, (Node, String) => StandIn)] = Seq(
    ("vcd", "127.0.0.11", new Vcd(_, _)),
    ("nsx", "127.0.0.12", new Nsx(_, _)),
    ("daas", "127.0.0.13", new Daas(_, _)),
    ("vcav", "127.0.0.14", new Vcav(_, _)),
    ("vra", "127.0.0.15", new Vra(_, _)),
    ("vrops", "127.0.0.16", new Vrops(_, _)),
    ("vcops", "127.0.0.17", new Vcops(_, _)))

  /** The products started from one data file; stop ends them all. */
  class Running(val servers: Seq[(StandIn, HttpsServer)], val trustStore: File, pool: ExecutorService) {
    def url(product: String): String =
      servers.collectFirst { case (s, _) if s.name == product => s.base }
        .getOrElse(sys.error(s"$product is not running"))

    def stop(): Unit = {
      servers.foreach(_._2.stop(0))
      pool.shutdownNow()
    }
  }

  def start(dataFile: File, workDir: File): Running = {
    val data = XML.loadFile(dataFile)
    val standIns = for {
      (section, address, make) <- products
      node <- data \ section
    } yield make(node, address)
    val key = SelfSigned.generate("CN=stand-in product servers",
      ("dns:localhost" +: standIns.map("ip:" + _.address).distinct): _*)
    workDir.mkdirs()
    val trustStore = new File(workDir, TrustStoreName)
    val pass = SelfSigned.PASSWORD.toCharArray
    val trust = KeyStore.getInstance("PKCS12")
    trust.load(null, pass)
    trust.setCertificateEntry("stand-in", key.getCertificate)
    val out = new FileOutputStream(trustStore)
    try trust.store(out, pass) finally out.close()

    val ssl = SelfSigned.serverContext(key)

    val pool = Executors.newCachedThreadPool()
    val servers = standIns.map { s =>
      val server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(s.address), s.port), 0)
      server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
        // TLS 1.2, as the products speak it: the collectors' Netty 3 client (dispatch) fails now
        // and then on TLS 1.3 connections
        override def configure(params: HttpsParameters): Unit = {
          val p = ssl.getDefaultSSLParameters
          p.setProtocols(Array("TLSv1.2"))
          params.setSSLParameters(p)
        }
      })
      server.createContext("/", s)
      server.setExecutor(pool)
      server.start()
      (s, server)
    }
    new Running(servers, trustStore, pool)
  }

  def main(args: Array[String]): Unit = {
    if (args.isEmpty) {
      System.err.println("usage: ProductServers <data.xml> [work folder]")
      sys.exit(2)
    }
    val running = start(new File(args(0)), new File(if (args.length > 1) args(1) else "target/standin-work"))
    running.servers.foreach { case (s, _) => println(s"${s.name} ${s.base}") }
    println(s"trust store ${running.trustStore.getAbsolutePath} (password ${SelfSigned.PASSWORD})")
  }
}

/** One product: its section of the data file, where it listens, and how it answers. */
abstract class StandIn(val data: Node, defaultAddress: String) extends HttpHandler {
  def name: String = data.label
  val address: String = attr("address").getOrElse(defaultAddress)
  val port: Int = attr("port").fold(443)(_.toInt)
  val user: String = attr("user").getOrElse("")
  val password: String = attr("password").getOrElse("")

  def attr(name: String, node: Node = data): Option[String] = node.attribute(name).map(_.text)

  private val sessions = ConcurrentHashMap.newKeySet[String]()

  /** A new session token, which inSession knows from now on. */
  def newSession(): String = {
    val token = UUID.randomUUID.toString
    sessions.add(token)
    token
  }

  /** Whether the call carries in header a token that newSession gave. */
  def inSession(call: Call, header: String): Boolean = call.header(header).exists(sessions.contains)

  /** The base of the hrefs the product gives out. */
  def base: String = s"https://$address:$port"

  def serve(call: Call): Unit

  override def handle(exchange: HttpExchange): Unit = {
    val call = new Call(exchange)
    try serve(call)
    catch {
      case e: Exception => call.reply(500, e.toString, "text/plain")
    } finally exchange.close()
  }
}

/** One request and its answer. */
class Call(val exchange: HttpExchange) {
  val method: String = exchange.getRequestMethod
  /** The path split at "/", without empty parts. */
  val path: List[String] = exchange.getRequestURI.getPath.split("/").filter(_.nonEmpty).toList
  val params: Seq[(String, String)] = Option(exchange.getRequestURI.getRawQuery).toSeq
    .flatMap(_.split("&")).filter(_.nonEmpty).map { p =>
      val (k, v) = p.span(_ != '=')
      (URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v.drop(1), "UTF-8"))
    }
  lazy val body: String = IOUtils.toString(exchange.getRequestBody, UTF_8)

  def param(name: String): Option[String] = params.collectFirst { case (`name`, v) => v }

  def header(name: String): Option[String] = Option(exchange.getRequestHeaders.getFirst(name))

  /** The user and password of a Basic Authorization header. */
  def basic: Option[(String, String)] = header("Authorization").filter(_.startsWith("Basic ")).map { h =>
    val (u, p) = new String(Base64.getDecoder.decode(h.drop(6).trim), UTF_8).span(_ != ':')
    (u, p.drop(1))
  }

  def reply(status: Int, body: String = "", contentType: String = "application/xml",
            headers: Seq[(String, String)] = Nil): Unit = {
    headers.foreach { case (k, v) => exchange.getResponseHeaders.add(k, v) }
    val bytes = body.getBytes(UTF_8)
    if (bytes.nonEmpty) exchange.getResponseHeaders.set("Content-Type", contentType)
    exchange.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length)
    if (bytes.nonEmpty) exchange.getResponseBody.write(bytes)
  }

  def xml(node: Node, status: Int = 200): Unit = reply(status, node.toString)

  def json(value: JValue, status: Int = 200): Unit = reply(status, compact(render(value)), "application/json")
}
