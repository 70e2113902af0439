/*
 * Signals that a service lookup found neither a registered provider nor a usable default;
 * ServiceManagerTest expects require to throw it.
 */
package com.galnotra.sdk.base.spi

class ServiceNotFoundException(message: String) : Exception(message)
