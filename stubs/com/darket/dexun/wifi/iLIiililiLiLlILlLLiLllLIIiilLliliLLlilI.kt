// Stand-in for the hidden-string helper: it decodes nothing.
package com.darket.dexun.wifi

object iLIiililiLiLlILlLLiLllLIIiilLliliLLlilI {
    fun LiliIlLLLllLlLliILILLLiLLIiiIiLliIIL(data: ByteArray, key: ByteArray) = String(data)
}
