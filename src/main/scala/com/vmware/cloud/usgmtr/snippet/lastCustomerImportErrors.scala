/*
 * Session-held per-line errors from the latest customer import, initially empty.
 */
package com.vmware.cloud.usgmtr.snippet

import net.liftweb.http._

object lastCustomerImportErrors extends SessionVar[Seq[CustomerImportError]](Seq[CustomerImportError]())
