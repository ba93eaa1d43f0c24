/*
 * Holds script state and the built-in globals. ScriptRuntime keeps variables in a string-keyed
 * map, plus the current this value. JSRuntime adds the console, the TypeError constructor and the
 * Object and String objects. It resolves names through its own variables, then its globals, then a
 * parent runtime. The top-level helpers convert between Kotlin and js values and read characters
 * of the current receiver.
 */
package io.github.alexzhirkevich.keight

import io.github.alexzhirkevich.keight.js.JSObjectFunction
import io.github.alexzhirkevich.keight.js.JSStringFunction
import io.github.alexzhirkevich.keight.js.JsAny
import io.github.alexzhirkevich.keight.js.JsArray
import io.github.alexzhirkevich.keight.js.JsBoolean
import io.github.alexzhirkevich.keight.js.JsError
import io.github.alexzhirkevich.keight.js.JsFunction
import io.github.alexzhirkevich.keight.js.JsNumber
import io.github.alexzhirkevich.keight.js.JsObject
import io.github.alexzhirkevich.keight.js.JsString
import io.github.alexzhirkevich.keight.js.Undefined
import io.github.alexzhirkevich.keight.js.js
import java.io.Writer
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

enum class VariableType { Global, Var, Let, Const }

abstract class ScriptRuntime {
    val variables: MutableMap<String, Any?> = LinkedHashMap()
    var thisRef: JsAny? = Undefined

    suspend fun set(name: JsAny?, value: JsAny?, type: VariableType?) {
        variables["$name"] = value
    }

    open operator fun get(name: JsAny?): JsAny? = variables["$name"] as JsAny?

    fun toNumber(value: JsAny?): Double = when (value) {
        // null counts as 0 and true as 1; strings are trimmed, blank gives 0 and unparsable gives
        // NaN, so ' 12 ' is 12.0 and '1a' is NaN; Undefined and objects give NaN.
        null -> 0.0
        is JsNumber -> value.value
        is JsBoolean -> if (value.value) 1.0 else 0.0
        is JsString -> value.value.trim().let { if (it.isEmpty()) 0.0 else it.toDoubleOrNull() ?: Double.NaN }
        else -> Double.NaN
    }

    /**
     * Throws the error built by the TypeError constructor, e.g. TypeError: null is not a function;
     * requires this to be a JSRuntime.
     */
    fun typeError(message: JsAny?): Nothing = throw findJsRoot().TypeError.construct(listOf(message), this) as Throwable

    fun reset() = variables.clear()
}

class ScriptIO(val out: () -> Writer, val err: () -> Writer)

class JsErrorConstructor(private val name: String) {
    /**
     * With no args the message ends in null.
     */
    fun construct(args: List<JsAny?>, runtime: ScriptRuntime): JsAny = JsError("$name: ${args.firstOrNull()}")
}

class JSRuntime(
    override val coroutineContext: CoroutineContext,
    private val parent: ScriptRuntime? = null,
) : ScriptRuntime(), CoroutineScope {
    var console = ScriptIO({ System.out.writer() }, { System.err.writer() })
    val TypeError = JsErrorConstructor("TypeError")
    val Object = JSObjectFunction()
    val String = JSStringFunction(Object.prototype)
    private val globals = mapOf(
        "Object" to Object,
        "String" to String,
        "console" to JsObject().apply {
            set("log".js, JsFunction { console.out().print(it) })
            set("error".js, JsFunction { console.err().print(it) })
        },
    )

    /**
     * A key in variables wins even when its value is null; only a missing key falls through to
     * globals, then parent, then Undefined.
     */
    override fun get(name: JsAny?) =
        if ("$name" in variables) super.get(name) else globals["$name"] ?: parent?.get(name) ?: Undefined

    /**
     * Joins arguments with spaces, ends the line and flushes the writer; returns Undefined as the
     * script-visible result.
     */
    private fun Writer.print(args: List<JsAny?>) = Undefined.also {
        write(args.joinToString(" ") + "\n")
        flush()
    }
}

/**
 * The as cast throws ClassCastException for any other ScriptRuntime subclass.
 */
fun ScriptRuntime.findJsRoot() = this as JSRuntime

fun ScriptRuntime.valueAtIndexOrUnit(index: Int): JsAny {
    val s = thisRef.toString()
    // Negative indexes count from the end: for ' aB ' (length 4), index -2 reads position 2, B; an
    // index out of range gives Undefined.
    return s.getOrNull(if (index < 0) s.length + index else index)?.let { "$it".js } ?: Undefined
}

/**
 * Lists convert element by element; any type not listed falls back to its string form.
 */
fun Any?.fromKotlin(): JsAny? = when (this) {
    null, is JsAny -> this as JsAny?
    is CharSequence -> js
    is Number -> js
    is Boolean -> js
    is List<*> -> JsArray(map { it.fromKotlin() })
    else -> toString().js
}

/**
 * Numbers always come back as Double, and arrays become lists in index order; objects, Undefined
 * and null come back as they are.
 */
fun JsAny?.toKotlin(): Any? = when (this) {
    is JsString -> value
    is JsNumber -> value
    is JsBoolean -> value
    is JsArray -> properties.values.map { it.toKotlin() }
    else -> this
}
