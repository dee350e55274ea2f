package com.jalrafen.messenger.data

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Groups kept as a JSON array in the "calli_groups" preferences. */
class GroupsRepo(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val _groups = MutableStateFlow(load())
    val groups: StateFlow<List<Group>> = _groups.asStateFlow()

    fun find(id: String): Group? = _groups.value.firstOrNull { it.id == id }

    @Synchronized
    fun create(name: String, memberIds: List<String>): Group =
        Group(UUID.randomUUID().toString(), name, memberIds).also { save(_groups.value + it) }

    @Synchronized
    fun remove(id: String) = save(_groups.value.filterNot { it.id == id })

    private fun save(list: List<Group>) {
        _groups.value = list
        val arr = JSONArray()
        list.forEach { g ->
            arr.put(JSONObject().apply {
                put("id", g.id)
                put("name", g.name)
                put("members", JSONArray(g.memberContactIds))
            })
        }
        prefs.edit().putString(KEY, arr.toString()).apply()
    }

    private fun load(): List<Group> {
        val arr = JSONArray(prefs.getString(KEY, null) ?: return emptyList())
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val members = o.getJSONArray("members")
            Group(o.getString("id"), o.getString("name"), (0 until members.length()).map { members.getString(it) })
        }
    }

    companion object {
        private const val PREFS_NAME = "calli_groups"
        private const val KEY = "groups"
    }
}
