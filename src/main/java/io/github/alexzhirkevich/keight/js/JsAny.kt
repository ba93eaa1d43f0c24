/*
 * Defines the js value types. Every value answers get and keys, and the defaults give no keys and
 * Undefined for any property. JsObject finds own properties by the key's string form and then
 * walks its proto chain. JsString answers length, indexes and __proto__ itself and passes other
 * keys to the runtime's String.prototype.
 */
package io.github.alexzhirkevich.keight.js

import io.github.alexzhirkevich.keight.ScriptRuntime
import io.github.alexzhirkevich.keight.findJsRoot

interface JsAny {
    suspend fun keys(runtime: ScriptRuntime): List<String> = emptyList()

    suspend fun get(property: JsAny?, runtime: ScriptRuntime): JsAny? = Undefined
}

object Undefined : JsAny {
    override fun toString() = "undefined"
}

val PROTO = "__proto__".js

open class JsObject(private val proto: JsAny? = null) : JsAny {
    /**
     * Insertion-ordered, so {b: 1, a: 2} lists keys as b, a.
     */
    val properties = LinkedHashMap<String, JsAny?>()
    private var extensible = true

    fun preventExtensions() {
        extensible = false
    }

    fun isExtensible() = extensible

    /**
     * Keys are string forms, so o[1] and o['1'] hit the same entry; after preventExtensions
     * existing keys still change, while new keys are dropped silently.
     */
    fun set(property: JsAny?, value: JsAny?) {
        if (extensible || "$property" in properties) properties["$property"] = value
    }

    override suspend fun keys(runtime: ScriptRuntime) = properties.keys.toList()

    /**
     * __proto__ returns proto, possibly null; an own key wins even when its value is null.
     */
    override suspend fun get(property: JsAny?, runtime: ScriptRuntime): JsAny? = when {
        property == PROTO -> proto
        "$property" in properties -> properties["$property"]
        else -> proto?.get(property, runtime) ?: Undefined
    }

    override fun toString() = "[object Object]"
}

class JsArray(items: List<JsAny?>) : JsObject() {
    init {
        items.forEachIndexed { i, v -> properties["$i"] = v }
    }

    /**
     * length is the count of stored properties.
     */
    override suspend fun get(property: JsAny?, runtime: ScriptRuntime) =
        if ("$property" == "length") properties.size.js else super.get(property, runtime)

    override fun toString() = properties.values.joinToString(",")
}

class JsFunction(val body: suspend ScriptRuntime.(List<JsAny?>) -> JsAny?) : JsObject()

data class JsString(val value: String) : JsAny, CharSequence by value {
    override suspend fun get(property: JsAny?, runtime: ScriptRuntime): JsAny? {
        val proto = runtime.findJsRoot().String.prototype
        // Numeric keys read one character, so 'aB'[1] is B; an index out of range goes on to the
        // prototype.
        return if ("$property" == "length") length.js else if (property == PROTO) proto
        else "$property".toIntOrNull()?.let { getOrNull(it)?.toString()?.js } ?: proto.get(property, runtime)
    }

    override fun toString() = value
}

data class JsNumber(val value: Double) : JsAny {
    /**
     * Whole values print without a fraction, so 5.0 prints as 5; -0.5, NaN and Infinity keep their
     * Double form.
     */
    override fun toString() = if (value % 1 == 0.0) value.toLong().toString() else value.toString()
}

data class JsBoolean(val value: Boolean) : JsAny {
    override fun toString() = "$value"
}

/**
 * Both a Kotlin exception and a js value, so syntax and type errors reach callers as exceptions.
 */
class JsError(message: String) : Exception(message), JsAny

val CharSequence.js get() = JsString(toString())
val Number.js get() = JsNumber(toDouble())
val Boolean.js get() = JsBoolean(this)
val List<JsAny?>.js get() = JsArray(this)
