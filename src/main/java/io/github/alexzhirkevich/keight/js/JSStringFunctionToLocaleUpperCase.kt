/*
 * Uppercases the receiver string for a toLocaleUpperCase call and returns the result as a JS
 * value. Any locale argument passed in is never read.
 */
package io.github.alexzhirkevich.keight.js

import io.github.alexzhirkevich.keight.ScriptRuntime
import java.util.Locale

internal class JSStringFunctionToLocaleUpperCase : suspend ScriptRuntime.(List<JsAny>) -> JsAny {
    override suspend fun invoke(runtime: ScriptRuntime, args: List<JsAny>): JsAny {
        // The receiver must be a string; anything else raises a TypeError
        val sequence = try {
            runtime.thisRef as CharSequence
        } catch (e: ClassCastException) {
            runtime.typeError("Cannot convert ${runtime.thisRef} to ${CharSequence::class}".js)
        }
        // Locale.ROOT keeps the output the same on every host, for example "straße" becomes
        // "STRASSE" whatever the default locale is.
        return sequence
            .toString().uppercase(Locale.ROOT).js
    }
}
