package com.quadabex.study.data

/**
 * 一张「复习卡」：一道题的掌握度、间隔档位、到期时间与复习统计。
 */
data class ReviewCard(
    val questionId: String,
    val mastery: Int,
    val intervalIdx: Int,        // 当前间隔档位
    val dueAt: Long,             // 下次到期时间
    val lastReviewedAt: Long?,   // 最后一次复习时间
    val reviewCount: Int,        // 累计复习次数
    val rightCount: Int,
    val wrongCount: Int,
    val streak: Int,             // 连对数
    val pinnedToday: Boolean,    // 今日已 Pin
    val suspended: Boolean,      // 已暂停
)
