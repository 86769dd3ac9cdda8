package com.quadabex.study.data

import android.database.Cursor

/** 内置学科：id、学段、名称、颜色。 */
private val SEED_SUBJECTS = listOf(
    listOf("s_math", "初中", "数学", "#42A5F5"),
    listOf("s_physics", "初中", "物理", "#7E57C2"),
    listOf("s_chemistry", "初中", "化学", "#26A69A"),
    listOf("s_biology", "初中", "生物", "#9CCC65"),
    listOf("s_chinese", "初中", "语文", "#E57373"),
    listOf("s_english", "初中", "英语", "#66BB6A"),
    listOf("s_history", "初中", "历史", "#FFA726"),
    listOf("s_geo", "初中", "地理", "#FFA726"),
    listOf("s_politics", "初中", "道法", "#FFA726"),
    listOf("s_hs_math", "高中", "数学", "#42A5F5"),
    listOf("s_hs_physics", "高中", "物理", "#7E57C2"),
    listOf("s_hs_chemistry", "高中", "化学", "#26A69A"),
    listOf("s_hs_english", "高中", "英语", "#66BB6A"),
    listOf("s_uni_math", "大学", "高等数学", "#42A5F5"),
    listOf("s_uni_la", "大学", "线性代数", "#42A5F5"),
    listOf("s_uni_prob", "大学", "概率统计", "#42A5F5"),
    listOf("s_other", "其它", "其它", "#90A4AE"),
    listOf("s_pri_chinese", "小学", "语文", "#E57373"),
    listOf("s_pri_math", "小学", "数学", "#42A5F5"),
    listOf("s_pri_english", "小学", "英语", "#66BB6A"),
    listOf("s_pri_science", "小学", "科学", "#9CCC65"),
    listOf("s_pri_morality", "小学", "道法", "#FFA726")
)

/** 学科 id → 学段。 */
private val SEED_STAGE = SEED_SUBJECTS.associate { it[0] to it[1] }

/** 内置知识点种子。 */
private val BUILTIN_KPS = listOf(
    SeedKp("s_math", "二次函数", "初三", listOf("二次函数图象", "二次函数最值", "配方法")),
    SeedKp("s_math", "一元二次方程", "初三", listOf("判别式", "根与系数关系", "因式分解")),
    SeedKp("s_math", "不等式", "初二", listOf("一元二次不等式", "绝对值不等式")),
    SeedKp("s_math", "三角形", "初二", listOf("全等三角形", "相似三角形", "勾股定理")),
    SeedKp("s_physics", "力学", "初二", listOf("受力分析", "牛顿第二定律", "摩擦力")),
    SeedKp("s_physics", "电学", "初三", listOf("欧姆定律", "串并联电路", "电功率")),
    SeedKp("s_chemistry", "化学方程式", "初三", listOf("配平", "质量守恒")),
    SeedKp("s_chemistry", "物质构成", "初三", listOf("原子结构", "元素周期表")),
    SeedKp("s_english", "语法", "初二", listOf("时态", "从句", "非谓语动词")),
    SeedKp("s_chinese", "阅读理解", "初一", listOf("主旨概括", "词句赏析")),
    SeedKp("s_hs_math", "导数", "高二", listOf("导数计算", "单调性", "极值最值")),
    SeedKp("s_hs_physics", "电磁学", "高二", listOf("电场", "磁场", "电磁感应")),
    SeedKp("s_uni_math", "极限与连续", "大一", listOf("极限计算", "连续性")),
    SeedKp("s_uni_la", "矩阵", "大一", listOf("矩阵运算", "行列式", "特征值")),
    SeedKp("s_pri_math", "整数运算", "二年级", listOf("加减法", "乘除法", "混合运算")),
    SeedKp("s_pri_chinese", "拼音与识字", "一年级", listOf("声母韵母", "整体认读", "笔顺")),
    SeedKp("s_pri_english", "基础词汇", "三年级", listOf("日常问候", "数字与颜色", "家庭成员"))
)

// Cursor 按列名取值的扩展。
fun Cursor.str(c: String): String = getString(getColumnIndexOrThrow(c)) ?: ""
/**
 * Unlike str, this keeps NULL apart from an empty string. Like every helper here, an unknown
 * column name throws instead of returning -1.
 */
fun Cursor.strOrNull(c: String): String? =
    getColumnIndexOrThrow(c).let { if (isNull(it)) null else getString(it) }
/**
 * There is no null check, so this is meant for columns that always hold a value, such as
 * createdAt.
 */
fun Cursor.long_(c: String): Long = getLong(getColumnIndexOrThrow(c))
/**
 * isNull is checked before reading because getLong gives no null, so a NULL column would look like
 * a real number.
 */
fun Cursor.longOrNull(c: String): Long? =
    getColumnIndexOrThrow(c).let { if (isNull(it)) null else getLong(it) }
/**
 * Also has no null check; used for fields like version and token counts.
 */
fun Cursor.int_(c: String): Int = getInt(getColumnIndexOrThrow(c))
/**
 * Any nonzero integer reads as true, so 1, -1 and 2 all give true and only 0 gives false.
 */
fun Cursor.bool(c: String): Boolean = getInt(getColumnIndexOrThrow(c)) != 0
