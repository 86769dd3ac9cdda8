/*
 * Finds stored questions relevant to a free-text query by mixing keyword and embedding similarity.
 * Knowledge points named in the query, plus their descendants, narrow the candidates. Each
 * candidate is scored by BM25 and by the best cosine match among its stored vectors. Results come
 * back as citations ranked by the hybrid score.
 */
package com.quadabex.study.review

import com.quadabex.study.data.Repo
import com.quadabex.study.semantic.LocalEmbedder
import com.quadabex.study.memory.PalaceAlgorithms
import com.quadabex.study.semantic.VectorMath

class StudyRetriever(private val repo: Repo, private val embedder: LocalEmbedder) {
    fun search(query:String, limit:Int=5):List<StudyCitation> {
        if (query.isBlank()) return emptyList()
        // Names shorter than two characters are skipped, and names are matched ignoring case.
        val kps=repo.kps(); val ids=kps.filter { it.name.length>=2 && query.contains(it.name,true) }.map { it.id }.toMutableSet()
        // Expand the matched knowledge points to all of their descendants
        if (ids.isNotEmpty()) { var changed:Boolean; do { changed=false; kps.filter { it.parentId in ids }.forEach { if (ids.add(it.id)) changed=true } } while (changed) }
        val db=repo.db.db()
        // A null set means no filter. Chunks of 500 cap the bound parameters per query. If matched
        // points link to no questions, the set is empty and the search returns nothing.
        val allowed=if (ids.isEmpty()) null else ids.chunked(500).flatMap {
            db.rawQuery("SELECT DISTINCT question_id FROM question_knowledge WHERE kp_id IN (${it.joinToString{"?"}})",it.toTypedArray()).use { c->buildList<String?>{while(c.moveToNext())add(c.getString(0))} }
        }.toSet()
        val pool=repo.questionsForAnalysis(limit = 10_000).filter { allowed==null || it.id in allowed }
        if(pool.isEmpty())return emptyList()
        val lexical=PalaceAlgorithms.bm25(query,pool.map{it.stem+" "+it.kpNames.joinToString(" ")})
        // If embedding throws, ranking falls back to lexical scores only.
        val queryVector=runCatching{embedder.embedQuestion(query)}.getOrNull()
        // Both whole-question vectors and chunk vectors are read. Chunk rows count only when their
        // content_hash matches the question's current vector.
        val semantic=if(queryVector==null)emptyMap() else db.rawQuery("""SELECT question_id,embedding,dimension FROM question_vectors WHERE model_id=?
UNION ALL SELECT c.question_id,c.embedding,c.dimension FROM question_vector_chunks c JOIN question_vectors v ON v.question_id=c.question_id AND v.model_id=c.model_id AND v.content_hash=c.content_hash WHERE c.model_id=?""",arrayOf(queryVector.modelId,queryVector.modelId)).use { c->
            buildMap<String, Double> { while(c.moveToNext()){ if(c.getInt(2)==queryVector.dimension)put(c.getString(0),maxOf(this[c.getString(0)]?:-1.0,VectorMath.cosine(queryVector.values,VectorMath.decode(c.getBlob(1),c.getInt(2))))) } }
        }
        // The limit is clamped to 1..10, so a limit of 0 still returns one citation.
        return pool.mapIndexedNotNull { i,q->
            val semanticScore=semantic[q.id]
            // A question with a lexical score of 0 survives only on a cosine of at least 0.45,
            // e.g. 0.5 stays and 0.4 is dropped.
            if(lexical[i]<=0.0&&(semanticScore==null||semanticScore<.45))return@mapIndexedNotNull null
            // Several paths are joined with a full-width semicolon. With no paths, the question's
            // knowledge-point names are used.
            val path=db.rawQuery("SELECT path FROM question_paths WHERE question_id=? ORDER BY path",arrayOf(q.id)).use{c->buildList<String?>{while(c.moveToNext())add(c.getString(0))}}.joinToString("；").ifBlank{q.kpNames.joinToString(" / ")}
            StudyCitation(q,path,PalaceAlgorithms.hybrid(semanticScore,lexical[i]))
        }.sortedByDescending{it.score}.take(limit.coerceIn(1,10))
    }
}
