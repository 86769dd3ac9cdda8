/*
 * Binds Brain.extractMemory as a one-argument function object. Its invoke casts the bound receiver
 * to Brain, passes the text on, and returns the resulting JSON or null.
 */
package com.quadabex.study.memory

import com.quadabex.study.ai.Brain
import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

internal class ExtractMemoryReference(receiver: Any?) :
    FunctionReferenceImpl(1, receiver, Brain::class.java, "extractMemory", "extractMemory(Ljava/lang/String;)Lorg/json/JSONObject;", 0),
    Function1<String, Any?> {
    override fun invoke(p0: String): JSONObject? = (receiver as Brain).extractMemory(p0)
}
