package com.vmware.cloud.usgmtr.collect.vcops

import java.lang.reflect.Method
import java.net.URL
import java.net.URLClassLoader
import java.util.Collection

import scala.collection.mutable
import scala.collection.JavaConversions._

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken
import org.springframework.security.core.context.SecurityContextHolder
import org.springframework.security.remoting.httpinvoker.AuthenticationSimpleHttpInvokerRequestExecutor

import com.vmware.cloud.usgmtr.commons.Loggable

private[collect] object VcopsFetcher extends Loggable {

  var vcopsLibs: Seq[String] = Seq()

  /**
    * Fetch the VM names from vCenter Operations Manager, including all of the powered on and off ones.
    * @param hostname The hostname or the IP of the vCenter Operations Manager
    * @return A set of VM names if success, otherwise a failure message
    */
  def vms(hostname: String, version: String, user: String, password: String): Either[String, Iterable[String]] = {
    /** Find the root cause of a throwable */
    def findCause(t: Throwable): Throwable =
      if (t.getCause == null) t
      else findCause(t.getCause)

    try {

      // Load the classes and methods at runtime according to the API version
      if (vcopsLibs.size != 2) {
        return Left("vcopsLibsBase is not set correctly")
      }
      val p = "file://" + vcopsLibs(versionIndex(version))
      val jars = Array(
        "vcops-api-1.0-SNAPSHOT.jar",
        "vcops-common-1.0-SNAPSHOT.jar",
        "vcops-platform-1.0-SNAPSHOT.jar")
      val urls = jars.map(u => new URL(p + u))
      val loader = new URLClassLoader(urls, getClass.getClassLoader)
      val previousLoader = Thread.currentThread().getContextClassLoader
      Thread.currentThread().setContextClassLoader(loader)
      try {
        val isClass = loader.loadClass("com.vmware.vcops.api.InventoryService")
        val isImplClass = loader.loadClass("com.vmware.vcops.api.InventoryServiceImpl")
        val vmrClass = loader.loadClass("com.integrien.alive.vm.VMResource")
        val datastores = isImplClass.getField("DATASTORES").get(isImplClass)

        // Perform a login with username and password
        SecurityContextHolder.getContext.setAuthentication(
          new UsernamePasswordAuthenticationToken(user, password))

        val inventoryService = new HttpInvokerProxyFactoryBean() {
          setCodebaseUrl(urls.toList.mkString(" "))
          setServiceInterface(isClass)
          setServiceUrl(s"https://$hostname/vcops-vsphere/api/InventoryService")
          setHttpInvokerRequestExecutor(new AuthenticationSimpleHttpInvokerRequestExecutor())
          afterPropertiesSet()
        }.getObject
        val grt = inventoryService.getClass.getMethod("getResourceTree", vmrClass, classOf[Collection[_]])
        val worldObject = rm(inventoryService, "getWorldObject")
        val rt = grt.invoke(inventoryService, worldObject, datastores)

        val vmNames = mutable.Set[String]()
        collectVmNames(vmNames, rt)

        logInfo(s"Totally found ${vmNames.size} powered on and off virtual machine names from " +
          s"vCenter Operations Manager $version at $hostname")
        Right(vmNames)
      } finally {
        Thread.currentThread().setContextClassLoader(previousLoader)
        loader.close()
      }

    } catch {
      case e: Exception =>
        Left(findCause(e).toString)
    }
  }

  /** Collect the VM names from the resource tree recursively */
  private def collectVmNames(names: mutable.Set[String], resource: AnyRef): Unit = {
    if (rm(rm(resource, "getEntityType"), "getName") == "VM") {
      names += rm(resource, "getName").asInstanceOf[String]
    }
    val cs = rm(resource, "getChildren").asInstanceOf[Collection[AnyRef]]
    cs.foreach(collectVmNames(names, _))
  }

  /** Get method from object and method name */
  private def gm(obj: AnyRef, method: String): Method = obj.getClass.getMethod(method)

  /** Run method from object and method name */
  private def rm(obj: AnyRef, method: String): Object = gm(obj, method).invoke(obj)

  /** Get the index of vcops library according to the version */
  private def versionIndex(vcopsVersion: String): Int = {
    if (vcopsVersion.startsWith("5.0.")) 0
    else 1
  }

}
