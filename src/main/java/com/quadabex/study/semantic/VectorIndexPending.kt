/*
 * Exception with a fixed message, signalling that the encrypted vector index is still
 * synchronizing.
 */
package com.quadabex.study.semantic

class VectorIndexPending : Exception("Encrypted vector index is still synchronizing")
