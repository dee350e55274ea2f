package com.jalrafen.messenger

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.jalrafen.messenger.ui.FuturisticBackground
import com.jalrafen.messenger.ui.MessengerViewModel

class MainActivity : ComponentActivity() {
    val viewModel: MessengerViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.resumeLastActive()
        setContent { FuturisticBackground() }
    }
}
