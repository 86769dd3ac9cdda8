/*
 * Navigation route names are kept here as strings. Constants with braces are route templates, and
 * their placeholders name the arguments. The matching functions build concrete routes by putting
 * values directly into the same paths or query keys, so a template and its builder must be changed
 * together.
 */
package com.quadabex.study.nav

object R {
    const val LAUNCH = "launch"
    const val PROVIDERS = "providers"
    const val PROVIDER_EDIT = "providerEdit?pid={pid}"
    const val BOOK = "book"
    const val SETTINGS = "settings"
    const val ENTRY = "entry?ids={ids}"
    const val RECTIFY = "rectify"
    const val SEARCH = "search" // 全局检索
    const val ANALYSIS = "analysis" // 综合分析
    const val PRACTICE_SCOPE = "practiceScope?kp={kp}&wp={wp}&ref={ref}"
    const val REVIEW_PLAN = "review"
    const val PRACTICE_RUN = "practiceRun/{setId}"
    const val PRACTICE_RESULT = "practiceResult/{setId}"
    const val CAPTURE = "capture?album={album}"
    const val REVIEW_RUN = "reviewRun/{sid}"
    const val REVIEW_RESULT = "reviewResult/{sid}"
    const val HOME = "home"
    const val MEMORY = "memory"
    const val CLASSES = "classes"
    const val ONBOARD = "onboard"
    const val KPMAP = "kpmap"
    const val ERROR_CODES = "errorCodes?code={code}"
    const val BINDINGS = "bindings"
    const val BACKUP = "backup"
    const val COMPANION = "companion"
    const val FEEDBACK = "feedback"
    const val TRASH = "trash"
    const val ABOUT = "about"
    const val STATS = "stats"
    const val EXPORT = "export"
    const val SELFTEST = "selftest"
    const val DETAIL = "detail/{qid}"
    const val ANSWER = "answer/{qid}"
    const val CHAT = "chat/{qid}"

    // 四主 tab
    val tabs = listOf(HOME, BOOK, REVIEW_PLAN, SETTINGS)

    fun detail(id: String) = "detail/$id"

    fun answer(id: String) = "answer/$id"

    fun chat(id: String) = "chat/$id"

    fun reviewRun(sid: String) = "reviewRun/$sid"

    fun reviewResult(sid: String) = "reviewResult/$sid"

    fun practiceRun(setId: String) = "practiceRun/$setId"

    fun practiceResult(setId: String) = "practiceResult/$setId"

    /**
     * The album flag goes into the route as 1 or 0, not true or false.
     */
    fun capture(album: Boolean) = "capture?album=${if (album) 1 else 0}"

    /**
     * With the default empty ids, the route is entry?ids= with an empty argument, not the bare
     * entry path.
     */
    fun entry(ids: String = "") = "entry?ids=$ids"

    /**
     * All three keys are always present, so the defaults produce practiceScope?kp=&wp=&ref=.
     */
    fun practiceScope(
        kp: String = "",
        wp: String = "",
        ref: String = ""
    ) = "practiceScope?kp=$kp&wp=$wp&ref=$ref"

    fun providerEdit(pid: String = "") = "providerEdit?pid=$pid"

    fun errorCodes(code: String = "") = "errorCodes?code=$code"

    /**
     * The companion route takes no arguments, so the constant is returned unchanged.
     */
    fun companion() = COMPANION
}
