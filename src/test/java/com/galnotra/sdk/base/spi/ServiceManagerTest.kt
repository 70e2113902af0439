/*
 * Checks ServiceManager's lookups: providers found by type and name, singletons versus a new
 * object per read, the WithDefault fallback when nothing is registered, and the exception from
 * require. Each test builds its own ServiceManager, so registrations don't carry over between
 * tests.
 */
package com.galnotra.sdk.base.spi

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceManagerTest {

    interface Greeter { fun greet(): String }
    class Hello : Greeter { override fun greet() = "hello" }
    class Hi : Greeter { override fun greet() = "hi" }

    @WithDefault(DefaultHello::class, isSingleton = true)
    interface DefaultGreeter : Greeter
    class DefaultHello : DefaultGreeter { override fun greet() = "default" }

    @WithDefault(Hello::class, isSingleton = false)
    interface MismatchedGreeter : Greeter

    @WithDefault(Counter::class, isSingleton = false)
    interface Counted
    class Counter : Counted

    @Test
    fun registeredServicesAreFoundByTypeAndName() {
        val manager = ServiceManager()
        val hello = Hello()
        manager.put(ServiceProvider(Greeter::class.java, "hello", true, instance = hello))
        manager.put(ServiceProvider(Greeter::class.java, "hi", false, factory = { Hi() }))

        // A lookup by type alone gives hello here, the provider put first. getAll keeps the order
        // of the puts.
        assertSame(hello, manager.get(Greeter::class.java))
        assertEquals("hi", manager.require(Greeter::class.java, "hi").greet())
        assertEquals(listOf("hello", "hi"), manager.getAll(Greeter::class.java).map { it.name })
        // An unknown name gives null and an unregistered type gives an empty list, not an
        // exception.
        assertNull(manager.get(Greeter::class.java, "missing"))
        assertTrue(manager.getAll(Runnable::class.java).isEmpty())
    }

    @Test
    fun singletonsAreMadeOnceAndOthersOnEveryRead() {
        val manager = ServiceManager()
        manager.put(ServiceProvider(Greeter::class.java, "one", true, clazz = Hi::class.java))
        manager.put(ServiceProvider(Greeter::class.java, "many", false, clazz = Hi::class.java))

        // Both providers build Hi through its no-argument constructor, but only the singleton one
        // returns the same object on each read.
        assertSame(manager.get(Greeter::class.java, "one"), manager.get(Greeter::class.java, "one"))
        assertNotSame(manager.get(Greeter::class.java, "many"), manager.get(Greeter::class.java, "many"))
    }

    @Test
    fun withDefaultGivesItsClassOnlyWhenNothingIsRegisteredAndItFits() {
        val manager = ServiceManager()

        // With nothing registered, require falls back to the class that WithDefault names. That
        // default is a singleton, so the next get returns the same object.
        val default = manager.require(DefaultGreeter::class.java)
        assertEquals("default", default.greet())
        assertSame(default, manager.get(DefaultGreeter::class.java))
        // A default that is not marked singleton is built anew on each require.
        assertNotSame(manager.require(Counted::class.java), manager.require(Counted::class.java))
        // Hello does not implement MismatchedGreeter, so get gives null there; a lookup by name
        // also gets no default.
        assertNull(manager.get(MismatchedGreeter::class.java))
        assertNull(manager.get(Counted::class.java, "named"))

        val registered = DefaultHello()
        // A registered provider wins over the WithDefault class.
        manager.put(ServiceProvider(DefaultGreeter::class.java, isSingleton = true, instance = registered))
        assertSame(registered, manager.get(DefaultGreeter::class.java))
    }

    /**
     * require throws where get would give null.
     */
    @Test(expected = ServiceNotFoundException::class)
    fun requireThrowsWhenNoServiceIsFound() {
        ServiceManager().require(Greeter::class.java)
    }
}
