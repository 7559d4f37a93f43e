/*
 * Holds one user message the phone is sending, from upload through the desktop's receipt, as an
 * immutable value whose status and flags change only by copy. The derived properties combine
 * status with attachments, queue flags and mode flags to decide what the card shows and which
 * actions it offers: restoring a draft, editing, retrying, or blocking another send. applyReceipt
 * asks MobileDelivery for a ReceiptState and maps it to a new copy, while matchesUser and
 * canQueryReceipt also hand their decisions to MobileDelivery. No method changes this instance, so
 * callers must keep the copy that is returned.
 */
package com.alvefen.mobile

import android.graphics.Bitmap
import com.alvefen.shared.MobileDelivery
import com.alvefen.shared.ReceiptState

/**
 * @property uploadedBytes 已上传的字节数，供「上传中」展示。
 * @property startsConversation 发送前原本没有会话的新对话。
 * @property modeSend 本条消息是模式发送。
 * @property continuedTo 本条消息续接到的新会话 ref。
 * @property mode 本条消息所承载的工作模式。
 */
data class OutgoingMessage(
    val id: String,
    val requestId: String,
    val text: String,
    val timestampMs: Long,
    val choice: ModelChoice,
    val priorUserKeys: Set<String>,
    val status: DeliveryStatus = DeliveryStatus.SENDING,
    val queueId: String? = null,
    val canEditQueue: Boolean = false,
    val canCancelQueue: Boolean = false,
    // 已被 Mac 接受但首个发送快照还没回来：继续由这张用户卡承载助手反馈。
    val awaitingSnapshot: Boolean = false,
    // Mac 已确认此发送请求进入队列或直接直发。
    val queueAdmitted: Boolean = false,
    val turnId: String? = null,
    val messageId: String? = null,
    // 服务端时间线中对应这条用户消息的 key。
    val serverKey: String? = null,
    val error: String? = null,
    val attachments: List<AttachmentInfo> = emptyList(),
    // 附件的缩略图位图，供「上传中」展示。
    val thumbnails: Map<String, Bitmap> = emptyMap(),
    val uploadedBytes: Long = 0L,
    val mode: ConversationMode? = null,
    val startsConversation: Boolean = false,
    /** 续延确认后的发送意图。 */
    val resumeOnSend: Boolean = false,
    /** 本次发送的临时入队豁免。 */
    val sendNowUnconfirmed: Boolean = false,
    val tracksQueuedMode: Boolean = false,
    val modeSend: Boolean = false,
    val continuedTo: SessionRef? = null,
    val awaitingModePreparation: Boolean = false,
    /**
     * 附件已被标记为不可恢复；此时不允许恢复草稿或编辑。
     */
    val attachmentsUnavailable: Boolean = false,
    /**
     * 提交发送时的 Mac 房间；未提交发送时为 null。
     */
    val submissionRoom: String? = null,
    val composerVisit: Long? = null,
    val modelSettingsConflict: Boolean = false,
) {
    /** 未记录提交房间、没有当前房间，或两个房间允许补查时，才可查询回执。 */
    fun canQueryReceipt(activeRoom: String?): Boolean =
        submissionRoom == null || activeRoom == null ||
            MobileDelivery.canQueryRoomReceipt(submissionRoom, activeRoom)

    /** 续延首发或模式发送期望收到发送回执。 */
    val expectsSendReceipt: Boolean get() = resumeOnSend || modeSend

    /**
     * The thinking indicator shows while the message is sending. After SENT it shows only until
     * the first send snapshot arrives; once awaitingSnapshot is cleared, SENT alone no longer
     * shows it.
     */
    val showPendingThinking: Boolean
        get() = status == DeliveryStatus.SENDING ||
            (status == DeliveryStatus.SENT && awaitingSnapshot)

    /** 非续延发送在上传或等待回复时需要确认回复。 */
    val pendingReplyConfirmation: Boolean
        get() = !resumeOnSend && (status == DeliveryStatus.UPLOADING || showPendingThinking)

    /**
     * A draft can be restored only while the attachments are still usable. That covers any
     * cancelled message, and a failed one that tracked a queued mode or has an explicit model
     * choice. For example, FAILED with an implicit choice and no queued-mode tracking is not
     * restorable, though it may still be editable.
     */
    val canRestoreDraft: Boolean
        get() = !attachmentsUnavailable && (
            status == DeliveryStatus.CANCELLED || (
                status == DeliveryStatus.FAILED &&
                    (tracksQueuedMode || choice.isExplicit)
                )
            )

    /**
     * Editing widens canRestoreDraft. A failed message is also editable if it was a resume send or
     * has no attachments. A queued message is editable only with no attachments, edit permission
     * from the receipt, and a queue id. attachmentsUnavailable overrides every branch.
     */
    val editable: Boolean
        get() = !attachmentsUnavailable && (
            canRestoreDraft ||
                (
                    status == DeliveryStatus.FAILED &&
                        (resumeOnSend || attachments.isEmpty())
                    ) ||
                (
                    attachments.isEmpty() &&
                        status == DeliveryStatus.QUEUED &&
                        canEditQueue &&
                        queueId != null
                    )
            )

    /** 带附件的失败发送可重发相同附件。 */
    val retryAttachmentSend: Boolean
        get() = attachments.isNotEmpty() &&
            status == DeliveryStatus.FAILED &&
            !tracksQueuedMode &&
            !choice.isExplicit

    /**
     * This stays true while a queued-mode send still holds its queue id. RECEIVED and FAILED
     * receipts clear queueId, which ends this state.
     */
    val awaitingQueuedModeResult: Boolean
        get() = tracksQueuedMode && queueId != null

    /** 失败原因是桌面队列沿用原会话的工作模式时，重试不再携带本条模式。 */
    val retryFollowingMacMode: Boolean
        get() = status == DeliveryStatus.FAILED &&
            mode != null &&
            error?.startsWith("桌面队列沿用原会话的工作模式") == true

    /**
     * Example: a FAILED message with a mode, whose error starts with the desktop-queue prefix,
     * retries with a null mode. Any other failure keeps its mode.
     */
    val modeForRetry: ConversationMode?
        get() = mode.takeUnless { retryFollowingMacMode }

    /**
     * This covers all three upload-phase statuses, so a failed upload (UPLOAD_FAILED) still counts
     * as uploading.
     */
    val uploading: Boolean
        get() = status in setOf(
            DeliveryStatus.UPLOADING,
            DeliveryStatus.UPLOAD_WAITING,
            DeliveryStatus.UPLOAD_FAILED,
        )

    /** 投递结果尚未确认的状态。 */
    val awaitingDeliveryConfirmation: Boolean
        get() = status == DeliveryStatus.UNCONFIRMED ||
            status == DeliveryStatus.LEFT_QUEUE ||
            status == DeliveryStatus.RESUME_UNKNOWN

    /** 期望回执的发送在上传、发送或续延未定时阻止再次发送。 */
    val blocksSendForResume: Boolean
        get() = expectsSendReceipt &&
            status in setOf(
                DeliveryStatus.UPLOADING,
                DeliveryStatus.UPLOAD_WAITING,
                DeliveryStatus.SENDING,
                DeliveryStatus.RESUMING,
                DeliveryStatus.RESUME_UNKNOWN,
            )

    /** 已发送或已排队即视为续发被受理。 */
    val resumeDeliveryAccepted: Boolean
        get() = status == DeliveryStatus.SENT ||
            status == DeliveryStatus.QUEUED

    /** 判定一条从转录中出现的 user 消息是不是这条待发送消息的回显，避免重复显示。
     *  委托给 [MobileDelivery.matchesUserMessage]。 */
    fun matchesUser(message: TimelineMessage): Boolean = MobileDelivery.matchesUserMessage(
        requestId,
        modeSend,
        messageId,
        message.role,
        message.clientId,
        message.id,
    )

    /** [sameRoom] 表示发起刷新时的房间与回包后的当前房间是否相同。 */
    fun applyReceipt(
        receipt: QueueReceipt?,
        sameRoom: Boolean = true,
        /** 官方会话历史已精确匹配本发送。 */
        exactHistory: Boolean = false,
    ): OutgoingMessage = when (
        MobileDelivery.deliveryEvidence(exactHistory, sameRoom, receipt?.status)
    ) {
        // An unconfirmed send-now exemption ignores a QUEUED verdict and leaves the message
        // unchanged. Otherwise queueId and canCancelQueue are kept exactly as they were.
        ReceiptState.QUEUED -> if (sendNowUnconfirmed) this else copy(
            status = DeliveryStatus.QUEUED,
            // 只有回执允许编辑时才保留编辑权限。
            canEditQueue = receipt?.canEdit == true,
            queueAdmitted = true,
            error = null,
        )
        // On delivery the queue id and the exemption are dropped. A queued-mode send counts as
        // admitted even if no QUEUED receipt was seen before. awaitingSnapshot is left untouched,
        // so the thinking indicator can continue until the snapshot arrives.
        ReceiptState.RECEIVED -> copy(
            status = DeliveryStatus.SENT,
            queueId = null,
            queueAdmitted = queueAdmitted || tracksQueuedMode,
            error = null,
            sendNowUnconfirmed = false,
        )
        // Failure clears every queue permission and the snapshot wait. It also marks the send as
        // admitted, so a later UNCONFIRMED verdict becomes LEFT_QUEUE. A fixed message is used
        // when the receipt is null or carries no error.
        ReceiptState.FAILED -> copy(
            status = DeliveryStatus.FAILED,
            queueId = null, canEditQueue = false, canCancelQueue = false,
            awaitingSnapshot = false,
            queueAdmitted = true,
            error = receipt?.error ?: "Claude 未能按所选模式发送。",
            sendNowUnconfirmed = false,
        )
        // 回执无法证实投递：已入队的标记为离开队列，否则标记为未确认；两者都收回编辑权限。
        ReceiptState.UNCONFIRMED -> when {
            // Only a send the desktop admitted, with no pending send-now exemption, becomes
            // LEFT_QUEUE. For example, queueAdmitted true with sendNowUnconfirmed true falls to
            // UNCONFIRMED, and the else branch keeps the existing error text.
            queueAdmitted && !sendNowUnconfirmed -> copy(
                status = DeliveryStatus.LEFT_QUEUE,
                canEditQueue = false,
                error = null,
            )
            else -> copy(
                status = DeliveryStatus.UNCONFIRMED,
                canEditQueue = false,
            )
        }
        // With no evidence either way, the same instance is returned unchanged.
        null -> this
    }
}
