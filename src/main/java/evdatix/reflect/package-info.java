/**
 * Registers this package as the reflect service in the reflect namespace.
 */
@service(name = "reflect", namespace = "reflect")
package evdatix.reflect;

import evdatix.service;
