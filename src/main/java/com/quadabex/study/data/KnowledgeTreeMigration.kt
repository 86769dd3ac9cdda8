/*
 * Rewrites the question_knowledge table so that questions link only to leaf knowledge points, then
 * guarantees every question with a subject a leaf link in that subject. It first snapshots the
 * knowledge points, each question's subject and all existing links into memory. Each link is then
 * dropped, kept or replaced by links to the leaves below its point. Finally, questions still
 * without a leaf link get a per-subject fallback leaf and a fallback path row. The local
 * fallbackLeaf helper and its cache are shared across that last loop, so each subject's fallback
 * points are created at most once per run.
 */
package com.quadabex.study.data

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quadabex.study.util.uuid

object KnowledgeTreeMigration {
    // Moves question links on inner knowledge points down to their leaves and gives every
    // question without a leaf link in its subject a fallback leaf.
    fun backfill(db: SQLiteDatabase) {
        data class Node(
            val id: String,
            val parentId: String?,
            val subjectId: String,
            val stage: String,
            val name: String
        )

        // Loaded once up front. Points created later by fallbackLeaf are not in this list, which
        // is why fallbackLeaf keeps its own cache.
        val nodes = db.rawQuery("SELECT id,parent_id,subject_id,stage,name FROM knowledge_points", null).use { c ->
            val list = mutableListOf<Node>()
            while (c.moveToNext()) list += Node(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4))
            list
        }
        val byId = nodes.associateBy { it.id }
        // Root points are grouped under the null key, and a point absent as a key has no children,
        // so it is treated as a leaf.
        val children = nodes.groupBy { it.parentId }
        val subjects = db.rawQuery("SELECT id,subject_id FROM questions", null).use { c ->
            val map = mutableMapOf<String, String?>()
            while (c.moveToNext()) map[c.getString(0)] = c.getString(1)
            map
        }
        val fallbackCache = mutableMapOf<String, String>()
        // All links are read into a list before any are changed, so the deletes and inserts below
        // never run against an open cursor on the same table.
        val rows = db.rawQuery("SELECT question_id,kp_id,weight,source FROM question_knowledge", null).use { c ->
            val list = mutableListOf<List<String>>()
            while (c.moveToNext()) list += listOf(c.getString(0), c.getString(1), c.getString(2), c.getString(3))
            list
        }
        for (row in rows) {
            val questionId = row[0]
            val node = byId[row[1]]
            val subjectId = subjects[questionId]
            // A link is removed when its point is unknown, its question has no subject row or
            // value, or the point belongs to another subject.
            if (node == null || subjectId == null || node.subjectId != subjectId) {
                db.delete("question_knowledge", "question_id=? AND kp_id=?", arrayOf(questionId, row[1]))
                continue
            }

            // A point with no children is already a leaf, so its link is left unchanged.
            val descendants = children[node.id].orEmpty()
            if (descendants.isEmpty()) {
                continue
            }
            val leaves = mutableListOf<Node>()
            // This is a breadth-first walk. For example, if A has children B and C, and B has
            // child D, the leaves found are C and then D.
            val stack = ArrayDeque<Node>()
            stack += node
            while (stack.isNotEmpty()) {
                val n = stack.removeFirst()
                val kids = children[n.id].orEmpty()
                if (kids.isEmpty()) leaves += n else stack.addAll(kids)
            }
            // The link to the inner point is removed and replaced by one link per leaf, each
            // copying the original weight and source.
            db.delete("question_knowledge", "question_id=? AND kp_id=?", arrayOf(questionId, node.id))
            for (leaf in leaves) {
                val v = ContentValues().apply {
                    put("question_id", questionId)
                    put("kp_id", leaf.id)
                    // The weight is read back as a string, so a value that does not parse becomes
                    // 1.0.
                    put("weight", row[2].toDoubleOrNull() ?: 1.0)
                    put("source", row[3])
                }
                // When the leaf link was not inserted because of a conflict, a manual source
                // overwrites the existing row's source and weight. Other sources leave the
                // existing row as it is.
                if (db.insertWithOnConflict("question_knowledge", null, v, SQLiteDatabase.CONFLICT_IGNORE) == -1L && row[3] == "manual") {
                    db.execSQL(
                        "UPDATE question_knowledge SET source='manual',weight=? WHERE question_id=? AND kp_id=?",
                        arrayOf<Any>(row[2].toDoubleOrNull() ?: 1.0, questionId, leaf.id)
                    )
                }
            }
        }

        // Returns the "待AI归类" leaf under the subject's root "待分类" point, creating both if needed.
        fun fallbackLeaf(subjectId: String): String {
            fallbackCache[subjectId]?.let { return it }
            // When the subject has no row, the stage is stored as an empty string.
            val stage = db.rawQuery("SELECT stage FROM subjects WHERE id=?", arrayOf(subjectId)).use { if (it.moveToFirst()) it.getString(0) else "" }
            val inbox = nodes.firstOrNull { it.subjectId == subjectId && it.parentId == null && it.name == "待分类" }?.id
                ?: uuid().also { id ->
                    db.insertOrThrow("knowledge_points", null, ContentValues().apply {
                        put("id", id); put("stage", stage); put("subject_id", subjectId); put("name", "待分类")
                        put("order_no", 900); put("builtin", 0); put("grade", ""); put("custom_owner", "knowledge-tree")
                    })
                }
            // The leaf is looked up in the database rather than in the snapshot, so a leaf created
            // in an earlier run is reused.
            val leaf = db.rawQuery("SELECT id FROM knowledge_points WHERE parent_id=? AND name='待AI归类' LIMIT 1", arrayOf(inbox)).use { if (it.moveToFirst()) it.getString(0) else null } ?: uuid().also { id ->
                db.insertOrThrow("knowledge_points", null, ContentValues().apply {
                    put("id", id); put("parent_id", inbox); put("stage", stage); put("subject_id", subjectId); put("name", "待AI归类")
                    put("order_no", 900); put("builtin", 0); put("grade", ""); put("custom_owner", "knowledge-tree")
                })
            }
            fallbackCache[subjectId] = leaf
            return leaf
        }

        for ((questionId, subjectId) in subjects) {
            // This checks whether the question already has a link to a childless point in its own
            // subject.
            val source = db.rawQuery(
                "SELECT 1 FROM question_knowledge qk\n                JOIN knowledge_points kp ON kp.id=qk.kp_id\n                WHERE qk.question_id=? AND kp.subject_id=? AND NOT EXISTS(\n                    SELECT 1 FROM knowledge_points child WHERE child.parent_id=kp.id) LIMIT 1",
                arrayOf(questionId, subjectId)
            ).use { it.moveToFirst() }
            if (!source) {
                val fallback = fallbackLeaf(subjectId!!)
                val relation = ContentValues().apply {
                    put("question_id", questionId)
                    put("kp_id", fallback)
                    put("weight", 1.0)
                    put("source", "fallback")
                }
                db.insertWithOnConflict("question_knowledge", null, relation, SQLiteDatabase.CONFLICT_IGNORE)
                val path = ContentValues().apply {
                    put("question_id", questionId)
                    put("path", "待分类 / 待AI归类")
                    put("source", "fallback")
                    put("updated_at", System.currentTimeMillis())
                }
                // An existing path row for the question is kept because of the conflict-ignore
                // insert.
                db.insertWithOnConflict("question_paths", null, path, SQLiteDatabase.CONFLICT_IGNORE)
            }
        }
    }
}
