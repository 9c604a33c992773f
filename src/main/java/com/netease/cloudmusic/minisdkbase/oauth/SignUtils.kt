/*
 * Signs request parameters with RSA over SHA-256. sign turns the map into a canonical string,
 * dropping any sign entry and joining the remaining key=value pairs sorted by key with &. It then
 * signs that string using the Base64 PKCS8 private key from OAuthConst and returns Base64 text.
 * Exceptions are caught and logged, and the caller gets an empty string instead.
 */
package com.netease.cloudmusic.minisdkbase.oauth

import android.util.Base64
import android.util.Log
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec

/**
 * 签名工具类
 */
object SignUtils {
    private const val TAG = "SignUtils"

    /**
     * 构造PKCS8格式的私钥
     *
     * @param algorithm 密钥算法，默认为"RSA"
     * @param key       采用PKCS8编码的密钥字符串
     * @return PKCS8格式的私钥，参数为空时返回null
     * @throws NoSuchAlgorithmException  不支持algorithm指定的算法时抛出
     * @throws InvalidKeySpecException   当密钥字符串不合法的时候抛出
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    private fun getPrivateKeyFromPKCS8(algorithm: String? = "RSA", key: String?): PrivateKey? {
        // A blank algorithm or key yields null here instead of an exception.
        if (algorithm.isNullOrBlank() || key.isNullOrBlank()) {
            return null
        }
        val keyFactory = KeyFactory.getInstance(algorithm)
        return keyFactory.generatePrivate(
            PKCS8EncodedKeySpec(Base64.decode(key, Base64.DEFAULT))
        )
    }

    /**
     * 按照请求参数名称的字典顺序排序构建待签名的字符串
     */
    private fun getSignCheckContent(oriParams: MutableMap<String, String>?): String? {
        if (oriParams.isNullOrEmpty()) {
            return null
        }
        // Mutates the caller's map in place, so the sign entry is gone afterwards.
        oriParams.remove("sign")
        val sb = StringBuffer()
        // Natural String order is case-sensitive, e.g. {b=2, a=1, sign=x} becomes a=1&b=2.
        val keys: MutableList<String> = oriParams.keys.toMutableList().apply { this.sort() }
        val len = keys.size
        for (i in 0 until len) {
            val key = keys[i]
            sb.append(
                (if (i == 0) "" else "&") + key + "=" + oriParams[key]
            )
        }
        return sb.toString()
    }

    /**
     * RSA256 生成签名
     *
     * @param content    待签名的内容字符串，按UTF-8编码
     * @param privateKey 采用PKCS8编码的RSA签名私钥base64密钥字符串
     * @return 签名后的字符串，失败时返回null
     */
    fun rsa256Sign(content: String?, privateKey: String): String? {
        var rtStr: String? = null
        try {
            val priKey = getPrivateKeyFromPKCS8(key = privateKey)
            val signer: Signature = Signature.getInstance("SHA256WithRSA")
            signer.initSign(priKey)
            signer.update(content?.toByteArray())
            val signed: ByteArray = signer.sign()
            // Base64.DEFAULT wraps lines at 76 characters and adds a trailing newline, so a
            // 256-byte signature becomes 344 characters spread over several lines.
            rtStr = Base64.encodeToString(signed, Base64.DEFAULT)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "RSA content = $content")
        }

        return rtStr
    }

    fun sign(params: MutableMap<String, String>?): String {
        // A null from rsa256Sign turns into an empty string, so callers never receive null.
        return rsa256Sign(getSignCheckContent(params), OAuthConst.priKey) ?: ""
    }

}
