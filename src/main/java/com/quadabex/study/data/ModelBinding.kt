/*
 * Immutable mapping from a capability string to a provider id and a model id.
 */
package com.quadabex.study.data

data class ModelBinding(
    val capability: String,
    val providerId: String,
    val modelId: String
)
