package com.quadabex.study.ai

/** 存储 provider key 时用的别名前缀。 */
const val KEY_ALIAS_PREFIX = "provider_key_"
