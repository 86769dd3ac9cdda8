/*
 * Keeps questions grouped into semantic clusters in SQLite. Index checks that a question's stored
 * text still matches, saves its embedding and then either adds it to the closest existing cluster
 * or starts a new one. Recompute then rebuilds that cluster's centroid, medoid, member count and
 * status from the members that are still live. Borderline matches are saved as candidates that
 * confirm later accepts or dismisses. Grading writes a cluster's review schedule onto every
 * member's review card. Each write runs inside one SQLite transaction, and nested calls join the
 * outer one.
 */
package com.quadabex.study.semantic

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.quadabex.study.data.AppDatabase
import com.quadabex.study.review.ReviewSchedule
import com.quadabex.study.util.SettingsStore
import com.quadabex.study.util.uuid
import java.security.MessageDigest

class ClusterStore(private val helper: AppDatabase) {
    private val db get() = helper.db()
    /**
     * Names the path the last search took: "sqlite-vec" or "exact-fallback". It stays
     * "uninitialized" until the first search, and it is volatile so other threads see the latest
     * value.
     */
    @Volatile var searchBackend = "uninitialized"
        private set
    /**
     * Holds the exception class and message from the last failed vector search; a later successful
     * search resets it to null.
     */
    @Volatile var searchFailure: String? = null
        private set

    /**
     * By default only active clusters are returned. Sorting by due_at and then id puts the
     * earliest-due cluster first with a stable tie order, and each centroid is decoded using its
     * stored dimension.
     */
    fun clusters(includeArchived: Boolean = false): List<SemanticCluster> =
        db.rawQuery("SELECT * FROM semantic_clusters ${if (includeArchived) "" else "WHERE status='active'"} ORDER BY due_at,id", null).use { c ->
            buildList { while (c.moveToNext()) add(SemanticCluster(
                c.string("id"), c.string("subject_id"), c.string("model_id"),
                VectorMath.decode(c.blob("centroid"), c.int("dimension")), c.string("medoid_id"),
                c.int("member_count"), c.long("due_at"), c.int("interval_idx"),
                c.int("mastery"), c.string("status")
            )) }
        }

    /**
     * Reads the first membership row and then finds that cluster among all clusters, archived ones
     * included. It returns null when the question has no membership or the cluster row is gone.
     */
    fun ofQuestion(id: String) = db.rawQuery("SELECT cluster_id FROM cluster_members WHERE question_id=?", arrayOf(id)).use { c ->
        val cid = if (c.moveToFirst()) c.getString(0) else null
        if (cid == null) null else clusters(true).find { it.id == cid }
    }

    /**
     * Members are listed in the order they were added, with the question id breaking ties.
     */
    fun memberIds(clusterId: String): List<String> = db.rawQuery(
        "SELECT question_id FROM cluster_members WHERE cluster_id=? ORDER BY added_at,question_id",
        arrayOf(clusterId)
    ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    fun candidates(questionId: String): List<ClusterCandidate> {
        // The map holds only active clusters, so candidate rows that point at archived clusters
        // are silently dropped.
        val byId = clusters().associateBy { it.id }
        return db.rawQuery(
            "SELECT cluster_id,similarity FROM cluster_candidates WHERE question_id=? ORDER BY similarity DESC",
            arrayOf(questionId)
        ).use { c ->
            buildList { while (c.moveToNext()) byId[c.getString(0)]?.let { add(ClusterCandidate(it, c.getDouble(1))) } }
        }
    }

    /**
     * Returns false when the question is missing, deleted, or its stem or subject differs from the
     * given text and subject. It returns true once the question is indexed or already was.
     */
    fun index(questionId: String, text: String, subject: String, embedding: Embedding): Boolean =
        transaction {
            val current = db.rawQuery(
                "SELECT stem,subject_id,deleted_at FROM questions WHERE id=?",
                arrayOf(questionId)
            ).use { c -> if (c.moveToFirst() && c.isNull(2)) c.getString(0) to c.getString(1) else null }
            // A missing or deleted question yields null, which never equals the text-subject pair.
            if (current != text to subject) return@transaction false
            val hash = hash(text)
            val currentVector = db.rawQuery(
                "SELECT model_id,content_hash FROM question_vectors WHERE question_id=?",
                arrayOf(questionId)
            ).use { c -> if (c.moveToFirst()) c.getString(0) to c.getString(1) else null }
            // Already indexed with the same model and content.
            if (currentVector == embedding.modelId to hash && ofQuestion(questionId) != null) return@transaction true
            // Clearing the old vector, membership and candidates first lets the insert below
            // succeed. It also recomputes the previous cluster, which may archive it.
            detach(questionId)
            val now = System.currentTimeMillis()
            db.insertOrThrow("question_vectors", null, ContentValues().apply {
                put("question_id", questionId); put("model_id", embedding.modelId)
                put("dimension", embedding.dimension); put("content_hash", hash)
                put("embedding", VectorMath.encode(embedding.values)); put("updated_at", now)
            })

            // Archived clusters are included, so an auto-merge can revive one (recompute sets it
            // active again). Only clusters with the same subject, model and vector length are
            // compared, and the closest comes first.
            val candidates = clusters(true).filter {
                it.subjectId == subject && it.modelId == embedding.modelId &&
                    it.centroid.size == embedding.dimension
            }.map { it to VectorMath.cosine(embedding.values, it.centroid) }
             .sortedByDescending { it.second }
            val strongest = candidates.firstOrNull()
            // Only the strongest match can absorb the question, and only when it rates AUTO_MERGE.
            // Every other result, CONFIRM included, starts a fresh cluster.
            val target = if (strongest != null && VectorMath.assignment(strongest.second) ==
                VectorMath.Assignment.AUTO_MERGE) strongest.first.id else create(subject, embedding, questionId, now)
            db.insertOrThrow("cluster_members", null, ContentValues().apply {
                put("question_id", questionId); put("cluster_id", target); put("added_at", now)
            })
            // The centroid, medoid and count must reflect the member just inserted.
            recompute(target)
            // Borderline matches are kept as candidates for the user to confirm.
            if (strongest != null && VectorMath.assignment(strongest.second) == VectorMath.Assignment.CONFIRM) {
                // Candidates are taken from the list built before the new cluster existed, keeping
                // active ones scoring 0.75 to 0.90 inclusive, at most five, highest first. A
                // conflicting pair is replaced rather than raising.
                candidates.filter { it.second in 0.75..0.90 }.filter { it.first.status=="active" }.take(5).forEach {
                    db.insertWithOnConflict("cluster_candidates", null, ContentValues().apply {
                        put("question_id", questionId); put("cluster_id", it.first.id)
                        put("similarity", it.second); put("created_at", now)
                    }, SQLiteDatabase.CONFLICT_REPLACE)
                }
            }
            true
        }

    /**
     * Seeds the cluster with the question's own vector as centroid and the question as medoid.
     * Member count and status are set by the recompute that index runs right after the membership
     * insert.
     */
    private fun create(subject: String, embedding: Embedding, question: String, now: Long): String {
        val id = uuid()
        db.insertOrThrow("semantic_clusters", null, ContentValues().apply {
            put("id", id); put("subject_id", subject); put("model_id", embedding.modelId)
            put("dimension", embedding.dimension); put("centroid", VectorMath.encode(embedding.values))
            put("medoid_id", question)
            // Uses the question's review-card due date, or now plus two days (2 × 86,400,000 =
            // 172,800,000 ms) when it has no card.
            put("due_at", db.rawQuery("SELECT due_at FROM review_cards WHERE question_id=?", arrayOf(question)).use {
                if (it.moveToFirst()) it.getLong(0) else now + 2 * 86_400_000L
            })
            put("created_at", now); put("updated_at", now)
        })
        return id
    }

    /**
     * Validates every document before writing anything, then re-embeds clustered questions in
     * place, indexes unclustered ones and copies chunk rows. It stops and reports false when a
     * check or an index call fails.
     */
    internal fun publishDocuments(documents: List<PreparedQuestion>): Boolean = transaction {
        // Cluster membership is captured before any write, so the later steps all use this
        // starting state.
        val target = documents.associate { it.id to ofQuestion(it.id) }
        fun matchesCurrent(question: PreparedQuestion): Boolean =
            db.rawQuery("SELECT stem,subject_id,deleted_at FROM questions WHERE id=?", arrayOf(question.id)).use {
                it.moveToFirst() && it.isNull(2) && it.getString(0) == question.text &&
                    it.getString(1) == question.subject
            }
        // Refuse to publish if a question changed or a cluster would end up mixing embedding models.
        documents.forEach { document ->
            if (!matchesCurrent(document)) return@transaction false
            val current = target[document.id] ?: return@forEach
            // A cluster may change model only if the batch holds exactly its current members, all
            // with this document's model. For a cluster {A, B} with only A in the batch, 122–129
            // return false.
            if (current.modelId != document.embedding.modelId) {
                val oldMembers = memberIds(current.id).toSet()
                val publishMembers = documents
                    .filter { target[it.id]?.id == current.id }
                    .map { it.id }
                    .toSet()
                val sameSemanticScope = oldMembers == publishMembers &&
                    documents.filter { it.id in oldMembers }.all { it.embedding.modelId == document.embedding.modelId }
                if (!sameSemanticScope) return@transaction false
            }
        }
        // Existing members keep their cluster; their vector, hash and strategy are rewritten, and
        // the cluster takes on the new model and dimension.
        documents.filter { target[it.id] != null }.forEach { document ->
            val embedding = document.embedding
            db.update("question_vectors", ContentValues().apply {
                put("model_id", embedding.modelId); put("dimension", embedding.dimension)
                put("content_hash", hash(document.text))
                put("embedding", VectorMath.encode(embedding.values))
                put("strategy", "chunks-v2")
                put("updated_at", System.currentTimeMillis())
            }, "question_id=?", arrayOf(document.id))
            db.execSQL(
                "UPDATE semantic_clusters SET model_id=?,dimension=? WHERE id=?",
                arrayOf<Any>(embedding.modelId, embedding.dimension, target[document.id]!!.id)
            )
        }
        // Each affected cluster is recomputed once, after all of its members have their new
        // vectors.
        target.values.filterNotNull().map(SemanticCluster::id).distinct().forEach(::recompute)
        // Unclustered documents go through the normal index path, which may merge them or create
        // clusters.
        documents.filter { target[it.id] == null }.forEach { document ->
            if (!index(document.id, document.text, document.subject, document.embedding)) return@transaction false
            db.execSQL(
                "UPDATE question_vectors SET strategy='chunks-v2' WHERE question_id=?",
                arrayOf(document.id)
            )
        }
        // Chunk rows are replaced per question from the work table. SELECT * relies on both tables
        // having the same column layout.
        documents.forEach { document ->
            db.delete("question_vector_chunks", "question_id=?", arrayOf(document.id))
            db.execSQL(
                "INSERT INTO question_vector_chunks\n                SELECT * FROM semantic_chunk_work WHERE question_id=? ORDER BY ordinal",
                arrayOf(document.id)
            )
        }
        true
    }

    /**
     * A null target only dismisses the question's candidates. The result is the number of
     * candidate rows deleted, and a failed require throws so the transaction rolls back.
     */
    fun confirm(questionId: String, targetId: String?): Int = transaction {
        targetId?.let {
            require(candidates(questionId).any { candidate -> candidate.cluster.id == it }) { "Candidate is no longer available" }
            val current = ofQuestion(questionId)
            val target = clusters().first { it.id == targetId }
            // A move is allowed only between clusters with the same model and subject.
            require(current != null && current.modelId == target.modelId && current.subjectId == target.subjectId)
            db.execSQL("UPDATE cluster_members SET cluster_id=? WHERE question_id=?", arrayOf(targetId, questionId))
            // Both clusters change membership, so both need fresh centroid, medoid and count; the
            // source may become archived.
            recompute(current.id); recompute(targetId)
        }
        db.delete("cluster_candidates", "question_id=?", arrayOf(questionId))
    }

    fun detach(questionId: String): Unit = transaction {
        // The old cluster id must be read before the membership row is deleted, or it could not be
        // recomputed.
        val oldId = ofQuestion(questionId)?.id
        db.delete("question_vectors", "question_id=?", arrayOf(questionId))
        db.delete("cluster_members", "question_id=?", arrayOf(questionId))
        db.delete("cluster_candidates", "question_id=?", arrayOf(questionId))
        oldId?.let(::recompute)
        Unit
    }

    /**
     * Only members that have a vector and an undeleted question count. Ordering by question id
     * makes the medoid index map back to a fixed member.
     */
    private fun recompute(id: String) {
        val rows = db.rawQuery("""SELECT v.question_id,v.embedding,v.dimension FROM question_vectors v
            JOIN cluster_members m ON m.question_id=v.question_id JOIN questions q ON q.id=v.question_id
            WHERE m.cluster_id=? AND q.deleted_at IS NULL ORDER BY v.question_id""", arrayOf(id)).use { c ->
            buildList { while (c.moveToNext()) add(c.getString(0) to VectorMath.decode(c.blob(1), c.int(2))) }
        }
        db.update("semantic_clusters", ContentValues().apply {
            put("member_count", rows.size); put("updated_at", System.currentTimeMillis())
            put("status", if (rows.isEmpty()) "archived" else "active")
            // An emptied cluster is archived with no medoid and keeps its last centroid, and its
            // candidate rows are removed below.
            if (rows.isEmpty()) putNull("medoid_id") else {
                put("centroid", VectorMath.encode(VectorMath.mean(rows.map { it.second })))
                put("medoid_id", rows[VectorMath.medoid(rows.map { it.second })].first)
            }
        }, "id=?", arrayOf(id))
        if (rows.isEmpty()) db.delete("cluster_candidates", "cluster_id=?", arrayOf(id))
    }

    /**
     * Does nothing when the question is not clustered; gradeClusters also skips archived clusters.
     */
    fun gradeQuestion(questionId: String, correct: Boolean) {
        val cluster = ofQuestion(questionId) ?: return
        gradeClusters(setOf(cluster.id), correct)
    }

    fun setMastered(questionId: String, mastered: Boolean) = transaction {
        val cluster = ofQuestion(questionId) ?: return@transaction
        val now = System.currentTimeMillis()
        // Mastered sets mastery 4, interval 5 and due in 30 days; unmastered resets both to 0 with
        // due in 2 days. Member cards get the same values.
        val due = now + (if (mastered) 30 else 2) * 86_400_000L
        db.delete("knowledge_review_progress", "unit_id=?", arrayOf("cluster:${cluster.id}"))
        db.execSQL(
            "UPDATE semantic_clusters SET mastery=?,interval_idx=?,due_at=?,updated_at=? WHERE id=?",
            arrayOf<Any>(if (mastered) 4 else 0, if (mastered) 5 else 0, due, now, cluster.id)
        )
        db.execSQL(
            """UPDATE review_cards SET mastery=?,interval_idx=?,due_at=?
            WHERE question_id IN(SELECT question_id FROM cluster_members WHERE cluster_id=?)""",
            arrayOf<Any>(if (mastered) 4 else 0, if (mastered) 5 else 0, due, cluster.id)
        )
    }

    /**
     * Only active clusters whose id is in the set are graded, and unknown ids are ignored. Each
     * cluster's progress row, keyed "cluster:<id>", is cleared first.
     */
    fun gradeClusters(ids: Set<String>, correct: Boolean) = transaction {
        val now = System.currentTimeMillis()
        val settings = SettingsStore(helper)
        clusters().filter { it.id in ids }.forEach { oldCluster ->
            db.delete("knowledge_review_progress", "unit_id=?", arrayOf("cluster:${oldCluster.id}"))
            val next = ReviewSchedule.next(
                settings.getString("reviewIntensity", "standard"), oldCluster.interval,
                oldCluster.mastery, correct, settings.getBool("wrongDropTwo")
            )
            // The schedule's day count becomes milliseconds; for example, 3 days gives now +
            // 259,200,000.
            val due = now + next.days * 86_400_000L
            db.execSQL(
                """UPDATE semantic_clusters SET interval_idx=?,due_at=?,last_reviewed_at=?,
                review_count=review_count+1,mastery=?,updated_at=? WHERE id=?""",
                arrayOf<Any>(next.index, due, now, next.mastery, now, oldCluster.id)
            )
            db.execSQL(
                """UPDATE review_cards SET due_at=?,interval_idx=?,mastery=?
                WHERE question_id IN(SELECT question_id FROM cluster_members WHERE cluster_id=?)""",
                arrayOf<Any>(due, next.index, next.mastery, oldCluster.id)
            )
        }
        Unit
    }

    fun search(embedding: Embedding, limit: Int = 8, subject: String? = null): List<Pair<String, Double>> {
        // A limit outside 1 to 4096 throws before any query runs.
        require(limit in 1..4096)
        // Any throwable from the vector backend switches to the exact scan and records why; a
        // later success clears it.
        return runCatching {
            helper.vectorSearch(embedding, limit, subject).also {
                searchBackend = "sqlite-vec"
                searchFailure = null
            }
        }.getOrElse {
            searchBackend = "exact-fallback"
            searchFailure = "${it.javaClass.simpleName}: ${it.message}"
            exactSearch(embedding, limit, subject)
        }
    }

    /**
     * Scans every live vector of the same model, and of the subject when one is given. Rows whose
     * dimension differs are skipped, and the rest are ranked by cosine, keeping the top limit.
     */
    internal fun exactSearch(embedding: Embedding, limit: Int, subject: String?): List<Pair<String, Double>> =
        db.rawQuery(
            """SELECT v.question_id,v.embedding,v.dimension FROM question_vectors v
            JOIN questions q ON q.id=v.question_id WHERE q.deleted_at IS NULL AND v.model_id=?
            ${if (subject == null) "" else "AND q.subject_id=?"}""",
            if (subject == null) arrayOf(embedding.modelId) else arrayOf(embedding.modelId, subject)
        ).use { c ->
            buildList {
                while (c.moveToNext()) if (c.int(2) == embedding.dimension)
                    add(c.getString(0) to VectorMath.cosine(embedding.values, VectorMath.decode(c.blob(1), c.int(2))))
            }.sortedByDescending { it.second }.take(limit)
        }

    /**
     * Commits only when the block returns without throwing. Because SQLite transactions nest here,
     * an inner failure also makes the outermost transaction roll back.
     */
    private fun <T> transaction(block: () -> T): T {
        db.beginTransaction()
        return try { block().also { db.setTransactionSuccessful() } } finally { db.endTransaction() }
    }

    /**
     * Lookups by column name throw if the column is absent from the query.
     */
    private fun Cursor.string(s: String) = getString(getColumnIndexOrThrow(s))
    private fun Cursor.int(i: Int) = getInt(i)
    private fun Cursor.int(s: String) = getInt(getColumnIndexOrThrow(s))
    private fun Cursor.long(s: String) = getLong(getColumnIndexOrThrow(s))
    private fun Cursor.blob(i: Int) = getBlob(i)
    private fun Cursor.blob(s: String) = getBlob(getColumnIndexOrThrow(s))

    companion object {
        // The UTF-8 text is hashed with SHA-256 into 64 lowercase hex characters; index compares
        // it with content_hash to skip unchanged questions.
        fun hash(text: String): String = MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
