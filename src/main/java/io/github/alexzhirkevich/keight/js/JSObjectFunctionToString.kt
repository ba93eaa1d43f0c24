/*
 * Ignores its arguments, converts the runtime's current this reference to text with Kotlin
 * toString, and wraps the result as a script value.
 */
package io.github.alexzhirkevich.keight.js

import io.github.alexzhirkevich.keight.ScriptRuntime

internal class JSObjectFunctionToString : suspend ScriptRuntime.(List<JsAny?>) -> JsAny? {

    override suspend fun invoke(runtime: ScriptRuntime, args: List<JsAny?>): JsAny? {
        return runtime.thisRef.toString().js
    }
}
