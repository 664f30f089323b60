/*
 * A Robolectric runner with one extra interceptor: calls to System.exit from instrumented classes
 * go to ExitInterceptor.exit instead. That method throws a SecurityException naming the status,
 * which ends the calling code instead of the test JVM and lets tests read the status from its
 * message.
 */
package com.zalletra.app

import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Interceptor
import org.robolectric.internal.bytecode.MethodRef
import org.robolectric.internal.bytecode.MethodSignature
import org.robolectric.util.Function
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType

/** Robolectric where System.exit, called from the test's instrumentedPackages, throws "System.exit(status)" instead. */
class ExitCatchingRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun findInterceptors() = super.findInterceptors() + ExitInterceptor()
}

class ExitInterceptor : Interceptor(MethodRef("java.lang.System", "exit")) {
    override fun handle(s: MethodSignature) = Function<Any?, Any?> { _, _, args -> exit(args[0] as Int) }
    override fun getMethodHandle(name: String, type: MethodType) = MethodHandles.lookup().findStatic(ExitInterceptor::class.java, "exit", type)

    companion object {
        @JvmStatic fun exit(status: Int): Unit = throw SecurityException("System.exit($status)")
    }
}
