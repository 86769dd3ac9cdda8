package com.quadabex.study.data

/** 题目列表排序方式 */
enum class SortMode {
    RECENT,      // 最新加入
    WRONG_COUNT, // 错次最多
    LOW_MASTERY, // 熟练度最低
    DUE_SOON,    // 到期最近
    RANDOM       // 随机
}
