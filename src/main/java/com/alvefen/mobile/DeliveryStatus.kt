/*
 * Lists the delivery states an outgoing message can be in, each paired with a user-facing label.
 */
package com.alvefen.mobile

enum class DeliveryStatus(val label: String) {
    CANCELLED("已取消"),
    SENDING("发送中"),
    QUEUED("排队中"),
    UPDATING("更新中"),
    UPLOADING("上传附件中"),
    UPLOAD_WAITING("等待重新连接"),
    UPLOAD_FAILED("附件上传失败"),
    UNCONFIRMED("待确认送达"),
    LEFT_QUEUE("已离开队列 · 送达未知"),
    SENT("已发送"),
    FAILED("发送失败"),
    RESUMING("正在电脑上恢复…"),
    RESUME_UNKNOWN("等待确认是否送达");
}
