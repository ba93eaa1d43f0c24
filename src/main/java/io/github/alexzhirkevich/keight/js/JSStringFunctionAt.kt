/*
 * Implements a string at method: the first argument is converted to a number, cut to an Int and
 * looked up with valueAtIndexOrUnit.
 */
package io.github.alexzhirkevich.keight.js

import io.github.alexzhirkevich.keight.ScriptRuntime
import io.github.alexzhirkevich.keight.valueAtIndexOrUnit

internal class JSStringFunctionAt : suspend ScriptRuntime.(List<JsAny>) -> JsAny {
    override suspend fun invoke(runtime: ScriptRuntime, args: List<JsAny>): JsAny {
        return runtime.valueAtIndexOrUnit(runtime.toNumber(args[0]).toInt())
    }
}
