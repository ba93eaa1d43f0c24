/*
 * Drives the engine through javax.script after finding it by name, extension or MIME type. The
 * tests cover evaluation results and error kinds, put and get, and engine versus global scope.
 * They also cover writer redirection through script contexts and the Object and String built-ins.
 * Results pass through toKotlin, so numbers are compared as Double.
 */
package io.github.alexzhirkevich.keight

import java.io.StringReader
import java.io.StringWriter
import javax.script.ScriptContext.ENGINE_SCOPE
import javax.script.ScriptContext.GLOBAL_SCOPE
import javax.script.ScriptEngineManager
import javax.script.SimpleBindings
import javax.script.SimpleScriptContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class KeightScriptEngineTest {
    private val engine = ScriptEngineManager().getEngineByName("keight")

    /**
     * Only the text before the first colon, the error name, is compared.
     */
    private fun fails(script: String, error: String) =
        assertEquals(error, assertFailsWith<Exception> { engine.eval(script) }.message!!.substringBefore(':'))

    /**
     * Fresh writers keep this context's output apart from the engine's default context.
     */
    private fun context(name: String, value: Any) = SimpleScriptContext().apply {
        writer = StringWriter()
        errorWriter = StringWriter()
        setAttribute(name, value, ENGINE_SCOPE)
    }

    @Test
    fun lookup() {
        assertEquals("keight", ScriptEngineManager().getEngineByExtension("js").factory.engineName)
        assertEquals("keight", ScriptEngineManager().getEngineByMimeType("text/javascript").factory.names[0])
    }

    @Test
    fun evaluate() {
        // a = 2, b = 2 * 3 - 1 = 5, o.x = 'p' + 5 = p5, -a / 4 = -0.5; let and const are separated
        // only by a newline.
        val script = "var a = 2; let b = a * 3 - 1\n const o = {x: 'p', 'y': [1]}; o.x = o.x + b; [o.x, o['y'][0], -a / 4, a === 2, a !== 2, null]"
        assertEquals(listOf("p5", 1.0, -0.5, true, false, null), engine.eval(StringReader(script)))
        // Calling a number fails in call and reading from null fails in read; the unclosed paren
        // and the dangling + both run past the end of input.
        fails("var f = 1; f()", "TypeError")
        fails("null.x", "TypeError")
        fails("(1 + 2", "SyntaxError")
        fails("1 +", "SyntaxError")
    }

    @Test
    fun putAndGet() {
        engine.put("n", 4)
        // n = 4 is stored as a number, so the result is 'x' + 8 = x8.
        engine.eval("var s = 'x' + n * 2")
        assertEquals("x8", engine.get("s").toString())
    }

    @Test
    fun bindings() {
        engine.getBindings(ENGINE_SCOPE)["e"] = 1
        engine.getBindings(GLOBAL_SCOPE)["g"] = 2
        // e is set in engine scope and g in global scope, and both resolve: 1 + 2 = 3.0.
        assertEquals(3.0, engine.eval("e + g"))
        engine.setBindings(engine.createBindings().apply { put("z", 5) }, ENGINE_SCOPE)
        // Replacing the engine scope drops e, so it reads as undefined, while z is visible.
        assertEquals(listOf(5.0, true), engine.eval("[z, e === undefined]"))
    }

    @Test
    fun context() {
        val out = StringWriter()
        engine.context.writer = out
        engine.eval("console.log('a', 1)")
        val context = context("v", "b")
        engine.context = context
        engine.eval("console.log(v); console.error(v + 2)")
        // Output logged before the context switch stays in out; afterwards log and error go to the
        // new context's writers, and 'b' + 2 concatenates to b2.
        assertEquals(listOf("a 1\n", "b\n", "b2\n"), listOf(out, context.writer, context.errorWriter).map { "$it" })
    }

    @Test
    fun evalWithBindingsAndContext() {
        engine.put("x", 1)
        assertEquals(3.0, engine.eval("x + 1", SimpleBindings().apply { put("x", 2) }))
        val context = context("x", 5)
        engine.eval("console.log(x)", context)
        // Bindings and a context passed to eval apply to that call only, and the engine still sees
        // x = 1 afterwards.
        assertEquals(listOf("5\n", 1.0), listOf("${context.writer}", engine.eval("x")))
    }

    @Test
    fun objectBuiltIns() {
        val script = "const o = {b: 1, a: 2}; Object.preventExtensions(o); o.c = 3; [Object.keys(o), " +
            "Object.getPrototypeOf(o) === Object.prototype, Object.isExtensible(o), Object.isExtensible({}), o.toString()]"
        // c is dropped after preventExtensions, so the keys stay b, a in insertion order; toString
        // comes from Object.prototype.
        assertEquals(listOf(listOf("b", "a"), true, false, true, "[object Object]"), engine.eval(script))
        fails("Object.keys(null)", "TypeError")
    }

    @Test
    fun stringMethods() {
        val script = "const s = ' aB '; [s.trim(), s.trimStart(), s.trimEnd(), s.toUpperCase(), s.toLocaleUpperCase(), s.toLowerCase(), " +
            "s.toLocaleLowerCase(), s.at(1), s.at(-2), s.at(9) === undefined, Object.getPrototypeOf(s) === String.prototype, s[2]]"
        // ' aB ' has length 4: at(1) is a, at(-2) reads index 2 (B), at(9) is past the end, and
        // s[2] is also B.
        assertEquals(listOf("aB", "aB ", " aB", " AB ", " AB ", " ab ", " ab ", "a", "B", true, true, "B"), engine.eval(script))
        // A method read off its string and called bare gets an undefined receiver, which is
        // expected to raise TypeError.
        fails("const t = 'x'.trim; t()", "TypeError")
    }
}
