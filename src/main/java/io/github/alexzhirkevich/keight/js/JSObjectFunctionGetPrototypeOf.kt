/*
 * Returns the PROTO property of the first argument, looked up through the runtime, and raises a
 * TypeError from the script root when no argument is given.
 */
package io.github.alexzhirkevich.keight.js

import io.github.alexzhirkevich.keight.ScriptRuntime
import io.github.alexzhirkevich.keight.findJsRoot

internal class JSObjectFunctionGetPrototypeOf : suspend ScriptRuntime.(List<JsAny?>) -> JsAny? {

    override suspend fun invoke(runtime: ScriptRuntime, args: List<JsAny?>): JsAny? {
        val obj = args.getOrNull(0)

        // Both a missing argument and an explicit null land here, so the message reads "null is
        // not an object".
        if (obj == null){
            throw runtime.findJsRoot().TypeError.construct(listOf("$obj is not an object".js), runtime) as Throwable
        }

        // A null lookup becomes Undefined, so the caller gets a script value rather than a Kotlin
        // null.
        return obj.get(PROTO,runtime) ?: Undefined
    }
}
