/*
 * Brings a study database up to the version-4 layout and is safe to run more than once, because
 * every statement either uses IF NOT EXISTS or is guarded by a check. It adds tables for
 * embeddings, semantic clusters, review attempts, citations and diagrams, plus a learning_events
 * queue. Triggers append to that queue when questions, mistake records, chat messages or cluster
 * due dates change. Other triggers keep a vector-index revision counter, snapshot token and change
 * log in step with question_vectors and questions. The questions, mistake_records and
 * chat_messages tables must already exist, since triggers are created on them.
 */
package com.quadabex.study.data

import android.database.sqlite.SQLiteDatabase

internal object V4Schema {
    fun install(db: SQLiteDatabase) {
        // Older databases lack question_knowledge.source; add it only when missing.
        val column = db.rawQuery("PRAGMA table_info(question_knowledge)", null).use { c ->
            var found = false
            // Column 1 of a table_info row is the column name, so this matches on name alone.
            while (c.moveToNext()) if (c.getString(1) == "source") found = true
            found
        }
        // The DEFAULT lets SQLite fill existing rows, which NOT NULL requires when adding a column
        // to a populated table.
        if (!column) db.execSQL("ALTER TABLE question_knowledge ADD COLUMN source TEXT NOT NULL DEFAULT 'manual'")
        db.execSQL("""CREATE TABLE IF NOT EXISTS study_confirmations(
            action_id TEXT NOT NULL,cluster_id TEXT NOT NULL,created_at INTEGER NOT NULL,
            PRIMARY KEY(action_id,cluster_id))""")
        db.execSQL("""CREATE TABLE IF NOT EXISTS study_citations(
            message_id TEXT NOT NULL,question_id TEXT NOT NULL,path TEXT NOT NULL,score REAL NOT NULL,
            PRIMARY KEY(message_id,question_id))""")
        db.execSQL("CREATE TABLE IF NOT EXISTS question_diagrams(\n            question_id TEXT PRIMARY KEY, data TEXT NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS question_vectors(\n            question_id TEXT PRIMARY KEY, model_id TEXT NOT NULL, dimension INTEGER NOT NULL,\n            content_hash TEXT NOT NULL, embedding BLOB NOT NULL, updated_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS semantic_clusters(\n            id TEXT PRIMARY KEY, subject_id TEXT NOT NULL, model_id TEXT NOT NULL,\n            dimension INTEGER NOT NULL, centroid BLOB NOT NULL, medoid_id TEXT,\n            member_count INTEGER NOT NULL DEFAULT 0, interval_idx INTEGER NOT NULL DEFAULT 0,\n            due_at INTEGER NOT NULL, last_reviewed_at INTEGER, review_count INTEGER NOT NULL DEFAULT 0,\n            mastery INTEGER NOT NULL DEFAULT 0, status TEXT NOT NULL DEFAULT 'active',\n            created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS cluster_members(\n            question_id TEXT PRIMARY KEY, cluster_id TEXT NOT NULL, added_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS cluster_candidates(\n            question_id TEXT NOT NULL, cluster_id TEXT NOT NULL, similarity REAL NOT NULL,\n            created_at INTEGER NOT NULL, PRIMARY KEY(question_id,cluster_id))")
        db.execSQL("CREATE TABLE IF NOT EXISTS learning_events(\n            seq INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, source_id TEXT NOT NULL,\n            payload TEXT NOT NULL DEFAULT '{}', semantic_done INTEGER NOT NULL DEFAULT 0,\n            knowledge_done INTEGER NOT NULL DEFAULT 0, memory_done INTEGER NOT NULL DEFAULT 0,\n            created_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS review_attempts(\n            session_id TEXT NOT NULL, question_id TEXT NOT NULL, cluster_id TEXT,\n            generated_json TEXT NOT NULL DEFAULT '', state TEXT NOT NULL DEFAULT 'awaiting_first',\n            wrong_attempts INTEGER NOT NULL DEFAULT 0, user_answer TEXT NOT NULL DEFAULT '',\n            hint TEXT NOT NULL DEFAULT '', result TEXT, updated_at INTEGER NOT NULL,\n            PRIMARY KEY(session_id, question_id))")
        db.execSQL("CREATE TABLE IF NOT EXISTS question_paths(\n            question_id TEXT NOT NULL, path TEXT NOT NULL, source TEXT NOT NULL,\n            updated_at INTEGER NOT NULL, PRIMARY KEY(question_id,path))")
        // Only a real change of note logs an event, and the event starts with semantic_done
        // already set to 1.
        db.execSQL("""CREATE TRIGGER IF NOT EXISTS trg_v4_note AFTER UPDATE OF note ON questions
            WHEN old.note != new.note
            BEGIN INSERT INTO learning_events(kind,source_id,semantic_done,created_at)
            VALUES('question_saved',new.id,1,new.updated_at); END""")
        // mistake_records supplies no timestamp here, so the current time in seconds is scaled to
        // milliseconds to match the other rows, for example 1000 s becomes 1000000.
        db.execSQL("""CREATE TRIGGER IF NOT EXISTS trg_v4_causes AFTER UPDATE OF cause_tags_json ON mistake_records
            WHEN old.cause_tags_json != new.cause_tags_json
            BEGIN INSERT INTO learning_events(kind,source_id,semantic_done,created_at)
            VALUES('question_saved',new.question_id,1,CAST(strftime('%s','now') AS INTEGER)*1000); END""")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_vectors_model ON question_vectors(model_id)")
        db.execSQL("CREATE TABLE IF NOT EXISTS vector_index_revision(revision INTEGER NOT NULL)")
        // This seeds the single counter row only when the table is empty, so repeated installs
        // still leave exactly one row for the triggers to increment.
        db.execSQL("INSERT INTO vector_index_revision SELECT 0 WHERE NOT EXISTS(SELECT 1 FROM vector_index_revision)")
        db.execSQL("CREATE TABLE IF NOT EXISTS vector_index_snapshot(token TEXT NOT NULL)")
        // The token is 16 random bytes written as 32 hex characters, and it is likewise created
        // only once.
        db.execSQL("INSERT INTO vector_index_snapshot SELECT hex(randomblob(16)) WHERE NOT EXISTS(SELECT 1 FROM vector_index_snapshot)")
        db.execSQL("CREATE TABLE IF NOT EXISTS vector_index_changes(id TEXT PRIMARY KEY,revision INTEGER NOT NULL)")
        // Every change to question_vectors bumps the revision, renews the snapshot token and records the changed id.
        listOf("INSERT" to "new","UPDATE" to "new","DELETE" to "old").forEach { (op,row) ->
            val slug = op.lowercase()
            // The revision is bumped first, so the id is logged with the new value. If the
            // revision was 5, the row (id, 6) is written, and INSERT OR REPLACE keeps one row per
            // id holding its latest revision.
            db.execSQL("""CREATE TRIGGER IF NOT EXISTS trg_vector_index_$slug
                AFTER $op ON question_vectors BEGIN
                UPDATE vector_index_revision SET revision=revision+1;
                UPDATE vector_index_snapshot SET token=hex(randomblob(16));
                INSERT OR REPLACE INTO vector_index_changes(id,revision)
                SELECT $row.question_id,revision FROM vector_index_revision; END""")
        }
        // Edits to a question's stem, subject or deletion mark also invalidate its vector, so they
        // are logged under the question id in the same way.
        db.execSQL("""CREATE TRIGGER IF NOT EXISTS trg_vector_index_question
            AFTER UPDATE OF stem,subject_id,deleted_at ON questions BEGIN
            UPDATE vector_index_revision SET revision=revision+1;
            UPDATE vector_index_snapshot SET token=hex(randomblob(16));
            INSERT OR REPLACE INTO vector_index_changes(id,revision)
            SELECT new.id,revision FROM vector_index_revision; END""")
        db.execSQL("""CREATE TRIGGER IF NOT EXISTS trg_vector_index_question_delete
            AFTER DELETE ON questions BEGIN
            UPDATE vector_index_revision SET revision=revision+1;
            UPDATE vector_index_snapshot SET token=hex(randomblob(16));
            INSERT OR REPLACE INTO vector_index_changes(id,revision)
            SELECT old.id,revision FROM vector_index_revision; END""")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_cluster_due ON semantic_clusters(status,due_at)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_members_cluster ON cluster_members(cluster_id)")
        // The column order matches a scan for rows whose done flags are still 0, taken in seq
        // order.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_events_pending ON learning_events(semantic_done,knowledge_done,memory_done,seq)")
        // The insert and update triggers together log each message once, when it first reaches
        // status 'done', with the semantic and knowledge flags already set.
        db.execSQL("""CREATE TRIGGER IF NOT EXISTS trg_v4_chat_insert AFTER INSERT ON chat_messages
            WHEN new.status='done'
            BEGIN INSERT INTO learning_events(kind,source_id,semantic_done,knowledge_done,created_at)
            VALUES('chat_saved',new.id,1,1,new.created_at); END""")
        db.execSQL("""CREATE TRIGGER IF NOT EXISTS trg_v4_chat_update AFTER UPDATE OF status ON chat_messages
            WHEN old.status!='done' AND new.status='done'
            BEGIN INSERT INTO learning_events(kind,source_id,semantic_done,knowledge_done,created_at)
            VALUES('chat_saved',new.id,1,1,new.created_at); END""")
        db.execSQL("""CREATE TRIGGER IF NOT EXISTS trg_v4_question_insert AFTER INSERT ON questions
            BEGIN INSERT INTO learning_events(kind,source_id,created_at)
            VALUES('question_saved',new.id,new.updated_at); END""")
        // Deletion is compared as null versus non-null, so changing one deleted_at timestamp to
        // another logs nothing. The kind follows the transition: old NULL to new 123 gives
        // question_deleted, 123 to NULL gives question_restored, and a stem or subject edit gives
        // question_saved.
        db.execSQL("""CREATE TRIGGER IF NOT EXISTS trg_v4_question_update
            AFTER UPDATE OF stem,subject_id,deleted_at ON questions
            WHEN old.stem != new.stem OR old.subject_id != new.subject_id
                 OR (old.deleted_at IS NULL) != (new.deleted_at IS NULL)
            BEGIN
              INSERT INTO learning_events(kind,source_id,created_at)
              VALUES(CASE WHEN new.deleted_at IS NOT NULL THEN 'question_deleted'
                     WHEN old.deleted_at IS NOT NULL THEN 'question_restored'
                     ELSE 'question_saved' END,new.id,new.updated_at);
            END""")
        db.execSQL("""CREATE TRIGGER IF NOT EXISTS trg_v4_question_delete AFTER DELETE ON questions
            BEGIN
              INSERT INTO learning_events(kind,source_id,created_at)
              VALUES('question_deleted',old.id,CAST(strftime('%s','now') AS INTEGER)*1000);
            END""")
        // The payload is built by string concatenation, so due_at 5000 with mastery 3 gives
        // {"due_at":5000,"mastery":3}.
        db.execSQL("""CREATE TRIGGER IF NOT EXISTS trg_v4_review_event AFTER UPDATE OF due_at ON semantic_clusters
            WHEN old.due_at != new.due_at
            BEGIN INSERT INTO learning_events(kind,source_id,payload,semantic_done,knowledge_done,created_at)
              VALUES('review_changed',new.id,'{"due_at":'||new.due_at||',"mastery":'||new.mastery||'}',1,1,new.updated_at);
            END""")
        // This backfills one question_saved event for each live question that has no event with
        // its id yet, so a rerun adds nothing for questions already covered.
        db.execSQL("""INSERT INTO learning_events(kind,source_id,created_at)
            SELECT 'question_saved',id,updated_at FROM questions q
            WHERE deleted_at IS NULL AND NOT EXISTS(SELECT 1 FROM learning_events e WHERE e.source_id=q.id)""")
    }
}
