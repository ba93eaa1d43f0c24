import javax.script.*
var engine = new ScriptEngineManager().getEngineByName("keight")
engine.put("name", "  keight ")
System.out.println(engine.eval("const o = {a: 1, b: 'two'}; Object.keys(o)"))
System.out.println(engine.eval("name.trim().toUpperCase() + ' ' + (o.a + 2) * 3"))
var out = new java.io.StringWriter()
engine.getContext().setWriter(out)
engine.eval("console.log('hello from', name.trim(), 'abc'.at(-1))")
System.out.print("captured: " + out)
/exit
