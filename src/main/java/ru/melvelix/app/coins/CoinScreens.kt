/*
 * Builds the Compose screens of the coin section: a home list of rulers with a search box, one
 * ruler's denominations, one denomination's coins with filter chips, and a single coin's card with
 * a full-screen photo. Each screen draws itself in the oak skin, gets the catalog from
 * CoinCatalog.get and keeps it with remember, then looks up its own entity by id. Screens never
 * call each other; they leave only through the onRuler, onDenom, onCoin and onBack callbacks. The
 * rows, chips, badges, dialog and the plural and number formatters at the end are shared by these
 * screens.
 */
package ru.melvelix.app.coins

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import coil.compose.AsyncImage

import ru.melvelix.app.core.ui.GoldCard
import ru.melvelix.app.core.ui.ScreenBackdrop
import ru.melvelix.app.core.ui.theme.LocalSkin
import ru.melvelix.app.core.ui.theme.Skinned
import ru.melvelix.app.core.ui.theme.oakSkin
import ru.melvelix.app.core.ui.theme.poluustavFamily
import ru.melvelix.app.core.ui.theme.ustavFamily

/**
 * Экраны раздела нумизматики: правители, номиналы, лента монет номинала и карточка экземпляра.
 */

// ───────────────────────── процарствования ─────────────────────────

@Composable
fun CoinsHomeScreen(
    onRuler: (rulerId: Int) -> Unit,
    onCoin: (coinId: Int) -> Unit,
    onBack: () -> Unit,
) = Skinned(oakSkin) {
    val context = LocalContext.current
    // remember has no key, so the catalog is fetched once when the screen enters composition and
    // reused on every recomposition, including each keystroke in the search box.
    val catalog = remember { CoinCatalog.get(context) }
    val skin = LocalSkin.current
    // rememberSaveable keeps the typed query across configuration changes.
    var query by rememberSaveable { mutableStateOf("") }
    // Search runs only when the trimmed query has at least two characters: " 18 " trims to "18"
    // and searches, while "а" gives an empty list. The untrimmed text is what search receives.
    // Because query is the remember key, results are recomputed only when the text changes.
    val hits = remember(query) { if (query.trim().length >= 2) catalog.search(query) else emptyList() }

    ScreenBackdrop {
       Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp, vertical = 14.dp),
        ) {
            BackLink("‹ Меню", onBack)
            Spacer(Modifier.height(14.dp))
            Text(
                "Нумизматика",
                color = skin.gold,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = ustavFamily,
            )
            Spacer(Modifier.height(12.dp))
            SearchBox(query, "Поиск: 1869, гурт Ж, Елизавета…", onChange = { query = it })

            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // This repeats the threshold used for hits. Below two trimmed characters the ruler
                // list is shown instead of results, so a one-letter query never shows «Ничего не
                // нашлось.».
                if (query.trim().length >= 2) {
                    item { Spacer(Modifier.height(8.dp)) }
                    if (hits.isEmpty()) {
                        item {
                            Text(
                                "Ничего не нашлось.",
                                color = skin.onSurfaceDim,
                                fontSize = 13.sp,
                                fontFamily = poluustavFamily,
                            )
                        }
                    } else {
                        // Coin ids are the item keys, so ids in the results must be distinct,
                        // because LazyColumn rejects duplicate keys.
                        items(hits, key = { it.id }) { coin -> CoinRow(catalog, coin, showRuler = true, onClick = { onCoin(coin.id) }) }
                    }
                } else {
                    // Rulers appear in the iteration order of rulersById, and each row opens its
                    // ruler by id.
                    items(catalog.rulersById.values.toList(), key = { it.id }) { ruler -> RulerRow(catalog, ruler) { onRuler(ruler.id) } }
                }
            }
        }
    }
}

/**
 * Draws one ruler as a card: a round portrait, the name, and a dim line with the years and the
 * coin count. A ruler missing from coinCountByRuler reads «0 монет».
 */
@Composable
private fun RulerRow(catalog: CoinCatalog, ruler: Ruler, onClick: () -> Unit) {
    val skin = LocalSkin.current
    GoldCard(modifier = Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Portrait(catalog.portrait(ruler), size = 52.dp)
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    ruler.name,
                    color = skin.onSurface,
                    fontSize = 17.sp,
                    fontFamily = ustavFamily,
                )
                Text(
                    "${ruler.years} · ${coins(catalog.coinCountByRuler[ruler.id] ?: 0)}",
                    color = skin.onSurfaceDim,
                    fontSize = 13.sp,
                    fontFamily = poluustavFamily,
                )
            }
            Text("›", color = skin.gold, fontSize = 24.sp)
        }
    }
}

/** Портрет в круге; без адреса — пустой круг. */
@Composable
internal fun Portrait(url: String?, size: Dp) {
    // With a null url the circle shows only its background and gold border. Crop fills the circle
    // with no empty bands at the edges.
    val skin = LocalSkin.current
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(skin.backdropBottom)
            .border(1.dp, skin.gold.copy(alpha = 0.6f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (url != null) {
            AsyncImage(
                model = url,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

// ───────────────────────── номиналы ─────────────────────────

@Composable
fun CoinRulerScreen(
    rulerId: Int,
    onDenom: (denomId: Int) -> Unit,
    onBack: () -> Unit,
) = Skinned(oakSkin) {
    val context = LocalContext.current
    val catalog = remember { CoinCatalog.get(context) }
    val skin = LocalSkin.current
    // For an unknown ruler id the code returns out of the Skinned content, so nothing of the
    // screen is drawn, not even the back link.
    val ruler = catalog.rulersById[rulerId] ?: return@Skinned
    // A ruler with no entry in denomsByRuler gets an empty list, not null.
    val denoms = catalog.denomsByRuler[rulerId].orEmpty()

    ScreenBackdrop {
       Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp, vertical = 14.dp),
        ) {
            BackLink("‹ Процарствования", onBack)
            Spacer(Modifier.height(14.dp))
            Text(
                ruler.name,
                color = skin.gold,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = ustavFamily,
            )
            Text(
                ruler.years,
                color = skin.onSurfaceDim,
                fontSize = 14.sp,
                fontFamily = poluustavFamily,
            )
            Spacer(Modifier.height(14.dp))
            Text(
                "Номиналы — ${coins(catalog.coinCountByRuler[ruler.id] ?: 0)}",
                color = skin.onSurfaceDim,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = poluustavFamily,
                modifier = Modifier.padding(bottom = 6.dp),
            )

            LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(denoms, key = { it.id }) { denom ->
                    GoldCard(modifier = Modifier.clickable { onDenom(denom.id) }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                denom.name,
                                color = skin.onSurface,
                                fontSize = 16.sp,
                                fontFamily = ustavFamily,
                                modifier = Modifier.weight(1f),
                            )
                            // The count comes from the size of the denomination's list in
                            // coinsByDenom, or 0 if the id is missing. For example, 5 coins read
                            // «5 монет».
                            Text(
                                coins(catalog.coinsByDenom[denom.id]?.size ?: 0),
                                color = skin.gold,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = poluustavFamily,
                            )
                        }
                    }
                }
            }
        }
    }
}

// ───────────────────────── лента монет номинала ─────────────────────────

@Composable
fun CoinDenomScreen(
    denomId: Int,
    onCoin: (coinId: Int) -> Unit,
    onBack: () -> Unit,
) = Skinned(oakSkin) {
    val context = LocalContext.current
    val catalog = remember { CoinCatalog.get(context) }
    val skin = LocalSkin.current
    // For an unknown denomination id the screen is left blank, as on the ruler screen.
    val denom = catalog.denomsById[denomId] ?: return@Skinned
    // getValue throws when the denomination's ruler id is missing from rulersById, so every
    // denomination must point at a ruler that exists in the catalog.
    val ruler = catalog.rulersById.getValue(denom.ruler)
    // The chosen filter survives configuration changes. An enum value can be saved as it is.
    var filter by rememberSaveable { mutableStateOf(DenomFilter.ALL) }
    val all = catalog.coinsByDenom[denomId].orEmpty()
    // The shown list is filtered again from the full list on every recomposition. RARE keeps coins
    // whose r is not null. VALUE keeps coins whose t is 3 or more; a null t counts as 0 and is
    // dropped.
    val shown = when (filter) {
        DenomFilter.ALL -> all
        DenomFilter.RARE -> all.filter { it.r != null }
        DenomFilter.VALUE -> all.filter { (it.t ?: 0) >= 3 }
    }

    ScreenBackdrop {
       Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp, vertical = 14.dp),
        ) {
            BackLink("‹ Номиналы", onBack)
            Spacer(Modifier.height(14.dp))
            Text(
                "${ruler.name} · ${denom.name}",
                color = skin.gold,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = ustavFamily,
            )
            Spacer(Modifier.height(10.dp))
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One chip is drawn per filter, in declaration order. Tapping a chip sets filter,
                // which recomposes the list below.
                DenomFilter.entries.forEach { f ->
                    Chip(
                        label = f.label,
                        selected = filter == f,
                        onClick = { filter = f },
                    )
                }
            }

            // An empty result replaces the list with a message. This also covers a denomination
            // that has no coins at all under ALL.
            if (shown.isEmpty()) {
                Text(
                    "По этому фильтру ничего нет.",
                    color = skin.onSurfaceDim,
                    fontSize = 13.sp,
                    fontFamily = poluustavFamily,
                    modifier = Modifier.padding(top = 10.dp),
                )
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // The ruler is hidden in the rows because the heading already names both the
                    // ruler and the denomination.
                    items(shown, key = { it.id }) { coin -> CoinRow(catalog, coin, showRuler = false, onClick = { onCoin(coin.id) }) }
                }
            }
        }
    }
}

// ───────────────────────── карточка экземпляра ─────────────────────────

@Composable
fun CoinScreen(
    coinId: Int,
    onDenom: (denomId: Int) -> Unit,
    onRuler: (rulerId: Int) -> Unit,
    onBack: () -> Unit,
) = Skinned(oakSkin) {
    val context = LocalContext.current
    val catalog = remember { CoinCatalog.get(context) }
    val skin = LocalSkin.current
    // For an unknown coin id the card is left blank.
    val coin = catalog.coinsById[coinId] ?: return@Skinned
    val denom = catalog.denomOf(coin)
    val ruler = catalog.rulerOf(coin)
    // Адрес фото, открытого во весь экран; null — диалог закрыт.
    var zoomPhoto by remember { mutableStateOf<String?>(null) }

    ScreenBackdrop {
       // The whole card is one LazyColumn, so a long description scrolls with everything else. The
       // first item holds the back link, title, tier and photo.
       LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 18.dp, vertical = 14.dp),
        ) { item {
            BackLink("‹ ${denom.name} · ${ruler.name}", onBack)
            Spacer(Modifier.height(12.dp))
            // Null parts are dropped before joining. For example, y = 1869 and met = "серебро"
            // give "1869 · серебро", and if both are null the title is empty.
            Text(
                listOfNotNull(coin.y?.toString(), coin.met).joinToString(" · "),
                color = skin.gold,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = ustavFamily,
            )
            val tier = catalog.tierName(coin.t)
            // The tier line appears only when tierName returns text. It turns gold when t is 4 or
            // more, with a null t counted as 0.
            if (tier != null) {
                Spacer(Modifier.height(6.dp))
                Text(
                    tier,
                    color = if ((coin.t ?: 0) >= 4) skin.gold else skin.onSurfaceDim,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = poluustavFamily,
                )
            }

            // The photo is shown only when n is positive. Tapping it stores the same thumb url in
            // zoomPhoto, and that opens the dialog.
            if (coin.n > 0) {
                Spacer(Modifier.height(12.dp))
                AsyncImage(
                    model = catalog.thumb(coin),
                    contentDescription = "Фото монеты",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(skin.backdropBottom)
                        .clickable { zoomPhoto = catalog.thumb(coin) },
                )
            }

            Spacer(Modifier.height(12.dp))
          }
            // The coin's facts and its description are the fuller card of CoinFactsItem and CoinDescriptionItem.
            item { with(CoinFactsItem(denom, coin, ruler, catalog)) { Content() } }
            // The description item is added only for non-blank txt, and its spacer sits inside the
            // same item so no gap is left without it.
            if (coin.txt.isNotBlank()) item { Spacer(Modifier.height(12.dp)); with(CoinDescriptionItem(skin, coin)) { Content() } }
          item {
            Spacer(Modifier.height(12.dp))
            // These two cards lead back up the hierarchy: one to the whole reign and one to every
            // coin of this denomination.
            GoldCard(modifier = Modifier.clickable { onRuler(ruler.id) }) {
                LinkRow("Царствование " + ruler.name)
            }
            Spacer(Modifier.height(8.dp))
            GoldCard(modifier = Modifier.clickable { onDenom(denom.id) }) {
                LinkRow("Все монеты номинала «" + denom.name + "»")
            }
            Spacer(Modifier.height(20.dp))
        } }
    }

    // The dialog is declared outside the backdrop but inside the skin. Dismissing it or tapping
    // the photo clears zoomPhoto, which removes the dialog together with its zoom state. Since
    // zoomPhoto uses remember rather than rememberSaveable, an open photo is not restored after
    // the activity is recreated.
    zoomPhoto?.let { url -> ZoomDialog(url) { zoomPhoto = null } }
}

/**
 * Draws one coin as a card, used both for search hits and for a denomination's list. showRuler
 * adds the denomination name to the title and the ruler name to the second line, which search
 * results need because they span rulers.
 */
@Composable
private fun CoinRow(catalog: CoinCatalog, coin: Coin, showRuler: Boolean, onClick: () -> Unit) {
    val skin = LocalSkin.current
    val denom = catalog.denomOf(coin)
    GoldCard(modifier = Modifier.clickable(onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Миниатюра монеты на затемнённой подложке.
            Box(
                modifier = Modifier
                    .width(92.dp)
                    .height(46.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color.Black.copy(alpha = 0.15f)),
            ) {
                // When n is 0 or less the dark 92×46 box stays empty, so rows keep the same layout
                // with or without a photo.
                if (coin.n > 0) {
                    AsyncImage(
                        model = catalog.thumb(coin),
                        contentDescription = null,
                        contentScale = ContentScale.Fit,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                // For example, showRuler true, denomination "Рубль", y = 1869, m = "A" and mk =
                // "B" give "Рубль, 1869 · A B". A null y prints «без даты», and a null m or mk is
                // skipped.
                Text(
                    buildString {
                        if (showRuler) append("${denom.name}, ")
                        append(coin.y?.toString() ?: "без даты")
                        coin.m?.let { append(" · $it") }
                        coin.mk?.let { append(" $it") }
                    },
                    color = skin.onSurface,
                    fontSize = 15.sp,
                    fontFamily = ustavFamily,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // For example, met "серебро", w = 20.0 and dia = 33.5 give "серебро · 20 г · Ø
                // 33,5 мм" through num. When every part is null the joined string is empty and the
                // line is not drawn.
                val line = listOfNotNull(
                    if (showRuler) catalog.rulerOf(coin).name else null,
                    coin.met,
                    coin.w?.let { "${num(it)} г" },
                    coin.dia?.let { "Ø ${num(it)} мм" },
                ).joinToString(" · ")
                if (line.isNotBlank()) {
                    Text(line, color = skin.onSurfaceDim, fontSize = 12.sp, fontFamily = poluustavFamily, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                val tier = catalog.tierName(coin.t)
                if (tier != null) {
                    Text(
                        tier,
                        color = if ((coin.t ?: 0) >= 4) skin.gold else skin.onSurfaceDim,
                        fontSize = 12.sp,
                        fontFamily = poluustavFamily,
                    )
                }
            }
            // The rarity badge sits at the right end of the row and appears only when r is
            // present.
            if (coin.r != null) {
                RarityBadge(coin.r)
            }
        }
    }
}

@Composable
private fun RarityBadge(code: String) {
    val skin = LocalSkin.current
    // R3, R4 and Un draw as a filled gold badge with dark text. Any other code draws as an
    // outlined badge with gold text.
    val strong = code in setOf("R3", "R4", "Un")
    Text(
        code,
        color = if (strong) skin.backdropBottom else skin.gold,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = ustavFamily,
        modifier = Modifier
            .padding(start = 8.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (strong) skin.gold else Color.Transparent)
            .border(1.dp, skin.gold, RoundedCornerShape(6.dp))
            .padding(horizontal = 7.dp, vertical = 3.dp),
    )
}

/** Список фактов «метка — значение» с тонкими разделителями. */
@Composable
internal fun Facts(items: List<Pair<String, String>>) {
    val skin = LocalSkin.current
    // A divider is drawn before every fact except the first, so n facts get n − 1 dividers. An
    // empty list draws nothing.
    items.forEachIndexed { index, (label, value) ->
        if (index > 0) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 5.dp)
                    .height(1.dp)
                    .background(skin.gold.copy(alpha = 0.18f)),
            )
        }
        Row(verticalAlignment = Alignment.Top) {
            // The label has a fixed width of 118 dp so that all values line up in one column. The
            // value takes the remaining width and wraps.
            Text(
                label,
                color = skin.onSurfaceDim,
                fontSize = 13.sp,
                fontFamily = poluustavFamily,
                modifier = Modifier.width(118.dp),
            )
            Text(value, color = skin.onSurface, fontSize = 14.sp, fontFamily = poluustavFamily, modifier = Modifier.weight(1f))
        }
    }
}

// ───────────────────────── мелкие общие куски ─────────────────────────

@Composable
internal fun BackLink(text: String, onClick: () -> Unit) {
    val skin = LocalSkin.current
    // The text is cut to one line with an ellipsis because the coin card's link joins the
    // denomination and ruler names. clickable comes before padding, so the padding is part of the
    // tap area.
    Text(
        text,
        color = skin.gold,
        fontSize = 14.sp,
        fontFamily = poluustavFamily,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 2.dp),
    )
}

@Composable
internal fun LinkRow(text: String) {
    val skin = LocalSkin.current
    // The text takes all the free width, which pushes the chevron to the right edge of the card.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text,
            color = skin.onSurface,
            fontSize = 15.sp,
            fontFamily = ustavFamily,
            modifier = Modifier.weight(1f),
        )
        Text("›", color = skin.gold, fontSize = 22.sp)
    }
}

@Composable
private fun Chip(label: String, selected: Boolean, onClick: () -> Unit) {
    val skin = LocalSkin.current
    // A selected chip inverts its colours: a gold fill with dark bold text. An unselected chip has
    // a transparent fill and a faded border. Clip comes before background so the fill is rounded,
    // and clickable comes before padding so the whole pill responds to taps.
    Text(
        label,
        color = if (selected) skin.backdropBottom else skin.onSurface,
        fontSize = 13.sp,
        fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        fontFamily = poluustavFamily,
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) skin.gold else Color.Transparent)
            .border(1.dp, skin.gold.copy(alpha = if (selected) 1f else 0.45f), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 6.dp),
    )
}

@Composable
private fun SearchBox(value: String, hint: String, onChange: (String) -> Unit) {
    val skin = LocalSkin.current
    // The hint and the text field overlap in one Box. The hint shows only while the value is
    // exactly empty, so typing a space already hides it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(skin.panel)
            .border(1.dp, skin.gold.copy(alpha = 0.6f), RoundedCornerShape(10.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        if (value.isEmpty()) {
            Text(hint, color = skin.onSurfaceDim, fontSize = 15.sp, fontFamily = poluustavFamily)
        }
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = skin.onSurface, fontSize = 15.sp, fontFamily = poluustavFamily),
            singleLine = true,
            cursorBrush = SolidColor(skin.gold),
        )
    }
}

/** Фильтр ленты монет номинала. */
enum class DenomFilter(val label: String) {
    /**
     * The declaration order is the chip order on the denomination screen, and CoinDenomScreen's
     * when handles each entry.
     */
    ALL("Все"),
    RARE("Редкие"),
    VALUE("Самые ценные"),
}

/** Фото во весь экран: масштаб и сдвиг задаются жестами, касание закрывает. */
@Composable
private fun ZoomDialog(url: String, onClose: () -> Unit) {
    // The zoom state lives inside the dialog, so every opening starts at 1x with no shift: closing
    // the dialog removes it from composition.
    var scale by remember { mutableFloatStateOf(1f) }
    var dx by remember { mutableFloatStateOf(0f) }
    var dy by remember { mutableFloatStateOf(0f) }
    // usePlatformDefaultWidth = false lets the dark layer span the full screen width instead of
    // the platform's narrower dialog width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.92f))
                .pointerInput(Unit) {
                    // A double tap toggles between 1x and 2x. When zooming in, the tapped point
                    // stays where it was: the photo scales around the centre, so the shift is the
                    // tap's distance from the centre. Zooming out resets both offsets to 0.
                    detectTapGestures(
                        onDoubleTap = { offset: Offset ->
                            if (scale > 1f) { scale = 1f; dx = 0f; dy = 0f }
                            else { scale = 2f; dx = size.width / 2f - offset.x; dy = size.height / 2f - offset.y }
                        },
                        // A single tap closes; a clickable here would take a double tap's first tap.
                        onTap = { onClose() },
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            AsyncImage(
                model = url,
                contentDescription = "Фото монеты крупно",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer {
                        // Worked example on a 1080×1920 box: a double tap at (300, 500) sets scale
                        // 2, dx 240 and dy 460. That point is −240 and −460 px from the centre;
                        // scaling by 2 moves it to −480 and −920, and the shift brings it back to
                        // −240 and −460. This holds because the image is centred in the Box and
                        // the layer scales around the image's centre.
                        scaleX = scale; scaleY = scale
                        translationX = dx; translationY = dy
                    },
            )
        }
    }
}

/**
 * Picks the Russian plural form from the last two digits. 21 gives mod10 = 1, so "21 монета". 3
 * and 34 take the few form. 11 to 14, and 111 to 114 through mod100, take the many form, as do 0
 * and 25. A negative n gives negative remainders, so it always takes the many form.
 */
internal fun plural(n: Int, one: String, few: String, many: String): String {
    val mod100 = n % 100
    val mod10 = n % 10
    val word = when {
        mod100 in 11..14 -> many
        mod10 == 1 -> one
        mod10 in 2..4 -> few
        else -> many
    }
    return "$n $word"
}

/**
 * For example, coins(2) is "2 монеты" and coins(12) is "12 монет".
 */
internal fun coins(n: Int) = plural(n, "монета", "монеты", "монет")

/**
 * Whole values lose the fraction, so 20.0 gives "20". Other values keep Kotlin's default text with
 * a comma as the decimal separator, so 33.5 gives "33,5".
 */
internal fun num(x: Double): String = if (x % 1.0 == 0.0) "${x.toLong()}" else "$x".replace('.', ',')
