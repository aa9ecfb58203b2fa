package tv.vhx.api

/**
 * Reads the strings the code keeps encrypted. This build holds no way to read them, so it answers
 * null and nothing compares equal to a hidden value.
 */
object Obfuscator {

    fun strDecrypt(encrypted: String): String? = null
}
