/*
 * Draws a task view as a sheet: a tappable empty strip above a white panel with rounded top
 * corners, which holds a title row and a scrolling list. The class only holds what its caller
 * passes in. Content reads those values each time it composes and sends user actions back through
 * onDismiss, onFile and the shared zoom and retry holders. The list order is fixed: task items, an
 * optional error banner, a steps header, the current step, recent steps, then an empty-state row.
 */
package com.alvefen.mobile.conversations

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alvefen.mobile.AttachmentInfo
import com.alvefen.mobile.TaskView
import com.alvefen.mobile.white
import androidx.compose.material3.Icon

/**
 * pageError, zoom and retry are mutable holders owned by the caller, so changes made through them
 * by rows and banners are visible outside this class.
 */
internal class TaskViewSheetContent(
  private val onDismiss: () -> Unit,
  private val listState: LazyListState,
  private val view: TaskView,
  private val thumbnails: Map<String, TaskThumbnail>,
  private val generation: String,
  private val onFile: (AttachmentInfo) -> Unit,
  private val pageError: MutableState<String?>,
  private val online: Boolean,
  private val zoom: MutableState<TaskZoom?>,
  private val retry: MutableIntState,
) {
  @Composable fun Content() {
    Column(Modifier.fillMaxSize()) {
      // Tapping the area above the sheet dismisses it.
      Spacer(
        Modifier.fillMaxWidth()
          .weight(0.16f)
          .clickable(
            interactionSource = null,
            indication = null,
            role = null,
            onClickLabel = "关闭任务视图",
            onClick = onDismiss,
          )
      )
      // The weights 0.16 and 0.84 add up to 1, so a 1000dp-tall screen gives 160dp to the strip
      // and 840dp to the panel. The background comes before the inset padding, so the white fill
      // reaches under the system bars while the content stays inside them.
      Column(
        Modifier.fillMaxWidth()
          .weight(0.84f)
          .background(white, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
          .windowInsetsPadding(
            WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom)
          )
          .padding(horizontal = 20.dp)
      ) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
          Text(
            "任务画面",
            Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
          )
          // This button calls the same onDismiss as the strip above, so both ways of closing end
          // the same way.
          IconButton(onClick = onDismiss) { Icon(TaskViewSheetIcons.close, contentDescription = null) }
        }
        // weight(1f) gives the list all the panel height left below the title row.
        LazyColumn(
          Modifier.fillMaxWidth().weight(1f),
          state = listState,
          contentPadding = PaddingValues(bottom = 16.dp),
          verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          // Items are keyed by id, so ids must be unique within view.items; Compose throws on
          // duplicate keys.
          items(view.items.size, key = { view.items[it].id }) { index ->
            TaskItemContent(view.items, view, thumbnails, generation, zoom, onFile, index)
          }
          // The banner shows only while pageError is non-null, and it receives the online flag and
          // the shared retry counter.
          pageError.value?.let { error -> item { RetryItem(error, online, retry) } }
          // The header shows only when at least one step row follows it.
          if (view.currentStep != null || view.recentSteps.isNotEmpty()) {
            item { TaskStepsHeader() }
          }
          view.currentStep?.let { current -> item { ActiveStepItem(current) } }
          items(view.recentSteps.size) { index -> TaskStepItem(view.recentSteps, index) }
          // The empty state is checked separately from the error banner, so both can show at once.
          if (!view.hasContent) item { TaskEmptyState() }
        }
      }
    }
  }
}
