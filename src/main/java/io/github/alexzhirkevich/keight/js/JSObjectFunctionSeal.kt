/*
 * Callable with a ScriptRuntime receiver that takes the script's argument list and yields a
 * nullable JsAny.
 */
package io.github.alexzhirkevich.keight.js

import io.github.alexzhirkevich.keight.ScriptRuntime

internal class JSObjectFunctionSeal : suspend ScriptRuntime.(List<JsAny?>) -> JsAny? {

    override suspend fun invoke(runtime: ScriptRuntime, args: List<JsAny?>): JsAny? {
        throw NotImplementedError()
    }
}
