/*
 * Tracks membership status and payment checkout for whichever account session is currently active,
 * as Compose state. refresh and checkout both call select first, so switching accounts clears the
 * snapshot, busy flag and error. After each network await they compare the captured session token
 * with the active one and drop results for an account no longer selected. Snapshots go through
 * apply, which keeps only the one with the latest server time.
 */
package com.alvefen.mobile.accounts

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.URI
import java.util.concurrent.CancellationException
import org.json.JSONObject

class AccountSubscription(
    private val api: AccountApi,
    private val activeSession: () -> AccountSession?,
) {
    private var ownerToken by mutableStateOf<String?>(null)
    private var snapshot by mutableStateOf<MembershipStatus?>(null)

    /**
     * Membership is account-owned state. Show it only while that account remains
     * selected.
     */
    val status: MembershipStatus?
        get() = snapshot?.takeIf { ownerToken == activeSession()?.token }

    var working by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    /** Incremented each time the user returns from payment. */
    var returnVisit by mutableIntStateOf(0)
        private set

    fun returnedFromPayment() {
        returnVisit++
    }

    fun select(session: AccountSession?) {
        // Reselecting the same token is a no-op, so refresh keeps the shown snapshot until new
        // data arrives.
        if (ownerToken == session?.token) return
        ownerToken = session?.token
        snapshot = null
        working = false
        error = null
    }

    suspend fun refresh(showError: Boolean = false): Boolean {
        val session = activeSession()
        select(session)
        if (session == null) return false
        if (showError) error = null
        return try {
            val data = api.request(
                "subscription?platform=android",
                session = session,
            ) as JSONObject
            // The request suspends; if the user switched accounts meanwhile, the response is
            // discarded.
            if (session.token != activeSession()?.token) return false
            apply(MembershipStatus.from(data))
            true
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            if (session.token != activeSession()?.token) return false
            if (exception is AccountRequestException && exception.status == 404) {
                // A 404 is stored as an empty status with server time 0, so any later response
                // passes apply.
                snapshot = MembershipStatus(0L, null, null, null, null, null, false, false, emptyList(), null)
            } else if (showError) {
                error = "暂时无法读取会员状态，请稍后重试。"
            }
            false
        }
    }

    suspend fun checkout(product: MembershipProduct): String? {
        val session = activeSession() ?: return null
        select(session)
        // Only one checkout runs per account; select clears this flag on account change.
        if (working) return null
        working = true
        error = null
        try {
            val data = api.request(
                "subscription/alipay/orders",
                JSONObject().put("days", product.days),
                session,
            ) as JSONObject
            if (session.token != activeSession()?.token) return null
            apply(MembershipStatus.from(data.getJSONObject("subscription")))
            val checkoutUrl = data.optJSONObject("order")?.opt("checkoutUrl") as? String ?: return null
            return checkoutUrl(checkoutUrl, session.origin)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            if (session.token == activeSession()?.token) {
                error = (exception as? AccountRequestException)?.message
                    ?: "暂时无法打开付款，请稍后重试。"
            }
            return null
        } finally {
            // Skipped after an account switch, since select already reset working and a new
            // account's checkout may own it.
            if (ownerToken == session.token) working = false
        }
    }

    /**
     * Null when no session is active, the order has no link, or the link fails validation.
     */
    fun browserUrl(order: MembershipOrder): String? = order.checkoutUrl
        ?.let { checkoutUrl(it, activeSession()?.origin ?: return null) }

    fun browserUnavailable() {
        error = "此设备没有可用的浏览器。"
    }

    /** Accepts only plain https checkout links on the session's own origin. */
    private fun checkoutUrl(value: String, origin: String): String? {
        val uri = try {
            URI(value)
        } catch (exception: Exception) {
            return null
        }
        val expression = Regex("/alvefen/subscription/checkout/[A-Za-z0-9_-]{43}")
        val ok =
            uri.scheme == "https"
                    && uri.userInfo == null
                    && uri.rawQuery == null
                    && uri.rawFragment == null
                    && uri.rawAuthority == URI(origin).rawAuthority
                    && expression.matches(uri.rawPath.orEmpty())
        return value.takeIf { ok }
    }

    private fun apply(status: MembershipStatus) {
        // Equal server times replace the snapshot; an older one, e.g. 90 against a stored 100, is
        // ignored.
        if (status.serverTime >= (snapshot?.serverTime ?: 0L)) snapshot = status
    }
}
