/*
 * Plugs the engine into javax.script. The factory owns one global JSRuntime and gives each new
 * engine its own JSRuntime with that global runtime as parent, so names an engine does not define
 * are looked up there. KeightScriptContext exposes the two runtimes' variable maps as engine and
 * global scope and routes its writers to the engine runtime's console.
 */
package io.github.alexzhirkevich.keight

import java.io.Writer
import javax.script.ScriptEngine
import javax.script.ScriptEngineFactory
import javax.script.SimpleBindings
import javax.script.SimpleScriptContext
import kotlinx.coroutines.Job

class KeightScriptEngineFactory : ScriptEngineFactory {
    private val globalRuntime = JSRuntime(Job())

    fun getGlobalRuntime() = globalRuntime

    override fun getEngineName() = "keight"

    override fun getEngineVersion() = "1.0"

    override fun getExtensions() = listOf("js")

    override fun getMimeTypes() = listOf("application/javascript", "text/javascript")

    override fun getNames() = listOf("keight", "js", "javascript")

    override fun getLanguageName() = "JavaScript"

    override fun getLanguageVersion() = "ES5"

    /**
     * NAME and ENGINE both give the engine name; unknown keys give null.
     */
    override fun getParameter(key: String): Any? = when (key) {
        ScriptEngine.NAME -> engineName
        ScriptEngine.ENGINE -> engineName
        ScriptEngine.ENGINE_VERSION -> engineVersion
        ScriptEngine.LANGUAGE -> languageName
        ScriptEngine.LANGUAGE_VERSION -> languageVersion
        else -> null
    }

    override fun getMethodCallSyntax(obj: String, m: String, vararg args: String) = "$obj.$m(${args.joinToString()})"

    override fun getOutputStatement(toDisplay: String) = "console.log('$toDisplay')"

    override fun getProgram(vararg statements: String) = statements.joinToString(";\n")

    /**
     * Engines get separate variables but share globalRuntime as the lookup fallback.
     */
    override fun getScriptEngine(): ScriptEngine = KeightScriptEngine(this, JSEngine(JSRuntime(Job(), globalRuntime)))
}

/**
 * Backed by the runtime's own variables map, so scripts see writes at once; put converts with
 * fromKotlin, e.g. 4 becomes a JsNumber.
 */
class KeightBindings(runtime: ScriptRuntime) : SimpleBindings(runtime.variables) {
    override fun put(key: String, value: Any?) = super.put(key, value.fromKotlin())
}

class KeightScriptContext(factory: KeightScriptEngineFactory, val runtime: JSRuntime) : SimpleScriptContext() {
    init {
        engineScope = KeightBindings(runtime)
        globalScope = KeightBindings(factory.getGlobalRuntime())
    }

    override fun getWriter() = runtime.console.out()

    override fun getErrorWriter() = runtime.console.err()

    override fun setWriter(writer: Writer) {
        // Keeps the current error writer supplier; console.log reads console at call time, so
        // later logging goes to writer.
        runtime.console = ScriptIO({ writer }, runtime.console.err)
    }

    override fun setErrorWriter(writer: Writer) {
        runtime.console = ScriptIO(runtime.console.out, { writer })
    }
}
