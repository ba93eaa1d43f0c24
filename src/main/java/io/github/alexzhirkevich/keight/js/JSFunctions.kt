package io.github.alexzhirkevich.keight.js

class JSObjectFunction : JsObject() {
    val prototype = JsObject().apply { set("toString".js, JsFunction(JSObjectFunctionClosure2())) }

    init {
        set("prototype".js, prototype)
        listOf(
            "keys" to JSObjectFunctionClosure19(), "getPrototypeOf" to JSObjectFunctionClosure20(),
            "preventExtensions" to JSObjectFunctionClosure21(), "isExtensible" to JSObjectFunctionClosure22(),
            "freeze" to JSObjectFunctionClosure23(), "isFrozen" to JSObjectFunctionClosure24(),
            "seal" to JSObjectFunctionClosure25(), "isSealed" to JSObjectFunctionClosure26(),
        ).forEach { (name, f) -> set(name.js, JsFunction(f)) }
    }
}

class JSStringFunction(objectPrototype: JsObject) : JsObject() {
    val prototype = JsObject(objectPrototype)

    init {
        set("prototype".js, prototype)
        listOf(
            "at" to JSStringFunctionClosure1x2(), "trim" to JSStringFunctionClosure1x18(),
            "trimStart" to JSStringFunctionClosure1x19(), "trimEnd" to JSStringFunctionClosure1x20(),
            "toUpperCase" to JSStringFunctionClosure1x21(), "toLocaleUpperCase" to JSStringFunctionClosure1x22(),
            "toLowerCase" to JSStringFunctionClosure1x23(), "toLocaleLowerCase" to JSStringFunctionClosure1x24(),
        ).forEach { (name, f) -> prototype.set(name.js, JsFunction { f(this, it as List<JsAny>) }) }
    }
}
