package com.fiskmods.heroes;

import javax.script.ScriptEngine;

import jdk.nashorn.api.scripting.NashornScriptEngineFactory;

/** A class of Fisk's package built against Java 8's Nashorn; prints each argument evaluated as JavaScript. */
public class Eval {

    public static void main(String[] args) throws Exception {
        ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
        for (String arg : args) System.out.println(engine.eval(arg));
    }
}
