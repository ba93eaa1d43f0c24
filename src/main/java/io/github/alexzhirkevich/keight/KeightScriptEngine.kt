/*
 * Adapts a JSEngine to the javax.script ScriptEngine interface. Plain-string evaluation runs
 * engine.evaluate inside runBlocking, and the Reader, Bindings and context overloads read text or
 * install bindings before delegating to it. Bindings and put store values in the runtime as Global
 * variables after fromKotlin conversion. GLOBAL_SCOPE maps to the factory's global runtime and any
 * other scope maps to this engine's runtime.
 */
package io.github.alexzhirkevich.keight

import io.github.alexzhirkevich.keight.js.js
import java.io.Reader
import javax.script.Bindings
import javax.script.ScriptContext
import javax.script.ScriptEngine
import javax.script.ScriptEngineFactory
import kotlin.io.readText
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

class KeightScriptEngine internal constructor(
    private val factory: KeightScriptEngineFactory,
    var engine: JSEngine<*>,
) : ScriptEngine {
    override fun eval(script: String?, context: ScriptContext?): Any? {
        // Evaluates on the engine returned by factory.scriptEngine, after setContext resets it and
        // copies in the context's engine-scope bindings.
        return factory.scriptEngine.apply { setContext(context) }.eval(script)
    }

    override fun eval(reader: Reader?, context: ScriptContext?): Any? {
        return eval(reader!!.readText(), context)
    }

    override fun eval(script: String): Any? = runBlocking { engine.evaluate(script) }

    override fun eval(reader: Reader): Any? = eval(reader.readText())

    override fun eval(script: String?, bindings: Bindings?): Any? {
        // getContext builds a new context each call, so the bindings are attached to that fresh
        // context and applied through the context overload.
        return eval(script, context.apply { setBindings(bindings, ScriptContext.ENGINE_SCOPE) })
    }

    override fun eval(reader: Reader, bindings: Bindings): Any? = eval(reader.readText(), bindings)

    override fun put(name: String?, value: Any?): Unit = runBlocking {
        engine.runtime.set(name?.js, value.fromKotlin(), VariableType.Global)
    }

    override fun get(name: String?): Any? = runBlocking {
        engine.runtime[name?.js]
    }

    override fun getBindings(scope: Int): Bindings {
        // Any scope value other than GLOBAL_SCOPE, not only ENGINE_SCOPE, selects this engine's
        // runtime.
        val r = if (scope == ScriptContext.GLOBAL_SCOPE) factory.getGlobalRuntime() else engine.runtime
        return KeightBindings(r)
    }

    /**
     * The target runtime is reset before copying, so variables set earlier in that scope do not
     * survive.
     */
    override fun setBindings(bindings: Bindings, scope: Int): Unit = runBlocking {
        if (scope == ScriptContext.GLOBAL_SCOPE) {
            factory.getGlobalRuntime().reset()
            bindings.forEach {
                factory.getGlobalRuntime().set(it.key.js, it.value.fromKotlin(), VariableType.Global)
            }
        } else {
            engine.reset()
            bindings.forEach {
                engine.runtime.set(it.key.js, it.value.fromKotlin(), VariableType.Global)
            }
        }
    }

    override fun createBindings(): Bindings {
        // The new bindings use their own JSRuntime and Job, so entries put there stay outside this
        // engine until passed back in.
        return KeightBindings(JSRuntime(Job()))
    }

    override fun getContext(): ScriptContext {
        return KeightScriptContext(factory, engine.runtime.findJsRoot())
    }

    override fun setContext(context: ScriptContext) {
        engine.reset()

        // A KeightScriptContext shares its runtime's console. Any other context is wrapped in
        // lambdas that read its writers when they are called.
        engine.runtime.findJsRoot().console = if (context is KeightScriptContext)
            context.runtime.console
        else ScriptIO(
            { context.writer },
            { context.errorWriter }
        )

        runBlocking {
            context.getBindings(ScriptContext.ENGINE_SCOPE).forEach {
                engine.runtime.set(it.key.js, it.value.fromKotlin(), VariableType.Global)
            }
        }
    }

    override fun getFactory(): ScriptEngineFactory {
        return factory
    }
}
