/*
 * Constants sizing AES-256 keys and GCM nonces and tags.
 */
package ai.grazie.code.agents.local.memory.storage

const val KEY_SIZE = 256
const val KEY_LENGTH_BYTES = KEY_SIZE / 8
const val GCM_NONCE_LENGTH = 12
/**
 * Tag length is in bits, while the nonce length is in bytes.
 */
const val GCM_TAG_LENGTH = 128
