package com.jalrafen.messenger.data

data class Group(
    val id: String,
    val name: String,
    val memberContactIds: List<String>,
)
