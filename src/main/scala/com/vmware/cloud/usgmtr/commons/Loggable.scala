package com.vmware.cloud.usgmtr.commons

import org.apache.log4j.Logger

/**
 * Logging for the meter's own classes through log4j, whose levels the Support page sets for the
 * loggers under com.vmware.cloud.usgmtr. Messages are built only when their level is enabled.
 */
trait Loggable {
  /** The logger's name: the class's own, unless a trait names one logger for its classes. */
  def alternativeClassName: String = getClass.getName.stripSuffix("$")
  @transient lazy val logger: Logger = Logger.getLogger(alternativeClassName)

  def logTrace(msg: => Any): Unit = if (logger.isTraceEnabled) logger.trace(msg)
  def logTrace(msg: => Any, t: Throwable): Unit = if (logger.isTraceEnabled) logger.trace(msg, t)
  def logDebug(msg: => Any): Unit = if (logger.isDebugEnabled) logger.debug(msg)
  def logDebug(msg: => Any, t: Throwable): Unit = if (logger.isDebugEnabled) logger.debug(msg, t)
  def logInfo(msg: => Any): Unit = if (logger.isInfoEnabled) logger.info(msg)
  def logInfo(msg: => Any, t: Throwable): Unit = if (logger.isInfoEnabled) logger.info(msg, t)
  def logWarn(msg: => Any): Unit = logger.warn(msg)
  def logWarn(msg: => Any, t: Throwable): Unit = logger.warn(msg, t)
  def logError(msg: => Any): Unit = logger.error(msg)
  def logError(msg: => Any, t: Throwable): Unit = logger.error(msg, t)
}
