/*
 * Builds the Object and String objects that JSRuntime exposes as globals. Each stores its
 * prototype under prototype. Object's functions sit on the constructor itself, while String's
 * methods sit on a prototype that inherits from Object's, so string values reach both.
 */
package io.github.alexzhirkevich.keight.js

class JSObjectFunction : JsObject() {
    val prototype = JsObject().apply { set("toString".js, JsFunction(JSObjectFunctionToString())) }

    init {
        set("prototype".js, prototype)
        // Each entry becomes a JsFunction whose body is the entry itself.
        listOf(
            "keys" to JSObjectFunctionKeys(), "getPrototypeOf" to JSObjectFunctionGetPrototypeOf(),
            "preventExtensions" to JSObjectFunctionPreventExtensions(), "isExtensible" to JSObjectFunctionIsExtensible(),
            "freeze" to JSObjectFunctionFreeze(), "isFrozen" to JSObjectFunctionIsFrozen(),
            "seal" to JSObjectFunctionSeal(), "isSealed" to JSObjectFunctionIsSealed(),
        ).forEach { (name, f) -> set(name.js, JsFunction(f)) }
    }
}

class JSStringFunction(objectPrototype: JsObject) : JsObject() {
    val prototype = JsObject(objectPrototype)

    init {
        set("prototype".js, prototype)
        // Each method is wrapped to run with the calling runtime, whose thisRef holds the
        // receiver, and the argument list.
        listOf(
            "at" to JSStringFunctionAt(), "trim" to JSStringFunctionTrim(),
            "trimStart" to JSStringFunctionTrimStart(), "trimEnd" to JSStringFunctionTrimEnd(),
            "toUpperCase" to JSStringFunctionToUpperCase(), "toLocaleUpperCase" to JSStringFunctionToLocaleUpperCase(),
            "toLowerCase" to JSStringFunctionToLowerCase(), "toLocaleLowerCase" to JSStringFunctionToLocaleLowerCase(),
        ).forEach { (name, f) -> prototype.set(name.js, JsFunction { f(this, it as List<JsAny>) }) }
    }
}
