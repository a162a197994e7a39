package com.vmware.cloud.usgmtr.rest.dao

import scala.xml.Node
import scalaxb._
import com.vmware.cloud.usgmtr.schema.Provider
import com.vmware.cloud.usgmtr.schema.UmSchema
import com.vmware.cloud.usgmtr.util.{EmailValidator, InitParams}
import com.vmware.cloud.usgmtr.rest._
import com.vmware.cloud.usgmtr.rest.entities._
import net.liftweb.http.LiftResponse
import net.liftweb.http.XmlResponse
import net.liftweb.http.NotFoundResponse
import net.liftweb.http.NoContentResponse

/**
 * The Data Access Object for XML Providers element.  Used to generate
 * an XML representation of all configured providers and to get
 * XML representation of the single configured provider.
 */
object ProvidersDao {
  /**
   * Get all configured providers
   */
  def getAll(): LiftResponse = {
    val providers = Provider.getAll
    XmlResponse(<providers>{ providers.map(toXml(_)) }</providers>, 200)
  }

  /**
   * Get the single configured provider
   */
  def get(): LiftResponse = {
    val provider = Provider.get
    if (provider.isEmpty) {
      return new NotFoundResponse("There isn't any configured provider")
    }
    XmlResponse(toXml(provider.get), 200)
  }

  /**
   * Util function to convert from provider DB object to XML
   */
  private def toXml(provider: Provider): Node = {
    val e = EntityProviderWithId(provider.id, provider.company,
      provider.contact, provider.phone, provider.email, provider.partnerId,
      provider.contractNum, provider.siteId, provider.portalUserName,
      provider.portalPassword)
      toXML[EntityProviderWithId](e, None, Some("provider"), defaultScope).head
  }
  /**
   * Create or update the provider
   * @param xml
   *            The input XML representing the provider
   * @param create
   *               Whether to do creation (POST) or update (PUT)
   * @return HTTP response
   */
  def save(xml: Node, create: Boolean): LiftResponse = {
    val entityProvider = fromXML[EntityProvider](xml)
    var failure = EmailValidator.validateEmail(entityProvider.email)
    if (failure.isDefined) {
      return new BadRequestResponse(failure.get)
    }
    val exisitingProvider = Provider.get
    val provider = convertEntityProvidertToProvider(entityProvider, 
        exisitingProvider)
    // The stored copy carries the encrypted portal password, which Provider.get decrypts
    val stored = provider.copy(portalPassword = provider.encrypt(provider.portalPassword,
        InitParams.encryptionKeyPhrase, InitParams.encryptionKeySalt))
    if (create) {
      if (exisitingProvider.isDefined) {
        return new BadRequestResponse(
            "There's already a provider defined and only update is supported.")
      }
       val savedProvider = UmSchema.providers.insert(stored)
       return XmlResponse(toXml(provider.copy(id = savedProvider.id)), 201)
    } else {
      if (exisitingProvider.isEmpty) {
        return new BadRequestResponse("There's no provider to be updated")
      }
      UmSchema.providers.update(stored)
      return new NoContentResponse()
    }
  }
  
  /**
   * Builds a provider DB object, keeping the id of the existing provider
   * (0 when there is none)
   */
  def convertEntityProvidertToProvider(ep: EntityProvider, 
      existingProvider:Option[Provider]) : Provider = {
    var id = 0
    if (!existingProvider.isEmpty) {
      id = existingProvider.get.id
    }
      
    Provider(id, ep.company, ep.contact, ep.phone, 
        ep.email, ep.partnerId, ep.contractNum, ep.siteId, ep.portalUserName, ep.portalPassword)
  }
}
