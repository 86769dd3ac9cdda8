package com.quadabex.study.ai

/** 任务持久化端口。 */
interface AiTaskPersistence {
    /** 未完成的任务快照。 */
    fun unfinished(): List<AiTaskSnapshot>

    /** 写入任务快照，返回是否保存成功。 */
    fun save(task: AiTaskSnapshot): Boolean

    /** [owner] 的最新快照。 */
    fun latest(owner: String): AiTaskSnapshot?

    /** 撤销 [owner] 的记录；默认不做任何处理。 */
    fun revoke(owner: String) {}
}
