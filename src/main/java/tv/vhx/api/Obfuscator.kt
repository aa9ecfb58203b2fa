package tv.vhx.api

import android.util.Base64
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * Decrypts the strings the code keeps encrypted (AES, Base64) with the build's key
 * (R.string.obfuscator_key); a build without the key decrypts nothing.
 */
object Obfuscator {

    fun strDecrypt(encrypted: String): String? {
        val key = VHXApplication.getString(R.string.obfuscator_key).toByteArray().takeIf { it.size == 16 } ?: return null
        return try {
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES")) }
            String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)))
        } catch (e: GeneralSecurityException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
