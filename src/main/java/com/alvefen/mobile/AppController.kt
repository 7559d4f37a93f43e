/*
 * Holds sets of upload-progress and uncertain-send markers, and the gate that decides whether a
 * new draft may start from a snapshot.
 */
package com.alvefen.mobile

private val uploadInProgress = setOf(DeliveryStatus.UPLOADING, DeliveryStatus.UPLOAD_WAITING)
private val legacyUncertainSend = listOf("尚未确认", "结果未知", "Codex 请求超时", "Codex 连接已断开", "电脑服务处理失败", "did not receive the follow-up")

/**
 * A null online value counts as offline, and both ids must appear in the snapshot's lists.
 */
internal fun Snapshot.canStartDraft(online: Boolean?, hasDraft: Boolean, projectId: String?, agentId: String?): Boolean {
    return online == true && !hasDraft && writableProjects.any { it.id == projectId } &&
        creatableAgents.any { it.id == agentId }
}
