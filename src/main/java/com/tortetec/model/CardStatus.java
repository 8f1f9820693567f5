package com.tortetec.model;

/**
 * Card states that StorageModelHelper derives from device replies.
 */
public enum CardStatus {

    // 未插入
    unInsert,

    // 正常录影
    noumal,

    // 卡异常
    unusual,

    // 被锁定的卡（只读模式）
    lock,

    // 满卡
    full
}
