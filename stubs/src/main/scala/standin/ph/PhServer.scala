package standin.ph

import java.io.File
import java.net.{InetSocketAddress, URL, URLDecoder}
import java.nio.file.Files

import com.sun.net.httpserver.{HttpExchange, HttpHandler, HttpServer}

import com.vmware.cloud.usgmtr.util.InitParams

/**
 * Stand-in (stubs/, see README "Stand-in PH servers") for the maker's phone-home servers, plain HTTP
 * at the settings' addresses: GET phServerTimeUrl answers the current time (milliseconds since the
 * epoch), and a POST to phUploadEnv?collectorId=..&instanceId=.. stores the body as
 * <folder>/<collectorId>/<instanceId>-<millis>.<json|zip|bin> and answers 200 with that name.
 */
object PhServer {
  class Running(servers: Iterable[HttpServer]) {
    def stop(): Unit = servers.foreach(_.stop(0))
  }

  private def handler(f: HttpExchange => (Int, String)): HttpHandler = new HttpHandler {
    def handle(x: HttpExchange): Unit = {
      val (code, text) = try f(x) catch { case e: Exception => (500, e.toString) }
      val body = text.getBytes("UTF-8")
      x.getResponseHeaders.set("Content-Type", "text/plain; charset=utf-8")
      x.sendResponseHeaders(code, body.length)
      x.getResponseBody.write(body)
      x.close()
    }
  }

  private val time = handler { x =>
    if (x.getRequestMethod == "GET") (200, System.currentTimeMillis.toString) else (405, "GET only")
  }

  private def upload(folder: File) = handler { x =>
    val query = Option(x.getRequestURI.getRawQuery).toSeq.flatMap(_.split("&")).map(_.split("=", 2)).collect {
      case Array(k, v) => k -> URLDecoder.decode(v, "UTF-8")
    }.toMap
    (x.getRequestMethod, query.get("collectorId"), query.get("instanceId")) match {
      case ("POST", Some(collector), Some(instance)) if !(collector + instance).contains("/") =>
        val ext = Option(x.getRequestHeaders.getFirst("Content-Type")).getOrElse("") match {
          case t if t.contains("json") => "json"
          case t if t.contains("zip") => "zip"
          case _ => "bin"
        }
        val file = new File(new File(folder, collector), s"$instance-${System.currentTimeMillis}.$ext")
        file.getParentFile.mkdirs()
        Files.copy(x.getRequestBody, file.toPath)
        (200, s"$collector/${file.getName}")
      case ("POST", _, _) => (400, "collectorId and instanceId are required")
      case _ => (405, "POST only")
    }
  }

  /** Serves both at the settings' addresses (one server per address and port); uploads go to folder. */
  def start(folder: File): Running = {
    val paths = Seq(new URL(InitParams.phServerTimeUrl) -> time, new URL(InitParams.phUploadEnv) -> upload(folder))
    new Running(paths.groupBy { case (u, _) => (u.getHost, if (u.getPort < 0) u.getDefaultPort else u.getPort) }.map {
      case ((host, port), handlers) =>
        val server = HttpServer.create(new InetSocketAddress(host, port), 0)
        for ((u, h) <- handlers) server.createContext(u.getPath, h)
        server.start()
        server
    })
  }

  def main(args: Array[String]): Unit = {
    val folder = new File(args.headOption.getOrElse("target/ph-uploads"))
    start(folder)
    println(s"time: ${InitParams.phServerTimeUrl}, uploads: ${InitParams.phUploadEnv} into ${folder.getAbsolutePath}")
  }
}
