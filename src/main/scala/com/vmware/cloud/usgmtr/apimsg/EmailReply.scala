/*
 * Reply message holding an optional email server and any number of email alert entries.
 */
package com.vmware.cloud.usgmtr.apimsg

import com.vmware.cloud.usgmtr.schema.{EmailAlerts, EmailServer}

case class EmailReply (
                      emailServer:Option[EmailServer],
                      emailAlerts:Iterable[EmailAlerts]
                      ) extends ApiMessage
