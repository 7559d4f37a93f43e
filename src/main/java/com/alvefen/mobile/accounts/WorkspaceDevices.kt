/*
 * Builds the workspace header and a companion status line from AppController state. The header
 * holds a logo and title, a device chip that opens a popup menu of the account's Macs, and a
 * settings button that carries an unread-update dot. deviceConnectionRow turns the committed Mac
 * id and the in-flight attempt id into a per-row state, which MacMenuRow and
 * DeviceConnectionIndicator then draw. The menu's open flag is the only local state: it opens on
 * caller requests and reacts to connection attempts and failures. WorkspaceDeviceMenu composes its
 * popup only while that flag is set.
 */
package com.alvefen.mobile.accounts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.alvefen.mobile.AppController
import com.alvefen.mobile.EndAlignedMenuPosition
import com.alvefen.mobile.Logo
import com.alvefen.mobile.accentInk
import com.alvefen.mobile.accentTint
import com.alvefen.mobile.amber
import com.alvefen.mobile.forest
import com.alvefen.mobile.ink
import com.alvefen.mobile.muted
import com.alvefen.mobile.settings.SettingsBadge
import kotlinx.coroutines.delay
import kotlin.math.ceil

private const val WorkspaceHeaderIconSize = 38
internal val DeviceMenuShape = RoundedCornerShape(14.dp)
private val DeviceChip = Color(0xFFEAF0F8)
val SelectedDevice = Color(0xFFF1F5FF)
internal val DeviceMenuLine = Color(0xFFE1E7F0)

/**
 * An in-flight target takes priority, and while any attempt runs no row is CONNECTED, not even the
 * committed one. Example: confirmed "a" and target "b" give a→IDLE and b→CONNECTING. Once the
 * target is null, a→CONNECTED. A null confirmedId never matches, because id is non-null.
 */
fun deviceConnectionRow(
	id: String,
	confirmedId: String?,
	targetId: String?,
) = when {
	id == targetId -> DeviceConnectionRow.CONNECTING
	targetId == null && id == confirmedId -> DeviceConnectionRow.CONNECTED
	else -> DeviceConnectionRow.IDLE
}

/**
 * openMenuVersion is a request counter from the caller. Each value that differs from the last
 * handled one opens the menu once.
 */
@Composable
fun WorkspaceHeader(
	controller: AppController,
	onSettings: () -> Unit,
	onDevices: () -> Unit,
	onSelect: (AccountMac) -> Unit,
	openMenuVersion: Int = 0,
) {
	val accounts = controller.accounts
	val committedMacId = controller.binding?.accountConnection?.macId
	val workspaceMacId = controller.workspaceMacId
	val workspaceMac = accounts.devices.macs.firstOrNull { it.id == workspaceMacId }
	// The chip label falls back from the matched Mac to the recovering Mac's name, then to the
	// host name. If all of these are null, the chip shows a placeholder word.
	val name = workspaceMac?.name
		?: accounts.recovery?.macName
		?: controller.settingsInfo?.hostName
	// A null online value is treated as offline, so the chip turns muted.
	val online = controller.online == true
	// A successful switch starts a fresh menu state.
	var expanded by key(accounts.successfulSwitchRevision) {
		rememberSaveable { mutableStateOf(false) }
	}
	// Count rather than Boolean: seeding 0 on a fresh composition must not
	// auto-open the menu, while each later request (0→1, 1→2, …) still does.
	var handledOpen by rememberSaveable { mutableIntStateOf(0) }
	// handledOpen survives recreation through rememberSaveable, so a restored screen that sees the
	// same version does not reopen the menu.
	LaunchedEffect(openMenuVersion) {
		if (openMenuVersion != handledOpen) {
			handledOpen = openMenuVersion
			expanded = true
		}
	}
	val attempt = accounts.connectingMac
	val failure = accounts.failedConnection
	// This effect runs on first composition and whenever the committed id, the attempt id or the
	// failure changes. An attempt that matches the committed id means the switch landed, so the
	// menu closes. Any other running attempt opens it to show progress. With no attempt, the menu
	// opens only for a failure on a Mac other than the committed one. Otherwise it is left as it
	// is.
	LaunchedEffect(committedMacId, attempt?.id, failure) {
		when {
			attempt != null && attempt.id == committedMacId -> expanded = false
			attempt == null -> if (failure != null && failure.macId != committedMacId) expanded = true
			else -> expanded = true
		}
	}
	Row(
		Modifier.fillMaxWidth()
			.heightIn(min = 60.dp)
			.padding(horizontal = 20.dp),
		verticalAlignment = Alignment.CenterVertically,
		horizontalArrangement = Arrangement.spacedBy(8.dp),
	) {
		Row(
			verticalAlignment = Alignment.CenterVertically,
			horizontalArrangement = Arrangement.spacedBy(8.dp),
		) {
			Logo(WorkspaceHeaderIconSize)
			Column {
				Text(
					"AlveFen",
					color = ink,
					fontSize = 23.sp,
					fontWeight = FontWeight(750),
					letterSpacing = (-0.9).sp,
					lineHeight = 26.sp,
					maxLines = 1,
					overflow = TextOverflow.Ellipsis,
				)
				Text(
					"跨设备工作空间",
					color = muted,
					fontSize = 10.sp,
					lineHeight = 15.sp,
					maxLines = 1,
					overflow = TextOverflow.Ellipsis,
				)
			}
		}
		BoxWithConstraints(
			Modifier.weight(1f).wrapContentWidth(Alignment.End),
		) {
			// Below 64dp of available width, horizontal chip padding drops from 10dp to 6dp.
			val compact = maxWidth < 64.dp
			val chipTone = if (online) forest else muted
			// Tapping the chip only opens the menu. Closing happens through popup dismissal, the
			// footer or the effect above.
			Surface(
				onClick = { expanded = true },
				modifier = Modifier.semantics {
					stateDescription = when {
						online -> "当前连接"
						// A set workspace Mac that is not online gets a different description from
						// having no workspace Mac at all.
						workspaceMacId != null -> "连接暂不可用"
						else -> "未连接"
					}
				},
				shape = RoundedCornerShape(10.dp),
				color = if (expanded) accentTint else DeviceChip,
			) {
				Row(
					Modifier.padding(horizontal = if (compact) 6.dp else 10.dp, vertical = 6.dp),
					verticalAlignment = Alignment.CenterVertically,
					horizontalArrangement = Arrangement.spacedBy(5.dp),
				) {
					Box(
						Modifier
							.size(6.dp)
							.background(chipTone, CircleShape),
					)
					Text(
						name ?: "使用",
						maxLines = 1,
						overflow = TextOverflow.Ellipsis,
						color = chipTone,
						fontSize = 13.sp,
						fontWeight = FontWeight.Bold,
					)
					Icon(
						Icons.AutoMirrored.Outlined.KeyboardArrowRight,
						null,
						Modifier
							.size(16.dp)
							.rotate(if (expanded) 90f else 0f),
						chipTone,
					)
				}
			}
			WorkspaceDeviceMenu(
				expanded = expanded,
				onDismiss = { expanded = false },
			) {
				// macs is read inside the popup content, so an open menu recomposes with the
				// current device list.
				val macs = accounts.devices.macs
				if (macs.isEmpty()) {
					Text(
						"打开已登录的 macOS 应用后，电脑会自动同步到此处",
						Modifier.padding(14.dp),
						color = muted,
						fontSize = 12.sp,
						lineHeight = 17.sp,
					)
				} else {
					macs.forEach { mac ->
						MacMenuRow(
							mac = mac,
							connection = deviceConnectionRow(
								id = mac.id,
								confirmedId = committedMacId,
								targetId = attempt?.id,
							),
							occupiedByOther = mac.controller != null && mac.id != workspaceMacId,
							failure = failure
								?.takeIf { it.macId == mac.id }?.message,
							enabled = attempt == null,
						) {
							onSelect(mac)
						}
					}
				}
				HorizontalDivider(color = DeviceMenuLine)
				DeviceMenuFooter("我的设备") {
					// The menu closes before navigating, so it is not left open over the devices
					// screen.
					expanded = false
					onDevices()
				}
			}
		}
		Surface(
			onClick = onSettings,
			modifier = Modifier.minimumInteractiveComponentSize().size(38.dp),
			shape = CircleShape,
			color = Color.White,
		) {
			Box(contentAlignment = Alignment.Center) {
				val unread = controller.updates.unread
				Icon(
					Icons.Outlined.Settings,
					if (unread) "设置，有新版本" else "设置",
					Modifier.size(18.dp),
					Color(0xFF596780),
				)
				if (unread) {
					// Dot marking an unread update.
					Box(
						Modifier
							.align(Alignment.TopEnd)
							.padding(top = 5.dp, end = 5.dp)
							.size(8.dp)
							.background(Color(0xFFD93939), CircleShape),
					)
				}
			}
		}
	}
}

/**
 * Shows a one-line notice only when a workspace Mac is set and either a recovery exists or online
 * is explicitly false. A null online value counts as available here, unlike in the header.
 * onAction adds a retry button when it is given.
 */
@Composable
fun WorkspaceConnectionStatus(
	controller: AppController,
	modifier: Modifier = Modifier,
	onAction: (() -> Unit)? = null,
) {
	val recovery = controller.accounts.recovery
	val workspaceMacId = controller.workspaceMacId
	val unavailable = workspaceMacId != null && (recovery != null || controller.online == false)
	// shownAt and delayed reset whenever the workspace Mac or the unavailable flag changes, so
	// each outage gets its own timer.
	val shownAt = remember(workspaceMacId, unavailable) { System.currentTimeMillis() }
	// Time already spent in recovery counts toward the wait. Example: a recovery that started
	// 2000ms before the notice was shown leaves a delay of 1000ms.
	val startedAt = minOf(shownAt, recovery?.startedAtMillis ?: shownAt)
	var delayed by remember(workspaceMacId, unavailable) { mutableStateOf(false) }
	LaunchedEffect(workspaceMacId, unavailable, startedAt) {
		if (unavailable) {
			// Show the connecting notice only once the outage has lasted three seconds.
			delay((3000 - (System.currentTimeMillis() - startedAt)).coerceIn(0L, 3000L))
			delayed = true
		}
	}
	if (!unavailable) return
	val macOffline = controller.accounts.devices.macs.any { it.id == workspaceMacId && !it.online }
	// Take-over outranks waiting for an offline Mac, which outranks the generic notice. The first
	// two show at once without waiting for delayed. In any other case before three seconds have
	// passed, nothing is drawn.
	val text = when {
		recovery?.phase == RecoveryPhase.TAKEN_OVER -> "连接已被接管"
		macOffline && recovery?.phase == RecoveryPhase.WAITING -> "等待电脑上线"
		delayed -> "正在连接"
		else -> return
	}
	Row(
		modifier.fillMaxWidth(),
		verticalAlignment = Alignment.CenterVertically,
	) {
		Text(
			text,
			Modifier.weight(1f).padding(vertical = 8.dp),
			color = muted,
			style = MaterialTheme.typography.bodySmall,
		)
		if (onAction != null) {
			TextButton(onAction) {
				Text("重试")
			}
		}
	}
}

@Composable
private fun WorkspaceDeviceMenu(
	expanded: Boolean,
	onDismiss: () -> Unit,
	content: @Composable ColumnScope.() -> Unit,
) {
	// Returning early removes the Popup from composition, which is how the menu closes.
	if (!expanded) return
	val menuDensity = LocalDensity.current
	// The gap is rounded, but the margin is rounded up so it is never under 40dp. At density
	// 2.625, 5dp gives 13px and 40dp gives 105px.
	val anchorGap = with(menuDensity) { 5.dp.roundToPx() }
	val fixedMargin = ceil(with(menuDensity) { 40.dp.toPx() }).toInt()
	// The position provider is rebuilt only when the pixel values change, that is, on a density
	// change.
	val menuPosition = remember(anchorGap, fixedMargin) {
		EndAlignedMenuPosition(
			gap = anchorGap,
			horizontalMargin = fixedMargin,
		)
	}
	Popup(
		popupPositionProvider = menuPosition,
		onDismissRequest = onDismiss,
		properties = PopupProperties(focusable = true),
	) {
		BoxWithConstraints {
			// The panel is capped at the popup's max width minus the margin, floored at zero.
			// Example: 1080px minus 105px gives 975px, about 371dp at density 2.625.
			val panelMax = with(menuDensity) {
				(constraints.maxWidth - fixedMargin).coerceAtLeast(0).toDp()
			}
			Surface(
				Modifier.widthIn(max = panelMax),
				shape = DeviceMenuShape,
				color = Color.White,
				shadowElevation = 10.dp,
			) {
				Column(content = content)
			}
		}
	}
}

@Composable
internal fun MacMenuRow(
	mac: AccountMac,
	connection: DeviceConnectionRow,
	occupiedByOther: Boolean,
	failure: String?,
	enabled: Boolean,
	onClick: () -> Unit,
) {
	val committed = connection == DeviceConnectionRow.CONNECTED
	val connecting = connection == DeviceConnectionRow.CONNECTING
	// The outer 6dp padding comes before background, so the highlight is inset from the menu edge.
	// clickable comes after background, so the ripple stays inside that rounded area.
	Row(
		Modifier.fillMaxWidth()
			.padding(horizontal = 6.dp)
			.background(
				if (connection != DeviceConnectionRow.IDLE) SelectedDevice else Color.Transparent,
				RoundedCornerShape(8.dp),
			)
			.clickable(
				enabled = enabled,
				role = Role.Button,
				onClick = onClick,
			)
			.heightIn(min = 55.dp)
			.padding(horizontal = 8.dp, vertical = 5.dp),
		verticalAlignment = Alignment.CenterVertically,
		horizontalArrangement = Arrangement.spacedBy(9.dp),
	) {
		SettingsBadge(laptopIcon)
		Column(
			Modifier.weight(1f),
			verticalArrangement = Arrangement.Top,
		) {
			Text(
				mac.name,
				color = if (mac.online || committed) ink else muted,
				fontSize = 14.sp,
				fontWeight = FontWeight.SemiBold,
				maxLines = 1,
				overflow = TextOverflow.Ellipsis,
			)
			// The priority order is committed, connecting, failure, offline, occupied, available.
			// A failure message therefore hides the offline label.
			val status = when {
				committed ->
					if (mac.online) "当前连接" else "当前连接 · 离线"
				connecting -> "正在连接…"
				failure != null -> failure
				!mac.online -> "离线"
				occupiedByOther ->
					"${mac.controller?.name} 正在使用"
				else -> "在线，可连接"
			}
			Text(
				status,
				color = when {
					connecting -> accentInk
					failure != null -> amber
					else -> muted
				},
				fontSize = 11.sp,
				lineHeight = 15.sp,
			)
		}
		// The retry and take-over hints show only while rows are enabled, that is, when no attempt
		// is running.
		if (connection != DeviceConnectionRow.IDLE) {
			DeviceConnectionIndicator(connection)
		} else if (failure != null && enabled) {
			Text("重试", color = amber, fontSize = 11.sp)
		} else if (occupiedByOther && enabled) {
			Text("接管", color = accentInk, fontSize = 11.sp)
		}
	}
}

/**
 * connectedDescription becomes the check icon's content description. Passing null makes the icon
 * decorative. IDLE draws nothing.
 */
@Composable
fun DeviceConnectionIndicator(
	connection: DeviceConnectionRow,
	connectedDescription: String? = "当前连接",
) {
	when (connection) {
		DeviceConnectionRow.CONNECTING -> CircularProgressIndicator(
			Modifier.size(16.dp),
			color = accentInk,
			strokeWidth = 2.dp,
		)
		DeviceConnectionRow.CONNECTED -> Icon(
			Icons.Outlined.Check,
			connectedDescription,
			Modifier.size(19.dp),
			accentInk,
		)
		DeviceConnectionRow.IDLE -> Unit
	}
}

@Composable
internal fun DeviceMenuFooter(
	label: String,
	enabled: Boolean = true,
	onClick: () -> Unit,
) {
	// When disabled, the footer ignores taps and its label turns muted.
	Row(
		Modifier.fillMaxWidth()
			.clickable(
				enabled = enabled,
				onClick = onClick,
			)
			.heightIn(min = 41.dp)
			.padding(horizontal = 15.dp),
		verticalAlignment = Alignment.CenterVertically,
		horizontalArrangement = Arrangement.Start,
	) {
		Text(
			label,
			modifier = Modifier.weight(1f),
			color = if (enabled) accentInk else muted,
			fontSize = 13.sp,
		)
		// The chevron depends on an exact label match, so only the devices footer gets an arrow.
		if (label == "我的设备") {
			Icon(
				Icons.AutoMirrored.Outlined.KeyboardArrowRight,
				null,
				Modifier.size(16.dp),
				accentInk,
			)
		}
	}
}
