package com.quadabex.study

/** 全局取应用单例。 */
val app: QuadabexApp get() = QuadabexApp.instance
