/*
 * Prepares an existing SQLite database for semantic indexing. It adds a strategy column to
 * question_vectors and creates a task table and two chunk tables. It then creates triggers that
 * queue a task for each matching learning event and drop stored chunks when a vector row changes
 * or is deleted. It finishes by backfilling tasks for questions and events that have none. Most
 * statements are guarded (IF NOT EXISTS, a column check, OR IGNORE), and the code expects
 * question_vectors, learning_events, questions and vector_index_changes to exist already.
 */
package com.quadabex.study.data

import android.database.sqlite.SQLiteDatabase

object SemanticSchema {
    fun install(db: SQLiteDatabase) {
        val hasStrategy = db.rawQuery("PRAGMA table_info(question_vectors)", null).use { c ->
            var exists = false
            while (c.moveToNext()) if (c.getString(1) == "strategy") exists = true
            exists
        }
        if (!hasStrategy) {
            // SQLite can only add a NOT NULL column that has a default, and every existing row
            // takes 'legacy-v1'.
            db.execSQL("ALTER TABLE question_vectors ADD COLUMN strategy TEXT NOT NULL DEFAULT 'legacy-v1'")
        }
        db.execSQL("""CREATE TABLE IF NOT EXISTS semantic_tasks(
            question_id TEXT PRIMARY KEY, seq INTEGER NOT NULL, state TEXT NOT NULL DEFAULT 'pending',
            attempts INTEGER NOT NULL DEFAULT 0,next_at INTEGER NOT NULL DEFAULT 0,
            last_work INTEGER NOT NULL DEFAULT 0,error TEXT,
            content_hash TEXT,model_id TEXT,total_chunks INTEGER NOT NULL DEFAULT 0)""")
        // Both tables share one layout, keyed by question and chunk ordinal.
        listOf("semantic_chunk_work", "question_vector_chunks").forEach { table ->
            db.execSQL("""CREATE TABLE IF NOT EXISTS $table(
                question_id TEXT NOT NULL,ordinal INTEGER NOT NULL,content_hash TEXT NOT NULL,
                model_id TEXT NOT NULL,dimension INTEGER NOT NULL,start_token INTEGER NOT NULL,
                end_token INTEGER NOT NULL,embedding BLOB NOT NULL,
                PRIMARY KEY(question_id,ordinal))""")
        }
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_semantic_tasks_due ON semantic_tasks(state,next_at,last_work)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_vector_changes_revision ON vector_index_changes(revision,id)")
        // INSERT OR REPLACE deletes any existing task row for the question, so state, attempts,
        // next_at and the other columns go back to their defaults under the new seq.
        db.execSQL("""CREATE TRIGGER IF NOT EXISTS trg_semantic_task_event AFTER INSERT ON learning_events
            WHEN new.semantic_done=0 AND new.kind IN('question_saved','question_restored','question_deleted')
            BEGIN
              DELETE FROM semantic_chunk_work WHERE question_id=new.source_id;
              INSERT OR REPLACE INTO semantic_tasks(question_id,seq) VALUES(new.source_id,new.seq);
            END""")
        db.execSQL("""CREATE TRIGGER IF NOT EXISTS trg_semantic_chunks_delete AFTER DELETE ON question_vectors
            BEGIN DELETE FROM question_vector_chunks WHERE question_id=old.question_id; END""")
        // Chunks are dropped when the model, hash or embedding changes.
        db.execSQL("""CREATE TRIGGER IF NOT EXISTS trg_semantic_chunks_update
            AFTER UPDATE OF model_id,content_hash,embedding ON question_vectors
            BEGIN DELETE FROM question_vector_chunks WHERE question_id=old.question_id; END""")
        // Runs after the trigger exists, so each synthetic event can queue its question through
        // the trigger.
        db.execSQL(
            """INSERT INTO learning_events(kind,source_id,created_at)
            SELECT 'question_saved',q.id,q.updated_at FROM questions q
            WHERE q.deleted_at IS NULL AND NOT EXISTS(
                SELECT 1 FROM semantic_tasks t WHERE t.question_id=q.id)""",
        )
        // OR IGNORE keeps existing tasks, and MAX(seq) picks the latest pending event: events 3
        // and 7 for one id give seq 7.
        db.execSQL(
            """INSERT OR IGNORE INTO semantic_tasks(question_id,seq)
            SELECT source_id,MAX(seq) FROM learning_events WHERE semantic_done=0
            AND kind IN('question_saved','question_restored','question_deleted') GROUP BY source_id""",
        )
    }
}
