/*
 * An Android Service whose every method, lifecycle callbacks included, is declared external, so
 * its behaviour comes from the native library that the companion's initializer loads. Two fields,
 * provider and connected, are exposed as plain JVM fields and start as null and false. Three
 * nested classes extend SuspendLambda with arity 2, each capturing a Lazy and tracking a label
 * int, matching a coroutine body of type (CoroutineScope, Continuation). Static members on the
 * companion map a Koin or a Lazy to an SdkConfig or a CoroutineScope. The file-level Suppress lets
 * these classes extend the internal SuspendLambda type.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package com.fenvevo.taptopay.ipc

import android.app.Service
import android.content.ContentProvider
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.fenvevo.taptopay.util.SdkConfig
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope
import interop.bridge.Loader
import org.koin.core.Koin

class TapToPayService : Service() {
    external fun a()
    external fun b()
    external fun c()
    
    @JvmField
    var provider: ContentProvider? = null
    @JvmField
    var connected = false
    
    /**
     * Calling any external member before its native symbol is registered or exported throws
     * UnsatisfiedLinkError.
     */
    override external fun onCreate()
    
    override external fun onBind(intent: Intent): IBinder?
    
    override external fun onDestroy()
    
    override external fun onUnbind(intent: Intent): Boolean
    
    external fun a(context: Context)
    
    external fun b(context: Context)
    
    class ScopedLazyTask(
        @JvmField val lazy: Lazy<*>,
        completion: Continuation<Any?>?
    ) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
        
        @JvmField
        var label: Int = 0
        external override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit>
        external override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any?
        public external override fun invokeSuspend(result: Result<Any?>): Any?
    }
    
    class ScopedLazyAction(
        @JvmField val lazy: Lazy<*>,
        completion: Continuation<Any?>?
    ) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
        
        @JvmField
        var label: Int = 0
        external override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit>
        external override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any?
        public external override fun invokeSuspend(result: Result<Any?>): Any?
    }
    
    class ScopedLazyJob(
        @JvmField val lazy: Lazy<*>,
        completion: Continuation<Any?>?
    ) : SuspendLambda(2, completion), Function2<CoroutineScope, Continuation<Any?>, Any?> {
        
        @JvmField
        var label: Int = 0
        external override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit>
        external override fun invoke(p1: CoroutineScope, p2: Continuation<Any?>): Any?
        public external override fun invokeSuspend(result: Result<Any?>): Any?
    }
    
    companion object {

        /**
         * Kotlin runs this in the outer class's static initializer, so the library loads before
         * the first external call or the first instance.
         */
        init {
            // Loads the native library that implements the external members
            System.loadLibrary("lajyiofela")
            Loader.l(1105849731)
        }

        /**
         * JvmStatic also emits these as static methods on TapToPayService, not only on the
         * companion instance.
         */
        @JvmStatic
        external fun b(koin: Koin): SdkConfig
        
        @JvmStatic
        external fun a(lazy: Lazy<*>): SdkConfig
        
        @JvmStatic
        external fun a(koin: Koin): CoroutineScope
        
        @JvmStatic
        external fun c(lazy: Lazy<*>): SdkConfig
        
        @JvmStatic
        external fun b(lazy: Lazy<*>): CoroutineScope
    }
}
