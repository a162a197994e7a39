package com.vmware.cloud.usgmtr.snippet

import java.io.ByteArrayOutputStream
import java.net.{HttpURLConnection, InetSocketAddress, URL, URLDecoder, URLEncoder}

import scala.io.Source
import scala.xml.{Elem, Node}

import com.vmware.cloud.usgmtr.db.{Db, DbTest, PasswordSetter}
import com.vmware.cloud.usgmtr.schema.{Provider, RawSql, UmSchema}
import net.liftweb.util.Html5
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.webapp.WebAppContext
import org.squeryl.PrimitiveTypeMode._

/**
 * The web application (its web.xml and Boot) started once in this JVM on an embedded Jetty, on the
 * database UM_DB_URL names, and a browser of its pages that submits forms and Lift's ajax calls.
 */
object WebApp {
  val Password = "admin pw"

  lazy val base: String = {
    DbTest.url
    val server = new Server(new InetSocketAddress("127.0.0.1", 0))
    val context = new WebAppContext("src/main/webapp", "/")
    context.setParentLoaderPriority(true)
    server.setHandler(context)
    server.start()
    s"http://127.0.0.1:${server.getURI.getPort}"
  }

  /**
   * Starts the application, empties its database (new tables and seed rows), sets the admin's
   * password and enters a service provider.
   */
  def freshDatabase(): Unit = {
    base
    transaction(RawSql.execute("drop schema public cascade; create schema public"))
    Db.createSchemaIfEmpty()
    PasswordSetter.set(Password)
    transaction(UmSchema.providers.insert(Provider.empty.copy(company = "SP", email = "sp@example.com")))
  }

  /** A new browser logged in as the local admin. */
  def admin(): Browser = {
    val b = new Browser
    b.get("/").submit("submit", "userName" -> "admin", "password" -> Password)
    b
  }
}

class Browser {
  private var cookie = ""

  def get(path: String): Page = request("GET", path, "", Array())

  def post(path: String, params: Seq[(String, String)]): Page =
    request("POST", path, "application/x-www-form-urlencoded",
      params.map { case (k, v) => URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }.mkString("&").getBytes("UTF-8"))

  /** Sends the request and follows redirects (as GET). */
  def request(method: String, path: String, contentType: String, body: Array[Byte]): Page = {
    val c = new URL(if (path.startsWith("http")) path else WebApp.base + path).openConnection.asInstanceOf[HttpURLConnection]
    c.setInstanceFollowRedirects(false)
    c.setRequestMethod(method)
    if (cookie.nonEmpty) c.setRequestProperty("Cookie", cookie)
    if (body.nonEmpty) {
      c.setDoOutput(true)
      c.setRequestProperty("Content-Type", contentType)
      c.getOutputStream.write(body)
    }
    Option(c.getHeaderField("Set-Cookie")).foreach(v => cookie = v.takeWhile(_ != ';'))
    val status = c.getResponseCode
    val in = if (status >= 400) c.getErrorStream else c.getInputStream
    val text = if (in == null) "" else Source.fromInputStream(in, "UTF-8").mkString
    if (status / 100 == 3) get(c.getHeaderField("Location"))
    else Page(this, c.getURL.getPath, status, text, Option(c.getContentType).getOrElse(""))
  }

  /** A multipart form with one file. */
  def upload(path: String, params: Seq[(String, String)], field: String, fileName: String, content: String,
             charset: String = "UTF-8"): Page = {
    val b = "----um" + System.nanoTime
    val out = new ByteArrayOutputStream
    def part(disposition: String, value: String, charset: String = "UTF-8") =
      out.write(s"--$b\r\nContent-Disposition: form-data; $disposition\r\n\r\n$value\r\n".getBytes(charset))
    params.foreach { case (k, v) => part(s"""name="$k"""", v) }
    part(s"""name="$field"; filename="$fileName"\r\nContent-Type: text/plain""", content, charset)
    out.write(s"--$b--\r\n".getBytes("UTF-8"))
    request("POST", path, "multipart/form-data; boundary=" + b, out.toByteArray)
  }
}

/**
 * A page, or the script an ajax call answers; the HTML that a script puts into the page (a
 * dialog, a table) is read like the page's own.
 */
case class Page(browser: Browser, path: String, status: Int, body: String, contentType: String, liftPageOf: Option[String] = None) {
  // Scripts are read as HTML too, their strings unquoted.
  private[snippet] def unescaped = """\\u([0-9a-fA-F]{4})""".r.replaceAllIn(
    body.replace("\\\"", "\"").replace("\\/", "/").replace("<script", "<div").replace("</script>", "</div>")
      .replace("<![CDATA[", "").replace("]]>", ""),
    m => Integer.parseInt(m.group(1), 16).toChar.toString.replace("\\", "\\\\").replace("$", "\\$"))

  lazy val html: Elem = Html5.parse("<html><body>" + unescaped + "</body></html>").openOrThrowException("HTML")

  /** The page's text, its elements' texts apart. */
  def text: String = html.descendant.filter(_.child.isEmpty).map(_.text).mkString(" ").replaceAll("\\s+", " ")

  def liftPage: String = liftPageOf.getOrElse("""lift_page = "(\w+)"""".r.findFirstMatchIn(body).get.group(1))

  /**
   * The element a selector names: ids, "@type" for an input of that type, "<label>" for an element
   * of that name or "=text" for a button with that text (spaces written _), each within the one before.
   */
  def element(selector: String): Node = if (selector.startsWith("~")) labelled(selector.tail) else
    selector.split(" ").foldLeft(html: Node) { (in, part) =>
      in.descendant.find(e => if (part.startsWith("@")) e.label == "input" && e \@ "type" == part.tail
        else if (part.startsWith("<")) "<" + e.label + ">" == part
        else if (part.startsWith("=")) e.label == "button" && e.text.trim == part.tail.replace('_', ' ')
        else e \@ "id" == part)
        .getOrElse(throw new AssertionError(s"no $selector in $path: $text"))
    }


  /** "~label": the checkbox before a label. */
  private def labelled(label: String): Node = html.descendant.filter(_.text.trim == label)
    .flatMap(_.descendant).find(e => e.label == "input" && e \@ "type" == "checkbox")
    .getOrElse(throw new AssertionError(s"no checkbox for $label in $path: $text"))

  /** The parameter a field sends: a select's option by its text, a checkbox's "true"; the value given otherwise. */
  def param(field: (String, String)): (String, String) = {
    val e = element(field._1)
    val value = e.label match {
      case "select" => (e \\ "option").find(_.text.trim == field._2).map(_ \@ "value").getOrElse(field._2)
      case _ => field._2
    }
    (e \@ "name") -> value
  }

  /**
   * The parameter a button sends, from its name or from the Lift ajax call of its onclick; an ajax
   * checkbox sends its new state.
   */
  def button(id: String): (String, String) = {
    val e = element(id)
    val call = """lift_uriSuffix = '([^=']+)=([^']*)'|lift_ajaxHandler\(["']([^=]+)=([^"'&]*)""".r
    call.findFirstMatchIn(e \@ "onclick") match {
      case Some(m) if m.group(1) != null => m.group(1) -> m.group(2)
      case Some(m) if e \@ "type" == "checkbox" => m.group(3) -> (e \@ "checked").isEmpty.toString
      case Some(m) => m.group(3) -> URLDecoder.decode(m.group(4), "UTF-8")
      case None => (e \@ "name") -> "_"
    }
  }

  /** Posts the form: the given fields and the button. */
  def submit(buttonId: String, fields: (String, String)*): Page = browser.post(path, fields.map(param) :+ button(buttonId))

  /** Lift's ajax call of a button (with the form's fields for an ajax submit). */
  def ajax(buttonId: String, fields: (String, String)*): Page = call(fields.map(param) :+ button(buttonId))

  /** Lift's ajax call when a field changes (a select's option given by its text). */
  def change(selector: String, value: String): Page = {
    val e = element(selector)
    val name = """lift_ajaxHandler\(["']([^=]+)=""".r.findFirstMatchIn(e.attributes.asAttrMap.values.mkString(" ")).get.group(1)
    call(Seq(name -> param(selector -> value)._2))
  }

  /** The page's comet updates (Lift's long poll), until one shows `text`. */
  def cometUntil(text: String): Page = {
    val session = """comet_request/(\w+)/cometAjax.js""".r.findFirstMatchIn(body).get.group(1)
    var watch = """"(\w+)": (\d+)""".r.findAllMatchIn("""lift_toWatch = \{[^}]*""".r.findFirstIn(body).get)
      .map(m => m.group(1) -> m.group(2)).toMap
    var update = copy(body = "")
    for (_ <- 1 to 10 if !update.unescaped.contains(text)) {
      update = browser.get(s"/comet_request/1/$session/$liftPage?" + watch.map { case (k, v) => s"$k=$v" }.mkString("&"))
      watch ++= """lift_toWatch\['(\w+)'\] = '(\d+)'""".r.findAllMatchIn(update.body).map(m => m.group(1) -> m.group(2))
    }
    update
  }

  /** The ajax call an answer asks for after a confirmation (JsCmds.Confirm), as the user confirms. */
  def confirm(): Page = {
    val m = """lift_ajaxHandler\(["']([^=]+)=([^"'&]*)""".r.findFirstMatchIn(unescaped).get
    call(Seq(m.group(1) -> m.group(2)))
  }

  private def call(params: Seq[(String, String)]): Page =
    browser.post(s"/ajax_request/$liftPage/", params).copy(liftPageOf = Some(liftPage))
}
