package com.jalrafen.messenger.crypto

/** An authenticated cipher that a data message names by its wire id. */
interface CipherSuite {
    val id: Byte
    val name: String
    val keyLength: Int
    val nonceLength: Int

    fun encrypt(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, ad: ByteArray): ByteArray
    fun decrypt(key: ByteArray, nonce: ByteArray, ciphertext: ByteArray, ad: ByteArray): ByteArray
}

/** Every suite a session may select. */
private val SUITES: List<CipherSuite> = listOf(TwofishCbcHmac256)

fun cipherById(id: Byte): CipherSuite =
    SUITES.firstOrNull { it.id == id }
        ?: throw SecurityException("unknown cipher id 0x${"%02x".format(id)}")

/**
 * Picks the suite and derives its key and nonce from the message key alone, so sender and
 * receiver of the same message key select the same.
 */
fun selectCipher(messageKey: ByteArray): RotationResult {
    val pick = Hkdf.derive(messageKey, ByteArray(0), "call-i:cipher:select:v1", 1)[0].toInt() and 0xff
    val suite = SUITES[pick % SUITES.size]
    return RotationResult(
        suite = suite,
        cipherKey = Hkdf.derive(messageKey, ByteArray(0), "call-i:cipher:key:v1", suite.keyLength),
        nonce = Hkdf.derive(messageKey, ByteArray(0), "call-i:cipher:nonce:v1", suite.nonceLength),
    )
}
