/*
 * Turns a script into a list of suspend closures and runs them against a ScriptRuntime. Parser
 * splits the source with TOKEN and descends from statement to expression (one level per OPERATORS
 * entry), then unary, postfix and primary. Each step returns an Expr closure rather than a value,
 * so the whole script is parsed before anything runs, and a syntax error leaves the runtime
 * untouched. At run time the closures use the runtime's get and set, and go through read, call and
 * operate for properties, calls and operators.
 */
package io.github.alexzhirkevich.keight

import io.github.alexzhirkevich.keight.js.JsAny
import io.github.alexzhirkevich.keight.js.JsError
import io.github.alexzhirkevich.keight.js.JsFunction
import io.github.alexzhirkevich.keight.js.JsObject
import io.github.alexzhirkevich.keight.js.JsString
import io.github.alexzhirkevich.keight.js.Undefined
import io.github.alexzhirkevich.keight.js.js

class JSEngine<R : ScriptRuntime>(val runtime: R) {
    /**
     * Statements run in source order, and the last one's value, converted with toKotlin, is the
     * result; an empty script yields Undefined.
     */
    suspend fun evaluate(script: String): Any? {
        var last: JsAny? = Undefined
        Parser(script).program().forEach { last = it(runtime) }
        return last.toKotlin()
    }

    fun reset() = runtime.reset()
}

private typealias Expr = suspend ScriptRuntime.() -> JsAny?

private val TOKEN = Regex("""\s*(\d+(\.\d+)?|'(\\.|[^\\'])*'|"(\\.|[^\\"])*"|[\w$]+|[=!]==|\S)""")
/**
 * Precedence from loosest to tightest; expression(level) handles one set per level.
 */
private val OPERATORS = listOf(setOf("===", "!=="), setOf("+", "-"), setOf("*", "/"))
private val NAME = Regex("""[A-Za-z_$][\w$]*""")
private val LITERALS = mapOf("true" to true.js, "false" to false.js, "null" to null)

private class Parser(source: String) {
    private val tokens = TOKEN.findAll(source).map { it.groupValues[1] }.toList()
    private var pos = 0

    private fun peek() = tokens.getOrNull(pos)

    private fun next() = tokens.getOrNull(pos++) ?: throw JsError("SyntaxError: Unexpected end of input")

    private fun eat(token: String) = (peek() == token).also { if (it) pos++ }

    private fun expect(token: String) = next().let { if (it != token) throw JsError("SyntaxError: Unexpected token '$it'") }

    // Parses comma-separated items up to end and consumes end; a trailing comma is accepted, so
    // [1,] gives one item, and [] gives none.
    private fun <T> items(end: String, item: () -> T) = buildList {
        while (!eat(end)) {
            add(item())
            if (!eat(",")) expect(end).also { return@buildList }
        }
    }

    // Strips the quotes and drops each backslash, keeping the character after it, so 'a\'b'
    // becomes a'b.
    private fun text(token: String) =
        if (token[0] == '\'' || token[0] == '"') token.substring(1, token.length - 1).replace(Regex("""\\(.)"""), "\$1") else token

    // Bare ; tokens are skipped, and statements need no separator because an expression stops at
    // the first token that cannot continue it.
    fun program() = buildList { while (peek() != null) if (!eat(";")) add(statement()) }

    private fun statement(): Expr {
        val kind = peek()
        if (kind != "var" && kind != "let" && kind != "const") return expression()
        // var, let and const map to Var, Let and Const; the declaration itself evaluates to
        // Undefined.
        val type = VariableType.valueOf(next().replaceFirstChar { it.uppercase() })
        val name = next().js
        val init = if (eat("=")) expression() else null
        return { set(name, if (init == null) Undefined else init(), type); Undefined }
    }

    private fun expression(level: Int = 0): Expr {
        if (level == OPERATORS.size) return unary()
        // Left-associative: for a * 3 - 1, level 1 first gets a * 3 from level 2, then folds - 1
        // onto it.
        var left = expression(level + 1)
        while (peek() in OPERATORS[level]) {
            val op = next()
            // Copies left before it is reassigned; a closure that captured left itself would call
            // its own new value and never end.
            val l = left
            val r = expression(level + 1)
            left = { operate(op, l(), r()) }
        }
        return left
    }

    // Minus binds tighter than every operator, so -a / 4 with a = 2 is (-2) / 4 = -0.5.
    private fun unary(): Expr = if (eat("-")) unary().let { e -> { (-toNumber(e())).js } } else postfix()

    private fun postfix(): Expr {
        // Kept only when the chain starts with an identifier token, which makes a bare name
        // assignable.
        var name = peek()?.takeIf { NAME.matches(it) }
        var e = primary()
        // Object and key of the last .x or [x] step, so a following call can reuse them as the
        // receiver without evaluating the object twice.
        var member: Pair<Expr, Expr>? = null
        while (true) {
            val o = e
            val k: Expr = when {
                eat(".") -> next().js.let { { it } }
                eat("[") -> expression().also { expect("]") }
                eat("(") -> {
                    val args = items(")") { expression() }
                    val m = member
                    // The receiver is evaluated first, then the function is read from it, then
                    // arguments run left to right; without a member step the receiver is
                    // Undefined.
                    e = {
                        val r = m?.first?.invoke(this) ?: Undefined
                        call(if (m == null) o() else read(r, m.second(this)), r, args.map { it() })
                    }
                    // A call result is not assignable, so f() = 1 reaches the invalid left-hand
                    // side error.
                    member = null
                    name = null
                    continue
                }
                else -> break
            }
            e = { read(o(), k()) }
            member = o to k
            name = null
        }
        // The right side is a full expression, so a = b = 1 nests to the right.
        if (!eat("=")) return e
        val value = expression()
        val m = member
        val variable = name?.js
        return when {
            // The value is evaluated before the target object and key; a target that is not a
            // JsObject gets no write, but the value is still returned.
            m != null -> { { value().also { (m.first(this) as? JsObject)?.set(m.second(this), it) } } }
            variable != null -> { { value().also { set(variable, it, null) } } }
            else -> throw JsError("SyntaxError: Invalid left-hand side in assignment")
        }
    }

    private fun primary(): Expr {
        val t = next()
        return when {
            t == "(" -> expression().also { expect(")") }
            t == "[" -> items("]") { expression() }.let { items -> { items.map { it() }.js } }
            // Each key token has its quotes stripped; values are evaluated on every run into a new
            // object whose prototype is Object.prototype.
            t == "{" -> items("}") { text(next()).js.also { expect(":") } to expression() }.let { props ->
                { JsObject(findJsRoot().Object.prototype).apply { props.forEach { (k, v) -> set(k, v()) } } }
            }
            t in LITERALS -> LITERALS[t].let { { it } }
            t[0].isDigit() -> t.toDouble().js.let { { it } }
            t[0] == '\'' || t[0] == '"' -> text(t).js.let { { it } }
            // The name is resolved when the closure runs, not when it is parsed.
            NAME.matches(t) -> { { get(t.js) } }
            else -> throw JsError("SyntaxError: Unexpected token '$t'")
        }
    }
}

/**
 * Raises TypeError for null or undefined objects, e.g. null.x; every other value answers through
 * its own get.
 */
private suspend fun ScriptRuntime.read(obj: JsAny?, key: JsAny?) =
    (obj?.takeIf { it != Undefined } ?: typeError("Cannot read properties of $obj (reading '$key')".js)).get(key, this)

/**
 * thisRef is swapped for the call and restored in finally, so nested calls and thrown errors leave
 * the caller's receiver in place.
 */
private suspend fun ScriptRuntime.call(f: JsAny?, receiver: JsAny?, args: List<JsAny?>): JsAny? {
    if (f !is JsFunction) typeError("$f is not a function".js)
    val old = thisRef
    thisRef = receiver
    try {
        return f.body(this, args)
    } finally {
        thisRef = old
    }
}

/**
 * === uses Kotlin equality: JsString, JsNumber and JsBoolean compare by value, objects by
 * identity. + joins string forms when either side is a JsString ('p' + 5 gives p5) and otherwise
 * adds numbers; the last branch handles /.
 */
private fun ScriptRuntime.operate(op: String, a: JsAny?, b: JsAny?): JsAny? = when (op) {
    "===" -> (a == b).js
    "!==" -> (a != b).js
    "+" -> if (a is JsString || b is JsString) "$a$b".js else (toNumber(a) + toNumber(b)).js
    "-" -> (toNumber(a) - toNumber(b)).js
    "*" -> (toNumber(a) * toNumber(b)).js
    else -> (toNumber(a) / toNumber(b)).js
}
