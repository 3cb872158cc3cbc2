package com.elsazo.app.ui.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elsazo.app.ServiceLocator
import com.elsazo.app.data.api.Section
import com.elsazo.app.ui.homeMenuTiles
import com.elsazo.app.ui.home.HomeViewModel

@Composable
private fun HomeContent(vm: HomeViewModel, onOpenSection: (Section) -> Unit, onLogout: () -> Unit) {
    // Aviso de vencimiento de la cuenta (formato es-ES, sin depender de "now")
    val vence = remember(vm.expDate) {
        // expDate is in seconds and Date takes milliseconds, so it is scaled by 1000. Zero or
        // negative yields an empty notice.
        if (vm.expDate > 0) "La cuenta vence el " + java.text.SimpleDateFormat("dd/MM/yyyy", ES)
            .format(java.util.Date(vm.expDate * 1000)) else ""
    }
    val firstFocus = remember { FocusRequester() }
    // Foco al entrar: en cuanto las tarjetas están montadas, posicionamos el foco
    // en la primera.
    LaunchedEffect(vm.sections.size) {
        if (vm.sections.isNotEmpty()) {
            kotlinx.coroutines.delay(120)
            // requestFocus throws if the requester is not yet attached to a card. The short delay
            // above gives the cards time to mount, and runCatching drops the failure.
            runCatching { firstFocus.requestFocus() }
        }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 36.dp, vertical = 30.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Barra superior: usuario + vence, alineados a la derecha.
        TvTopBar {
            Column(horizontalAlignment = Alignment.End) {
                vm.username?.let { Text(it, color = Color.White, fontSize = 14.sp) }
                if (vm.expDate > 0) Text("vence " + java.text.SimpleDateFormat("dd/MM/yyyy", ES).format(java.util.Date(vm.expDate * 1000)), color = LiveGreen, fontSize = 11.sp)
            }
        }

        // Cuerpo centrado que rellena el resto — uno de 5 layouts según el branding.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            val tiles = homeMenuTiles(vm.sections)
            // Branding text overrides the greeting. With neither branding text nor a username,
            // welcome is null.
            val welcome = ServiceLocator.branding.welcome ?: vm.username?.let { "Bienvenido, $it" }
            // Any value other than 2–5, including unset, falls back to layout one.
            when (ServiceLocator.branding.homeLayout) {
                2 -> HomeLayoutTwo(tiles, welcome, vence, firstFocus, onOpenSection, onLogout)
                3 -> HomeLayoutThree(tiles, welcome, vence, firstFocus, onOpenSection, onLogout)
                4 -> HomeLayoutFour(tiles, welcome, vence, firstFocus, onOpenSection, onLogout)
                5 -> HomeLayoutFive(tiles, welcome, vence, firstFocus, onOpenSection, onLogout)
                else -> HomeLayoutOne(tiles, welcome, vence, firstFocus, onOpenSection, onLogout)
            }
        }
    }
}
