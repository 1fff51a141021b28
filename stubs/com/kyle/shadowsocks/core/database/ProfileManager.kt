// Working replacement for the VPN core's profile store (com.kyle.shadowsocks.core, not served), kept in memory:
// ids count up and are never given twice, as a database's would be.
package com.kyle.shadowsocks.core.database

object ProfileManager {
    private val profiles = mutableListOf<Profile>()
    private var nextId = 1L

    fun createProfile(profile: Profile) {
        profile.id = nextId++
        profiles.add(profile)
    }

    fun getProfile(id: Long) = profiles.find { it.id == id }

    fun getAllProfiles(): List<Profile>? = profiles.toList()

    fun clear() = profiles.clear()
}
