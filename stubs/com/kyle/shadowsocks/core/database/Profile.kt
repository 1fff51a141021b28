// Working replacement for the VPN core's Profile (com.kyle.shadowsocks.core, not served): a line, and the parsing
// of ss:// links: ss://base64(method:password)@host:port#name (SIP002) or ss://base64(method:password@host:port)#name.
package com.kyle.shadowsocks.core.database

import java.net.URLDecoder
import java.util.Base64

class Profile(
    var id: Long = 0,
    var name: String? = null,
    var host: String = "",
    var remotePort: Int = 8388,
    var password: String = "",
    var method: String = "aes-256-gcm"
) {
    companion object {
        private val pattern = Regex("(.+?):(.*)@(.+):(\\d+)/?")

        fun findAllUrls(text: CharSequence?): List<Profile> =
            Regex("ss://\\S+").findAll(text ?: "").mapNotNull { runCatching { parse(it.value) }.getOrNull() }.toList()

        private fun parse(url: String): Profile? {
            val body = url.removePrefix("ss://").substringBefore('#').substringBefore('?')
            val user = body.substringBefore('@')
            val plain = when {
                '@' !in body -> decode(body)
                ':' in user -> URLDecoder.decode(user, "UTF-8") + body.substring(user.length)
                else -> decode(user) + body.substring(user.length)
            }
            val (method, password, host, port) = pattern.matchEntire(plain)?.destructured ?: return null
            val name = URLDecoder.decode(url.substringAfter('#', ""), "UTF-8")
            return Profile(name = name.ifEmpty { "$host:$port" }, host = host, remotePort = port.toInt(), password = password, method = method)
        }

        private fun decode(base64: String) =
            String(Base64.getDecoder().decode(base64.replace('-', '+').replace('_', '/')))
    }
}
