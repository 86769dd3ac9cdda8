/*
 * Keeps an encrypted local copy of question embeddings from the app database in per-dimension vec0
 * tables, and answers nearest-neighbour queries against that copy. synchronizeBatch moves a
 * resumable state machine stored in a one-row checkpoint table through three phases: "full" pages
 * through questions by id, "delta" replays vector_index_changes by revision, and "ready" means
 * caught up. Each batch is read in one source transaction and written, together with its
 * checkpoint, in one index transaction, so an interrupted sync resumes from the last committed
 * batch. The mirror table records which dimension table holds each id, so stale vectors can be
 * found and deleted. search serves only a ready index that still matches the source snapshot.
 */
package com.quadabex.study.semantic

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import android.util.Base64
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.SupportSQLiteStatement
import com.quadabex.study.data.AppDatabase
import com.quadabex.study.util.KeyStore
import java.io.File
import java.security.SecureRandom
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

class SemanticVectorIndex(
  private val context: Context,
  private val source: AppDatabase
) {
  private var helper: SupportSQLiteOpenHelper? = null
  private var connection: SupportSQLiteDatabase? = null
  private var checkpoint: Checkpoint? = null
  private var loaded = false
  /**
   * Dimensions whose vec0 table has been created on this connection. It is cleared after a failed
   * write and on close, so the next use reissues the CREATE.
   */
  private val tables = mutableSetOf<Int>()
  /**
   * Compiled statements keyed by their SQL text. They belong to the current connection and are
   * closed in close().
   */
  private val statements = mutableMapOf<String, SupportSQLiteStatement>()
  /**
   * Replaced as a whole with copy() and never mutated in place, so a reader on another thread sees
   * one consistent set of accumulated millisecond and row counters.
   */
  @Volatile
  var metrics = VectorIndexMetrics()
    private set

  private fun getDb(): SupportSQLiteDatabase {
    connection?.let { return it }
    val started = SystemClock.elapsedRealtime()
    NativeSqlite.initialize()
    val store = KeyStore(context)
    // The lock is on the class rather than the instance, so two instances cannot each generate and
    // store a different key at the same time.
    val key = synchronized(SemanticVectorIndex::class.java) {
      // The generate, encode and store chain only runs when no key is stored yet; check throws if
      // put reports failure. The passphrase is the UTF-8 bytes of the Base64 text, not the 32 raw
      // bytes.
      store.get(KEY_ALIAS) ?: ByteArray(32).also { SecureRandom().nextBytes(it) }
        .let { Base64.encodeToString(it, Base64.NO_WRAP) }
        .also { check(store.put(KEY_ALIAS, it)) { "语义索引密钥无法持久化" } }
    }
    val passphrase = key.toByteArray(Charsets.UTF_8)
    val factory = SupportOpenHelperFactory(passphrase)
    val configuration = SupportSQLiteOpenHelper.Configuration.builder(context)
      .name(File(context.noBackupFilesDir, "semantic-index.db").absolutePath)
      .callback(object : SupportSQLiteOpenHelper.Callback(2) {
        override fun onConfigure(db: SupportSQLiteDatabase) {
          db.execSQL("PRAGMA synchronous=NORMAL")
          // A negative cache_size is in KiB, so this is about 8 MiB of page cache.
          db.execSQL("PRAGMA cache_size=-8192")
        }

        override fun onCreate(db: SupportSQLiteDatabase) {
          db.execSQL("CREATE TABLE mirror(id TEXT PRIMARY KEY,dimension INTEGER NOT NULL)")
          createCheckpoint(db)
        }

        override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
          db.execSQL("DROP TABLE IF EXISTS checkpoint")
          createCheckpoint(db)
        }
      })
      .build()
    val opened = factory.create(configuration).also { helper = it }
    // Set before writableDatabase is first opened, so the connection starts in WAL mode.
    opened.setWriteAheadLoggingEnabled(true)
    return opened.writableDatabase.also {
      connection = it
      metrics = metrics.copy(openMs = metrics.openMs + SystemClock.elapsedRealtime() - started)
    }
  }

  private fun createCheckpoint(db: SupportSQLiteDatabase) {
    db.execSQL(
      """CREATE TABLE checkpoint(
        phase TEXT NOT NULL,cursor TEXT NOT NULL,applied INTEGER NOT NULL,
        source_revision INTEGER NOT NULL,token TEXT NOT NULL)"""
    )
  }

  /**
   * Takes the first row of a cross join of two source tables; check throws if either table is
   * empty.
   */
  private fun snapshot(main: SQLiteDatabase): Snapshot =
    main.rawQuery(
      "SELECT revision,token FROM vector_index_revision CROSS JOIN vector_index_snapshot",
      null
    ).use {
      check(it.moveToFirst())
      Snapshot(it.getLong(0), it.getString(1))
    }

  /**
   * The name is interpolated into SQL, so the dimension is range-checked first; for example, 384
   * gives "vectors_384".
   */
  private fun table(dimension: Int): String {
    require(dimension in 1..4096)
    return "vectors_$dimension"
  }

  private fun ensureTable(dimension: Int) = table(dimension).also { name ->
    if (dimension !in tables) {
      getDb().execSQL(
        """CREATE VIRTUAL TABLE IF NOT EXISTS $name USING vec0(
                id TEXT PRIMARY KEY,model_id TEXT PARTITION KEY,subject_id TEXT PARTITION KEY,
                embedding float[$dimension] distance_metric=cosine)"""
      )
      tables += dimension
    }
  }

  private fun statement(sql: String) =
    statements.getOrPut(sql) { getDb().compileStatement(sql) }

  private fun save(value: Checkpoint) {
    getDb().execSQL("DELETE FROM checkpoint")
    getDb().execSQL(
      "INSERT INTO checkpoint VALUES(?,?,?,?,?)",
      arrayOf(value.phase, value.cursor, value.applied, value.snapshot.revision, value.snapshot.token)
    )
  }

  /**
   * Removes every vector in each dimension table listed in mirror, then the mirror itself, and
   * starts a "full" scan. applied is set to the current revision, so the delta phase later replays
   * only changes made after this reset.
   */
  private fun reset(current: Snapshot): Checkpoint {
    val next = Checkpoint("full", "", current.revision, current)
    getDb().beginTransaction()
    try {
      val dimensions = getDb().query("SELECT DISTINCT dimension FROM mirror").use { c ->
        buildList { while (c.moveToNext()) add(c.getInt(0)) }
      }
      dimensions.forEach { getDb().execSQL("DELETE FROM ${table(it)}") }
      getDb().execSQL("DELETE FROM mirror")
      save(next)
      getDb().setTransactionSuccessful()
    } finally {
      getDb().endTransaction()
    }
    return next
  }

  private fun load(current: Snapshot): Checkpoint {
    val value = getDb().query("SELECT phase,cursor,applied,source_revision,token FROM checkpoint")
      .use { c ->
        if (c.moveToFirst()) Checkpoint(
          c.getString(0),
          c.getString(1),
          c.getLong(2),
          Snapshot(c.getLong(3), c.getString(4))
        ) else null
      }
    // A missing checkpoint, or one taken from a different source snapshot, forces a full rebuild.
    return value?.takeIf { it.snapshot == current } ?: reset(current)
  }

  private fun readBatch(previous: Checkpoint, limit: Int): Batch {
    val main = source.db()
    // The snapshot and the rows are read in one transaction, so the rows match the revision
    // recorded with them.
    main.beginTransactionNonExclusive()
    try {
      val current = snapshot(main)
      // In full mode, paging is by question id after the cursor, skipping deleted questions. In
      // delta mode, the LEFT JOINs and the CASE make model_id null for deleted questions and for
      // questions with no vector, and writeBatch treats that as a removal.
      val rows = main.rawQuery(
        if (previous.phase == "full") {
          """SELECT v.question_id,0,v.model_id,v.dimension,v.embedding,q.subject_id
                FROM question_vectors v CROSS JOIN questions q ON q.id=v.question_id
                WHERE q.deleted_at IS NULL AND v.question_id>? ORDER BY v.question_id LIMIT ?"""
        } else {
          """SELECT c.id,c.revision,
                    CASE WHEN q.deleted_at IS NULL THEN v.model_id END,v.dimension,v.embedding,q.subject_id
                FROM vector_index_changes c LEFT JOIN question_vectors v ON v.question_id=c.id
                LEFT JOIN questions q ON q.id=c.id WHERE c.revision>? ORDER BY c.revision,c.id LIMIT ?"""
        },
        arrayOf(if (previous.phase == "full") previous.cursor else previous.applied.toString(), limit.toString())
      ).use { c ->
        buildList {
          // Full-scan rows carry revision 0 because only delta mode pages by revision.
          while (c.moveToNext()) add(
            Row(
              c.getString(0),
              c.getLong(1),
              c.getString(2),
              c.getInt(3),
              if (c.isNull(4)) null else c.getBlob(4),
              c.getString(5)
            )
          )
        }
      }
      main.setTransactionSuccessful()
      return Batch(current, rows)
    } finally {
      main.endTransaction()
    }
  }

  private fun writeBatch(previous: Checkpoint, batch: Batch, limit: Int): Checkpoint {
    val rows = batch.rows
    // With limit 256: a full page of 256 rows stays "full" with the cursor at the last id. A short
    // page becomes "ready" if the source revision still equals applied, and otherwise becomes
    // "delta" to replay the newer changes. In delta mode, rows.last() is reached only when the
    // size is at least limit, which is at least 1, so the list is never empty there.
    val next = if (previous.phase == "full") {
      val phase = when {
        rows.size >= limit -> "full"
        batch.snapshot.revision == previous.applied -> "ready"
        else -> "delta"
      }
      Checkpoint(phase, rows.lastOrNull()?.id ?: previous.cursor, previous.applied, batch.snapshot)
    } else {
      val phase = if (rows.size < limit) "ready" else "delta"
      Checkpoint(phase, "", if (phase == "ready") batch.snapshot.revision else rows.last().revision, batch.snapshot)
    }
    var vectorMs = 0L
    var mirrorMs = 0L
    var commitStart = 0L
    getDb().beginTransaction()
    try {
      // The full phase always follows reset(), which emptied the mirror, so old locations are
      // looked up only for delta rows.
      val oldDimensions = if (rows.isEmpty() || previous.phase == "full") emptyMap() else
        getDb().query(
          "SELECT id,dimension FROM mirror WHERE id IN(" + rows.joinToString { "?" } + ")",
          rows.map { it.id }.toTypedArray()
        ).use { c -> buildMap { while (c.moveToNext()) put(c.getString(0), c.getInt(1)) } }
      val deleteMirror = statement("DELETE FROM mirror WHERE id=?")
      val insertMirror = statement("INSERT INTO mirror(id,dimension) VALUES(?,?)")
      rows.forEach { row ->
        oldDimensions[row.id]?.let {
          statement("DELETE FROM ${table(it)} WHERE id=?").apply {
            clearBindings(); bindString(1, row.id); executeUpdateDelete()
          }
          deleteMirror.clearBindings()
          deleteMirror.bindString(1, row.id)
          deleteMirror.executeUpdateDelete()
        }
        if (row.model != null && row.blob != null && row.subject != null) {
          // Each value is a 4-byte float, so dimension 384 needs 1536 bytes. A mismatch throws and
          // rolls back the whole batch, including its checkpoint.
          require(row.blob.size == row.dimension * 4)
          val tableName = ensureTable(row.dimension)
          val writeStart = SystemClock.elapsedRealtime()
          statement("INSERT INTO $tableName(id,model_id,subject_id,embedding) VALUES(?,?,?,?)").apply {
            clearBindings()
            bindString(1, row.id)
            bindString(2, row.model)
            bindString(3, row.subject)
            bindBlob(4, row.blob)
            executeInsert()
          }
          val writeEnd = SystemClock.elapsedRealtime()
          insertMirror.clearBindings()
          insertMirror.bindString(1, row.id)
          insertMirror.bindLong(2, row.dimension.toLong())
          insertMirror.executeInsert()
          vectorMs += writeEnd - writeStart
          mirrorMs += SystemClock.elapsedRealtime() - writeEnd
        }
      }
      // The checkpoint is written in the same transaction as the vectors, so progress is never
      // recorded for rows that were not committed.
      save(next)
      getDb().setTransactionSuccessful()
      // The commit itself happens in endTransaction below; starting the clock here makes commitMs
      // measure only that step.
      commitStart = SystemClock.elapsedRealtime()
    } catch (error: Throwable) {
      getDb().endTransaction()
      metrics = metrics.copy(
        vectorWriteMs = metrics.vectorWriteMs + vectorMs,
        mirrorWriteMs = metrics.mirrorWriteMs + mirrorMs
      )
      throw error
    }
    getDb().endTransaction()
    val commitMs = SystemClock.elapsedRealtime() - commitStart
    metrics = metrics.copy(
      vectorWriteMs = metrics.vectorWriteMs + vectorMs,
      mirrorWriteMs = metrics.mirrorWriteMs + mirrorMs,
      commitMs = metrics.commitMs + commitMs
    )
    return next
  }

  @Synchronized
  fun synchronizeBatch(limit: Int = 256): Boolean {
    require(limit in 1..256)
    val current = snapshot(source.db())
    if (!loaded) {
      checkpoint = load(current)
      loaded = true
    }
    var previous = checkpoint!!
    // A lower revision, or the same revision with a different token, means the source was
    // replaced, so the index is rebuilt.
    if (
      current.revision < previous.snapshot.revision ||
      current.revision == previous.snapshot.revision && current.token != previous.snapshot.token
    ) previous = reset(current)
    if (previous.phase == "ready" && previous.snapshot == current) {
      checkpoint = previous
      return true
    }
    // A ready checkpoint whose snapshot is stale resumes delta paging from its applied revision.
    if (previous.phase == "ready") previous = previous.copy(phase = "delta")
    val readStart = SystemClock.elapsedRealtime()
    val batch = readBatch(previous, limit)
    val writeStart = SystemClock.elapsedRealtime()
    val next = try {
      writeBatch(previous, batch, limit)
    } catch (error: Exception) {
      // The rollback may have undone a CREATE VIRTUAL TABLE, so the cache of created tables is
      // discarded. checkpoint is left unchanged, so a retry repeats the same batch.
      tables.clear()
      throw error
    }
    val writeEnd = SystemClock.elapsedRealtime()
    checkpoint = next
    metrics = metrics.copy(
      rows = metrics.rows + batch.rows.size,
      batches = metrics.batches + 1,
      readMs = metrics.readMs + writeStart - readStart,
      writeMs = metrics.writeMs + writeEnd - writeStart
    )
    // The source is read again because it may have changed after readBatch; true means the index
    // is complete and current.
    return next.phase == "ready" && snapshot(source.db()) == next.snapshot
  }

  @Synchronized
  @Throws(VectorIndexPending::class)
  fun search(embedding: Embedding, limit: Int, subject: String?): List<Pair<String, Double>> {
    require(limit in 1..4096)
    // Runs at most one batch of 256 rows. If that does not finish catching up, the caller gets
    // VectorIndexPending.
    if (!synchronizeBatch()) throw VectorIndexPending()
    val tableName = ensureTable(embedding.dimension)
    val args = mutableListOf<Any>(VectorMath.encode(embedding.values), limit, embedding.modelId)
    subject?.let { args += it }
    val searchStart = SystemClock.elapsedRealtime()
    val result = getDb().query(
      """SELECT id,distance FROM $tableName
            WHERE embedding MATCH ? AND k=? AND model_id=?
            ${if (subject == null) "" else "AND subject_id=?"} ORDER BY distance""",
      args.toTypedArray()
    ).use { c ->
      buildList {
        // vec0 returns cosine distance, so similarity is 1 minus the distance, clamped; a distance
        // of 0.2 gives 0.8.
        while (c.moveToNext()) add(c.getString(0) to (1.0 - c.getDouble(1)).coerceIn(-1.0, 1.0))
      }
    }
    metrics = metrics.copy(searchMs = metrics.searchMs + SystemClock.elapsedRealtime() - searchStart)
    // A source change during the query makes the result unreliable, so it is rejected.
    if (snapshot(source.db()) != checkpoint!!.snapshot) throw VectorIndexPending()
    return result
  }

  /**
   * Statements are closed before the helper. Clearing loaded makes the next sync reload the
   * checkpoint from disk.
   */
  @Synchronized
  fun close() {
    statements.values.forEach { it.close() }
    statements.clear()
    tables.clear()
    helper?.close()
    helper = null
    connection = null
    checkpoint = null
    loaded = false
  }

  private data class Snapshot(val revision: Long, val token: String)
  /**
   * phase is "full", "delta" or "ready". cursor is the last question id copied during the full
   * scan, and applied is the last change revision applied.
   */
  private data class Checkpoint(
    val phase: String,
    val cursor: String,
    val applied: Long,
    val snapshot: Snapshot
  )

  /**
   * A null model, blob or subject means the id is only removed from the index.
   */
  private data class Row(
    val id: String,
    val revision: Long,
    val model: String?,
    val dimension: Int,
    val blob: ByteArray?,
    val subject: String?
  )

  private data class Batch(val snapshot: Snapshot, val rows: List<Row>)

  private companion object {
    const val KEY_ALIAS = "semantic.index.key"
  }
}
