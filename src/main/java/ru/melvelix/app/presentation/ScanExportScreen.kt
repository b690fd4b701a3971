/*
 * Saves the scan held in LastScan as a KML or KMZ file at a place the user picks in the system
 * document creator. On each composition the screen checks for a scan and shows either a notice or
 * two export buttons. Each button starts its own CreateDocument launcher. The launcher's callback
 * reads the scan again, encodes it through ScanExport and passes the bytes to writeUri, which puts
 * the outcome in shared state that appears as a chip.
 */
package ru.melvelix.app.presentation

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.melvelix.app.archeoscan.LastScan
import ru.melvelix.app.archeoscan.ScanExport
import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.SlavicHeader
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.oakSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily

@Composable
fun ScanExportScreen(onBack: () -> Unit) {
    Skinned(oakSkin) {
        val skin = LocalSkin.current
        val context = LocalContext.current
        // Holds the status text of the last save attempt. It is null until a write finishes, so no
        // chip shows at first, and only writeUri sets it.
        val ioMsg = remember { mutableStateOf<String?>(null) }

        // The scan is read when the document picker returns, not at composition time.
        val kmlLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/vnd.google-earth.kml+xml")
        ) { uri ->
            val result = LastScan.result
            if (uri != null && result != null) {
                // KML is text, so the string from ScanExport.kml is encoded as UTF-8 bytes here. A
                // null uri (picker cancelled) or a missing scan skips the write and leaves ioMsg
                // unchanged.
                writeUri(context, ioMsg, uri, ScanExport.kml(result).toByteArray(Charsets.UTF_8))
            }
        }
        // Follows the same flow as the KML launcher, but ScanExport.kmz already returns bytes, so
        // there is no encoding step.
        val kmzLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/vnd.google-earth.kmz")
        ) { uri ->
            val result = LastScan.result
            if (uri != null && result != null) {
                writeUri(context, ioMsg, uri, ScanExport.kmz(result))
            }
        }

        ScreenBackdrop {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
            ) {
                SlavicHeader("Слой АРХЕОСКАН")
                Column(Modifier.padding(16.dp)) {
                    Text(
                        "‹ Кабинет",
                        color = skin.gold,
                        fontFamily = poluustavFamily,
                        modifier = Modifier
                            .clickable { onBack() }
                            .padding(bottom = 12.dp)
                    )
                    // This value is read at composition only to choose the card's contents. The
                    // launcher callbacks do not rely on it and check LastScan.result again
                    // themselves.
                    val hasScan = LastScan.result != null
                    GoldCard {
                        ClosedTitle("ЭКСПОРТ АРХЕОСКАН")
                        Spacer(Modifier.height(10.dp))
                        if (!hasScan) {
                            ClosedLead(
                                "Нет сохранённого скана. " +
                                    "Сначала выполните скан на карте Архео-Скан."
                            )
                        } else {
                            Spacer(Modifier.height(12.dp))
                            // The argument is only the file name the picker suggests. The user can
                            // change it, and the bytes go to whichever uri comes back.
                            Btn("Экспорт KML", onClick = {
                                kmlLauncher.launch("archeoskan.kml")
                            })
                            Spacer(Modifier.height(8.dp))
                            Btn("Экспорт KMZ", onClick = {
                                kmzLauncher.launch("archeoskan.kmz")
                            })
                            // The chip appears only after a save has set ioMsg, and it keeps the
                            // latest outcome until the next save replaces it.
                            ioMsg.value?.let {
                                Spacer(Modifier.height(8.dp))
                                ClosedChip(it)
                            }
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

@Composable
private fun Btn(text: String, onClick: () -> Unit) {
    val skin = LocalSkin.current
    // Full-width button filled with the skin's gold, with its text in the backdrop's bottom color.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(4.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = skin.gold,
            contentColor = skin.backdropBottom
        )
    ) {
        Text(text, fontFamily = ustavFamily, fontSize = 15.sp)
    }
}

/**
 * Writes bs to the document at uri and stores a success or error status in ioMsg, and that state
 * change recomposes the screen to show it.
 */
private fun writeUri(
    context: Context,
    ioMsg: MutableState<String?>,
    uri: Uri,
    bs: ByteArray
) {
    try {
        // use closes the stream after writing, even when write throws, and the catch below then
        // reports the failure.
        context.contentResolver.openOutputStream(uri)?.use { it.write(bs) }
        ioMsg.value = "Сохранено"
    } catch (_: Throwable) {
        ioMsg.value = "Ошибка сохранения"
    }
}

/** The card's heading. */
@Composable
private fun ClosedTitle(text: String) {
    val skin = LocalSkin.current
    Text(text, color = skin.gold, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = ustavFamily, letterSpacing = 1.5.sp)
}

/** The card's lead text. */
@Composable
private fun ClosedLead(text: String) {
    val skin = LocalSkin.current
    Text(text, color = skin.onSurface, fontSize = 14.sp, fontFamily = poluustavFamily)
}

/** The save status under the buttons, framed as a chip. */
@Composable
private fun ClosedChip(text: String) {
    val skin = LocalSkin.current
    Text(
        text,
        color = skin.goldHighlight,
        fontSize = 13.sp,
        fontFamily = poluustavFamily,
        modifier = Modifier
            .border(1.dp, skin.gold, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 5.dp)
    )
}
