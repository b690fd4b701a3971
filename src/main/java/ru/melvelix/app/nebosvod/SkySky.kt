package ru.melvelix.app.nebosvod

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import ru.melvelix.app.core.ui.theme.MelvelixSkin

/**
 * Небо над телефоном — астролябия со спутниками, Солнцем и Луной.
 * «Сейчас» ([liveSky]): диск поворачивается против курса, когда курс истинный (склонение
 * учтено после первых координат), иначе курс показывает алидада.
 * «Ночь»: диск стоит севером вверх, курс показывает алидада, а прибор приглушён цветом подложки,
 * чтобы не слепить в темноте.
 */
@Composable
fun SkySky(snapshot: GnssSnapshot, heading: Float?, sky: SunMoon.Sky?, liveSky: Boolean, skin: MelvelixSkin) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Astrolabe(
            snapshot = snapshot,
            sky = sky,
            heading = heading,
            headingTrue = liveSky && snapshot.lat != null,
            modifier = Modifier.drawWithContent {
                drawContent()
                if (!liveSky) drawCircle(skin.backdropBottom.copy(alpha = 0.45f), radius = size.minDimension / 2f)
            },
        )
    }
}
