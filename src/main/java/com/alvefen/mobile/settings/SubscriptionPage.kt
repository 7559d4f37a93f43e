/*
 * Renders the membership settings page in Compose from an AccountSubscription. It shows status
 * rows with formatted end dates, then one of three things: a pending order with a resume-payment
 * link, a list of purchasable products, or a note that purchase is closed. Tapping a product opens
 * a confirmation dialog. Confirming calls checkout and passes the returned URL to openPayment,
 * which starts a browser intent. The page calls refresh(true) when it first composes and whenever
 * returnVisit changes, and shows a spinner while a request runs or before any status arrives.
 */
package com.alvefen.mobile.settings

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.DateFormat
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvefen.mobile.accounts.AccountSubscription
import com.alvefen.mobile.accounts.MembershipProduct
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Formats an epoch-millisecond timestamp with the device's locale date format and its 12/24-hour
 * time format, joined by one space.
 */
internal fun membershipEnd(context: Context, expires: Long): String {
    val date = Date(expires)
    return DateFormat.getDateFormat(context).format(date) + " " +
        DateFormat.getTimeFormat(context).format(date)
}

// Formats an amount given in fen as yuan, e.g. 1990 -> "¥19.90".
private fun displayPrice(fen: Int): String {
    // Integer division keeps whole yuan, and the remainder is zero-padded to two digits, so 5
    // gives "¥0.05" and 1200 gives "¥12.00".
    return "\u00a5${fen / 100}.${(fen % 100).toString().padStart(2, '0')}"
}

@Composable
internal fun SubscriptionContent(subscription: AccountSubscription) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val status = subscription.status
    val order = status?.pending
    // Holds the product awaiting confirmation; while it is non-null, the dialog at the end of this
    // function is shown.
    var selected by remember { mutableStateOf<MembershipProduct?>(null) }
    val returnVisit = subscription.returnVisit
    // Refresh the status whenever the page is shown again.
    LaunchedEffect(subscription, returnVisit) { subscription.refresh(true) }

    SettingsGroup {
        // Branch order sets precedence: an active membership wins over a scheduled start, which
        // wins over an expiry. The label stays null until status has loaded.
        val subscriptionState = when {
            status == null -> null
            status.activeUntil != null -> "会员有效"
            status.nextStartsAt != null -> "待生效"
            status.expiredAt != null -> "已到期"
            else -> "未开通"
        }
        SettingsEntry(label = "AlveFen 会员", icon = SubscriptionIcon, detail = subscriptionState)
        status?.activeUntil?.let { value ->
            SettingsDivider()
            SettingsEntry(label = "有效期至", detail = membershipEnd(context, value))
        }
        status?.nextStartsAt?.let { value ->
            SettingsDivider()
            SettingsEntry(label = "已购会员生效时间", detail = membershipEnd(context, value))
        }
        status?.appleUntil?.let { value ->
            SettingsDivider()
            SettingsEntry(label = "Apple 订阅", icon = SubscriptionIcon, detail = membershipEnd(context, value))
        }
        status?.alipayUntil?.let { value ->
            SettingsDivider()
            SettingsEntry(label = "支付宝会员", icon = SubscriptionIcon, detail = membershipEnd(context, value))
        }
    }
    Text(
        text = "会员可在手机上发消息、新建会话、批准执行和管理待发队列。同一 " +
            "AlveFen 账号可在 iOS 和安卓使用。",
        color = SettingsSecondary,
        fontSize = 13.sp
    )

    // An open order replaces the product list, so the page offers no new checkout while one is
    // pending.
    if (order != null) {
        SettingsGroup(title = "待确认订单") {
            SettingsEntry(
                label = "${order.product.days} 天",
                icon = SubscriptionIcon,
                detail = displayPrice(order.product.amountFen)
            )
            // The resume row appears only when browserUrl returns a URL for this order.
            val url = subscription.browserUrl(order)
            if (url != null) {
                SettingsDivider()
                SettingsEntry(
                    label = "继续付款",
                    icon = SubscriptionIcon,
                    onClick = { openPayment(context, subscription, url) }
                )
            }
        }
        Text(
            text = "支付宝确认后，会员状态会自动更新。",
            color = SettingsSecondary,
            fontSize = 13.sp
        )
    } else if (status != null && status.canPurchase) {
        SettingsGroup(title = if (status.alipayUntil != null) "选择续订期限" else "选择会员期限") {
            // A divider is drawn before every row except the first, so it only separates rows.
            status.products.forEachIndexed { index, product ->
                if (index != 0) SettingsDivider()
                SettingsEntry(
                    label = "${product.days} 天",
                    icon = SubscriptionIcon,
                    detail = displayPrice(product.amountFen),
                    onClick = { if (!subscription.working) selected = product }
                )
            }
        }
        Text(
            text = "支付宝单次付款，到期后可手动续购。",
            color = SettingsSecondary,
            fontSize = 13.sp
        )
    } else if (status != null && status.activeUntil == null) {
        Text("购买暂未开放。", color = SettingsSecondary, fontSize = 13.sp)
    }

    SettingsGroup {
        SettingsEntry(
            label = "刷新订阅状态",
            icon = Icons.Outlined.Refresh,
            onClick = { scope.launch { subscription.refresh(true) } }
        )
    }
    // The spinner also covers the first load, before any status arrives, unless that load has
    // already reported an error.
    if (subscription.working || (status == null && subscription.error == null)) {
        CircularProgressIndicator(modifier = Modifier.padding(8.dp))
    }
    subscription.error?.let { Text(text = it, color = SettingsInk, fontSize = 13.sp) }

    // The dialog adds a renewal sentence only when an Alipay end date exists; otherwise the empty
    // string adds nothing.
    selected?.let { product ->
        val renewal = status?.alipayUntil?.let {
            "将从 ${membershipEnd(context, it)} 起继续计算。"
        } ?: ""
        AlertDialog(
            onDismissRequest = { selected = null },
            title = { Text("确认付款") },
            text = { Text("AlveFen 会员 ${product.days} 天，单次支付 ${displayPrice(product.amountFen)}。$renewal") },
            confirmButton = {
                TextButton(onClick = {
                    selected = null
                    scope.launch {
                        // selected was cleared before this coroutine started, so the dialog closes
                        // at once. A null checkout result opens nothing.
                        subscription.checkout(product)?.let { openPayment(context, subscription, it) }
                    }
                }) { Text("跳转支付宝") }
            },
            dismissButton = { TextButton(onClick = { selected = null }) { Text("取消") } }
        )
    }
}

private fun openPayment(context: Context, subscription: AccountSubscription, url: String) {
    try {
        // CATEGORY_BROWSABLE limits the match to activities that accept links opened from a
        // browser.
        val browser = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        context.startActivity(browser)
    } catch (_: ActivityNotFoundException) {
        // Reached when no installed activity can handle the intent, so the subscription model is
        // told that no browser was available.
        subscription.browserUnavailable()
    }
}
