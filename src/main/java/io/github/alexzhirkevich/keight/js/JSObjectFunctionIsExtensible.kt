/*
 * Reports whether the first argument still accepts new properties, answering false for any value
 * that is not a JsObject, including a missing argument.
 */
package io.github.alexzhirkevich.keight.js

import io.github.alexzhirkevich.keight.ScriptRuntime

internal class JSObjectFunctionIsExtensible : suspend ScriptRuntime.(List<JsAny?>) -> JsAny? {

    override suspend fun invoke(runtime: ScriptRuntime, args: List<JsAny?>): JsAny? {
        val t = args.getOrNull(0)

        if (t !is JsObject){
            return false.js
        }

        return t.isExtensible().js
    }
}
