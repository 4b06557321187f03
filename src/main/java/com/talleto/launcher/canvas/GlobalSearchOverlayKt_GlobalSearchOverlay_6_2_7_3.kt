/*
 * Draws the search widget's content in one row: an optional default search icon, a single-line
 * text field with a placeholder, and a label with the preferred engine's name. The typed text
 * lives in the caller's MutableState, so the caller sees each edit and can read or clear it, and
 * focusRequester lets the caller move focus into the field. Pressing the keyboard's search action
 * calls onClose first and then launchSearch with the widget and the current text.
 */
package com.talleto.launcher.canvas

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talleto.launcher.data.SearchEngines
import com.talleto.launcher.data.WidgetData
import com.talleto.launcher.widget.BuiltinIconDraw
import com.talleto.launcher.widget.BuiltinIcons

// 搜索小组件内容：图标 + 输入框 + 引擎名
@Composable
internal fun BoxScope.GlobalSearchBar(widget: WidgetData, engine: SearchEngines.Engine, focusRequester: FocusRequester,
    query: MutableState<String>, onClose: () -> Unit, context: Context) {
    // Children are centred vertically inside 12dp of horizontal padding.
    Row(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // 未设置前景图标 / 图片时显示默认搜索图标
        if (widget.style.fgBuiltin == null && widget.style.fgImageFileName == null) {
            // If the map has no "search" entry, neither the icon nor its spacer is drawn.
            BuiltinIcons.byId["search"]?.let {
                // Icon size tracks the text size plus 6, so a textSize of 14 gives a 20dp icon
                // tinted with the text colour.
                BuiltinIconDraw(it, Color(widget.style.textColor), Modifier.size((widget.style.textSize + 6).dp))
                Spacer(Modifier.width(8.dp))
            }
        }
        // weight(1f) gives the field all the width left after the icon and the engine label.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder is drawn under the field in the same Box at 45% of the text colour's
            // alpha, and only while the query is empty.
            if (query.value.isEmpty()) Text("搜索", color = Color(widget.style.textColor).copy(alpha = 0.45f),
                fontSize = widget.style.textSize.sp, maxLines = 1)
            // Each edit writes straight into query.value, which hides the placeholder on
            // recomposition; onSearch reads query.value at the moment the key is pressed.
            BasicTextField(value = query.value, onValueChange = { query.value = it },
                singleLine = true, textStyle = TextStyle(color = Color(widget.style.textColor), fontSize = widget.style.textSize.sp),
                cursorBrush = SolidColor(Color(widget.style.textColor)),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    onClose()
                    launchSearch(context, widget, query.value)
                }),
                modifier = Modifier.fillMaxWidth().focusRequester(focusRequester))
        }
        // 显示首选引擎名
        Text(engine.name, color = Color(widget.style.textColor).copy(alpha = 0.55f),
            fontSize = 11.sp, maxLines = 1, modifier = Modifier.padding(start = 8.dp)
                .background(Color.White.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
                .padding(horizontal = 6.dp, vertical = 2.dp))
    }
}
