/*
 * Draws the message composer under a conversation as a Compose bar. It holds no state of its own:
 * the text, attach-sheet flag and rules flag are MutableState holders owned by the caller, so
 * writes here recompose whoever reads them. An optional pending-ad banner sits above an input row
 * made of the text field, an attach button and an animated panel that receives the same input and
 * rules state.
 */
package ru.melvelix.app.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ConversationBottomBar(
    private val adHere: ChatShare.PendingAd?,
    private val input: MutableState<String>,
    private val attachSheet: MutableState<Boolean>,
    private val room: String,
    private val dmWith: Int?,
    private val showRules: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Column  {
            // The banner appears only when an ad is pending; otherwise the column starts with the
            // input row.
            if (adHere != null) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 12.dp, top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Filled.Campaign,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = Tg.Accent,
                    )
                    Spacer(Modifier.width(10.dp))
                    Box(
                        Modifier
                            .width(2.5.dp)
                            .height(34.dp)
                            .background(Tg.Accent, RoundedCornerShape(2.dp))
                    )
                    Spacer(Modifier.width(8.dp))
                    // The weight gives this column the width left after the icon, bar and close
                    // button, so a long title is cut to one ellipsised line instead of pushing the
                    // button out.
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Объявление",
                            color = Tg.Accent,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Text(
                            "${adHere.title} · ${adHere.price}",
                            color = Tg.Title,
                            fontSize = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Clearing writes the shared ChatShare field, not adHere, so this instance
                    // keeps its captured ad and its banner until a new bar is built with the
                    // updated value.
                    IconButton({ ChatShare.pendingAd = null }) {
                        ClearAdIcon()
                    }
                }
            }

            // Bottom alignment keeps the buttons beside the last line as the field grows to six
            // lines, and the row never gets shorter than the 52dp buttons.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                BasicTextField(
                    value = input.value,
                    // Input longer than 1000 characters is ignored
                    onValueChange = {
                        if (it.length <= 1000) {
                            input.value = it
                        }
                    },
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 14.dp, top = 14.dp, end = 4.dp, bottom = 14.dp),
                    textStyle = TextStyle(color = Tg.Title, fontSize = 18.sp, lineHeight = 23.sp),
                    cursorBrush = SolidColor(Tg.Accent),
                    maxLines = 6,
                    decorationBox = { innerTextField ->
                        ConversationInputDecoration(input, innerTextField)
                    }
                )

                // This only raises the attach-sheet flag; showing the sheet is left to whatever
                // observes that state.
                IconButton({ attachSheet.value = true }, Modifier.size(52.dp)) {
                    AttachIcon()
                }

                // isNotBlank hides the panel for whitespace-only text such as three spaces, but a
                // pending ad keeps it visible even when the field is empty.
                AnimatedVisibility(
                    visible = (input.value.isNotBlank() || adHere != null),
                    enter = scaleIn() + fadeIn(),
                    exit = scaleOut() + fadeOut()
                ) {
                    ConversationAdPanel(adHere, room, dmWith, input, showRules)
                }
            }
        }
    }
}
