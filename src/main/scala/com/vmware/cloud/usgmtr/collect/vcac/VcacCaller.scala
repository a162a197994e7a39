/*
 * Counts managed virtual machines in four desktop and server categories by sending OData $count
 * queries through VcacHttpClient to the server's repository service, then summing the counts. Each
 * query's status code and body become an Either. After the first failure the remaining queries are
 * skipped, and that first error message is returned.
 */
package com.vmware.cloud.usgmtr.collect.vcac

import java.net.{HttpURLConnection => HttpsURLConnection}

import com.vmware.cloud.usgmtr.commons.{Loggable, Products, ServerType}

import scala.util.{Failure, Success, Try}

case class VcacCaller(host: String,
                      port: Int,
                      username: String,
                      password: String,
                      domain: String) extends Loggable {

  private val urlStart =
    s"https://$host:$port/repository/Data/ManagementModelEntities.svc"

  /**
   * The doubled $ escapes the interpolator, so the URL holds literal $count and $filter. The
   * trailing "and" lets each query append its own conditions.
   */
  private val common = s"$urlStart/VirtualMachines()/$$count?$$filter=IsManaged and"
  /**
   * Only whitespace is encoded, so "IsManaged and" becomes "IsManaged%20and"; quotes and
   * parentheses are sent as written.
   */
  private def repl(s:String) = s.replaceAll("\\s", "%20")

  protected val client = new VcacHttpClient( username, password, domain)
  val productName = Products.names(ServerType.vcacServers)

  def currentUsage(test:Boolean = false): Either[String, Int] = {
    val Mt = "cast(MachineType,'Edm.Int32')"
    val Bpt = "cast(BlueprintType,'Edm.Int32')"

    val queries = Map(
      "Desktop" -> s"$common $Mt eq 4 and IsComponent and $Bpt eq 0",
      "Desktop Other" -> s"$common $Mt ne 3 and $Mt ne 4 and $Bpt eq 0",
      "Server" -> s"$common $Mt eq 4 and IsComponent and ($Bpt eq 1 or $Bpt eq 2)",
      "Server Other" -> s"$common $Mt ne 3 and $Mt ne 4 and ($Bpt eq 1 or $Bpt eq 2)"
    )

    // Shared with err: once a query fails, later iterations skip the request and yield Right(0).
    var ok = true
    def err(msg:String) = {ok=false; logError(msg); Left(msg)}

    val results = for ( (queryType, request) <- queries) yield
      if(ok) {
        Try(client.getResponse(repl(request))) match {
          // Any 2xx status passes, since 204 / 100 is 2, but the body must still parse as an
          // integer.
          case Success((code, r)) if code / 100 == 2 => Try(r.toInt) match {
            case Success(int) => Right(int)
            case Failure(t) => err(s"Expected an integer, but got $r from $queryType request")
          }
          // The response body goes only to the warning log; the returned message omits it.
          case Success((HttpsURLConnection.HTTP_UNAUTHORIZED, r)) =>
            logWarn(s"Invalid credentials for $productName server $host\nGot response: $r")
            err(s"Invalid credentials for $productName server $host")
          case Success((HttpsURLConnection.HTTP_NOT_FOUND, r)) =>
            err(s"Not found (${HttpsURLConnection.HTTP_NOT_FOUND}) response from $queryType request")
          case Success((HttpsURLConnection.HTTP_BAD_REQUEST, r)) =>
            logWarn(s"Got (${HttpsURLConnection.HTTP_BAD_REQUEST}) response  from $productName server $host. Got response: $r")
            err(s"Unable to find valid certificate for $productName server $host")

          case Success((code, r))  => err(s"Unexpected ($code) response from $productName server: $r")
          // Exceptions thrown by getResponse are caught here rather than propagating.
          case Failure(t: Throwable) => err(s"$queryType request failed with $t")
        }
      } else Right[String, Int](0)

    // The first error is returned; without errors the counts are summed
    val errors = results.flatMap {
      case Left(s) => Some(s)
      case Right(_) => None
    }

    // Counts 3, 0, 5 and 2 give Right(10). The Right(0) placeholders only follow an error, so they
    // never reach a sum.
    errors.headOption match {
      case Some(s) => Left(s)
      case None => Right(results.flatMap {
        case Left(_) => None
        case Right(i) => Some(i)}.sum)
    }
  }
}
