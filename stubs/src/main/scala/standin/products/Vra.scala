package standin.products

import java.io.ByteArrayInputStream
import java.net.SocketAddress
import java.nio.charset.StandardCharsets.{UTF_16LE, UTF_8}
import java.nio.{ByteBuffer, ByteOrder}
import java.security.cert.{CertificateFactory, X509Certificate}
import java.security.{MessageDigest, SecureRandom, Signature}
import java.util.concurrent.ConcurrentHashMap
import java.util.{Base64, UUID}
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import com.sun.mail.auth.MD4
import com.vmware.vcac.platform.data.services.RegistryCatalog
import net.liftweb.json.JsonAST._
import net.liftweb.json.JsonDSL._
import net.liftweb.json.parse

import scala.util.parsing.combinator.JavaTokenParsers
import scala.xml.Node

/**
 * Stand-in vRealize Automation (stubs/, see README "Stand-in product servers"):
 *  - the OData count of managed virtual machines
 *    (/repository/Data/ManagementModelEntities.svc/VirtualMachines()/$count?$filter=...), behind
 *    NTLM (NTLMv2 responses) with domain, user and password;
 *  - the Cafe side the vRA SDK stand-in talks to: solution users registered with the Cafe
 *    administrator's Basic credentials ("POST /component-registry/solution-users"), then calls
 *    signed by a solution user: "POST /component-registry/services",
 *    "GET /component-registry/endpoints/default?typeId=" and "GET /licensing-service/api/licenses".
 */
class Vra(data: Node, defaultAddress: String) extends StandIn(data, defaultAddress) {
  private val domain = attr("domain").getOrElse("")
  private val challenges = new ConcurrentHashMap[SocketAddress, Array[Byte]]()
  private val solutionUsers = new ConcurrentHashMap[String, X509Certificate]()
  /** End-point type id to URL, as services register them. */
  private val endPoints = new ConcurrentHashMap[String, String]()
  endPoints.put(RegistryCatalog.LICENSING_SERVICE.getDefaultEndPointTypeId, s"$base/licensing-service/api")

  def serve(call: Call): Unit = call.path match {
    case List("repository", "Data", "ManagementModelEntities.svc", "VirtualMachines()", "$count") =>
      ntlm(call) {
        val matches = try Some(ODataFilter(call.param("$filter").getOrElse("true"))) catch {
          case e: IllegalArgumentException => call.reply(400, e.getMessage, "text/plain"); None
        }
        matches.foreach { m =>
          val count = (data \ "vm").filter(vm => m(vm.attributes.asAttrMap)).map(attr("count", _).fold(1)(_.toInt)).sum
          call.reply(200, count.toString, "text/plain")
        }
      }

    case List("component-registry", "solution-users") if call.method == "POST" =>
      if (call.basic.contains((attr("cafeUser").getOrElse(""), attr("cafePassword").getOrElse("")))) {
        val user = parse(call.body)
        val der = Base64.getDecoder.decode((user \ "certificate").values.toString)
        solutionUsers.put((user \ "name").values.toString, CertificateFactory.getInstance("X.509")
          .generateCertificate(new ByteArrayInputStream(der)).asInstanceOf[X509Certificate])
        call.reply(201)
      } else call.reply(401)

    case _ if solutionUser(call).isEmpty => call.reply(401)

    case List("component-registry", "services") if call.method == "POST" =>
      val spec = parse(call.body)
      val host = (spec \ "serviceHost").values.toString
      for (JObject(endPoint) <- spec \ "endPoints"; JField("typeId", JString(typeId)) <- endPoint;
           JField("path", JString(path)) <- endPoint) endPoints.put(typeId, s"$host/$path")
      call.json("id" -> UUID.randomUUID.toString)

    case List("component-registry", "endpoints", "default") =>
      call.param("typeId").flatMap(t => Option(endPoints.get(t))).fold(call.reply(404))(u => call.json("url" -> u))

    case List("licensing-service", "api", "licenses") =>
      val licenses = (data \ "license").take(call.param("limit").fold(Int.MaxValue)(_.toInt)).toList.map { l =>
        val product = ("editionKey" -> attr("edition", l).get) ~ ("family" -> ("version" -> attr("version", l).getOrElse("")))
        ("licenseInfo" -> ("type" -> "serialKey") ~ ("serialKeys" -> attr("serialKey", l).toList) ~
          ("restrictions" -> JArray(List("product" -> product)))): JValue
      }
      call.json(JArray(licenses))

    case _ => call.reply(404)
  }

  /** The solution user that signed this call ("CafeSolutionUser name:time:signature"), if it is registered. */
  private def solutionUser(call: Call): Option[String] =
    call.header("Authorization").filter(_.startsWith("CafeSolutionUser ")).flatMap { h =>
      val value = h.drop("CafeSolutionUser ".length)
      val signed = value.take(value.lastIndexOf(':'))
      val name = signed.take(signed.lastIndexOf(':'))
      val time = signed.drop(name.length + 1).toLong
      Option(solutionUsers.get(name)).filter { cert =>
        val s = Signature.getInstance("SHA256withRSA")
        s.initVerify(cert)
        s.update(signed.getBytes(UTF_8))
        math.abs(System.currentTimeMillis - time) < 300000 &&
          s.verify(Base64.getDecoder.decode(value.drop(signed.length + 1)))
      }.map(_ => name)
    }

  /**
   * NTLM on this connection: a negotiate message is answered with a challenge (401), an
   * authenticate message is checked against it; ok runs once the user is proven.
   */
  private def ntlm(call: Call)(ok: => Unit): Unit = {
    val unauthorized = (token: String) => call.reply(401, headers = Seq("WWW-Authenticate" -> token))
    val remote = call.exchange.getRemoteAddress
    call.header("Authorization").filter(_.startsWith("NTLM ")).map(h => Base64.getDecoder.decode(h.drop(5).trim)) match {
      case Some(msg) if msg.length > 12 && msg(8) == 1 =>
        val challenge = new Array[Byte](8)
        new SecureRandom().nextBytes(challenge)
        challenges.put(remote, challenge)
        unauthorized("NTLM " + Base64.getEncoder.encodeToString(Ntlm.challenge(domain, challenge)))
      case Some(msg) if msg.length > 12 && msg(8) == 3 &&
        Option(challenges.remove(remote)).exists(Ntlm.verify(msg, _, user, password, domain)) => ok
      case _ => unauthorized("NTLM")
    }
  }
}

/** The server side of NTLM: the challenge message, and the check of an NTLMv2 response. */
private object Ntlm {
  private def le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

  private def avPair(id: Int, value: Array[Byte]) = le(4 + value.length).putShort(id.toShort)
    .putShort(value.length.toShort).put(value).array

  def challenge(domain: String, serverChallenge: Array[Byte]): Array[Byte] = {
    val target = domain.toUpperCase.getBytes(UTF_16LE)
    val info = avPair(2, target) ++ avPair(1, "STANDIN".getBytes(UTF_16LE)) ++ avPair(0, Array())
    // unicode, request target, NTLM, always sign, domain target, extended security, target info, 128, 56
    val flags = 0x00000001 | 0x00000004 | 0x00000200 | 0x00008000 | 0x00010000 | 0x00080000 | 0x00800000 |
      0x20000000 | 0x80000000
    le(48 + target.length + info.length).put("NTLMSSP\u0000".getBytes(UTF_8)).putInt(2)
      .putShort(target.length.toShort).putShort(target.length.toShort).putInt(48)
      .putInt(flags).put(serverChallenge).putLong(0)
      .putShort(info.length.toShort).putShort(info.length.toShort).putInt(48 + target.length)
      .put(target).put(info).array
  }

  private def hmac(key: Array[Byte], data: Array[Byte]) = {
    val mac = Mac.getInstance("HmacMD5")
    mac.init(new SecretKeySpec(key, "HmacMD5"))
    mac.doFinal(data)
  }

  /** Whether an authenticate message proves user, password and domain against serverChallenge. */
  def verify(msg: Array[Byte], serverChallenge: Array[Byte], user: String, password: String, domain: String): Boolean = {
    val b = ByteBuffer.wrap(msg).order(ByteOrder.LITTLE_ENDIAN)
    def field(at: Int) = msg.slice(b.getInt(at + 4), b.getInt(at + 4) + (b.getShort(at) & 0xffff))
    val (nt, msgDomain, msgUser) = (field(20), new String(field(28), UTF_16LE), new String(field(36), UTF_16LE))
    msgUser.equalsIgnoreCase(user) && msgDomain.equalsIgnoreCase(domain) && nt.length > 24 && {
      val key = hmac(new MD4().digest(password.getBytes(UTF_16LE)), (msgUser.toUpperCase + msgDomain).getBytes(UTF_16LE))
      MessageDigest.isEqual(hmac(key, serverChallenge ++ nt.drop(16)), nt.take(16))
    }
  }
}

/**
 * The OData $filter expressions the vRA collector sends: and, or, parentheses, eq, ne,
 * cast(Property,'Edm.Int32'), properties and whole numbers; a row is a VM's data attributes.
 */
private object ODataFilter extends JavaTokenParsers {
  type Row = Map[String, String]
  type Term = Row => Any

  private def truth(v: Any) = v == true || v == "true"

  def expr: Parser[Term] = rep1sep(conj, "or") ^^ (ts => r => ts.exists(t => truth(t(r))))
  def conj: Parser[Term] = rep1sep(cmp, "and") ^^ (ts => r => ts.forall(t => truth(t(r))))
  def cmp: Parser[Term] = operand ~ opt(("eq" | "ne") ~ operand) ^^ {
    case a ~ None => a
    case a ~ Some(op ~ b) => r => (a(r) == b(r)) == (op == "eq")
  }
  def operand: Parser[Term] = ("(" ~> expr <~ ")") | cast |
    wholeNumber ^^ (n => (_: Row) => n.toInt) | ident ^^ (p => (r: Row) => r.getOrElse(p, ""))
  def cast: Parser[Term] = ("cast" ~ "(") ~> ident <~ ("," ~ "'Edm.Int32'" ~ ")") ^^ (p => (r: Row) => r.getOrElse(p, "0").toInt)

  def apply(filter: String): Row => Boolean = parseAll(expr, filter) match {
    case Success(t, _) => r => truth(t(r))
    case failure => throw new IllegalArgumentException(failure.toString)
  }
}
