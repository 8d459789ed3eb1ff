/*
 * Keeps computer profiles with unique ids and tracks the selected one. The selection always names
 * an existing profile, or is null when the list is empty. Adding a profile selects it.
 */
package com.midavex

class ComputerProfiles(entries: List<ComputerProfile> = emptyList(), selected: String? = null) {
    private val profiles = entries.distinctBy { it.id }.toMutableList()
    var selectedId: String? = if (profiles.any { it.id == selected }) selected else profiles.firstOrNull()?.id
        private set

    val all get() = profiles.toList()
    val current get() = profiles.firstOrNull { it.id == selectedId }

    fun add(profile: ComputerProfile) {
        val existing = profiles.indexOfFirst { it.id == profile.id }
        if (existing >= 0) {
            // Re-adding a known id replaces its data but keeps the stored name.
            profiles[existing] = profile.copy(name = profiles[existing].name)
        } else {
            profiles += profile
        }
        selectedId = profile.id
    }

    fun select(id: String): Boolean {
        if (profiles.none { it.id == id }) return false
        selectedId = id
        return true
    }

    fun rename(id: String, name: String) {
        val cleaned = name.trim()
        require(cleaned.isNotBlank() && cleaned.length <= 80)
        val index = profiles.indexOfFirst { it.id == id }
        require(index >= 0)
        profiles[index] = profiles[index].copy(name = cleaned)
    }

    fun remove(id: String) {
        profiles.removeAll { it.id == id }
        // Removing the selected profile falls back to the first remaining one, or to null.
        if (selectedId == id) selectedId = profiles.firstOrNull()?.id
    }
}
