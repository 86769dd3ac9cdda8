/*
 * Defines the app's SQLite database: it creates the full schema on a fresh install, migrates older
 * files step by step, seeds built-in subjects, knowledge points and cause tags, and provides
 * Cursor helpers that read columns by name. SQLiteOpenHelper drives the order of calls:
 * onConfigure runs first on every connection, then onCreate for a new file or onUpgrade for an
 * older version. Both paths finish by calling the same module installers, so an upgraded file
 * should end up with the same tables as a new one. The semantic vector index is built only when
 * one of the vector methods is first called, and close() releases it only if it was built.
 */
package com.quadabex.study.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.quadabex.study.ai.AiTaskStore
import com.quadabex.study.companion.PersonaStore
import com.quadabex.study.review.KnowledgeReviewStore
import com.quadabex.study.semantic.Embedding
import com.quadabex.study.semantic.SemanticVectorIndex
import com.quadabex.study.semantic.VectorIndexMetrics
import com.quadabex.study.semantic.VectorIndexPending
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
 * Unlike str, which turns SQL NULL into an empty string, this keeps NULL distinct, so callers can
 * tell an unset nullable column (for example provider_id) from one set to ''; an unknown column
 * name throws from getColumnIndexOrThrow.
 */
fun Cursor.strOrNull(c: String): String? =
    getColumnIndexOrThrow(c).let { if (isNull(it)) null else getString(it) }
/**
 * No isNull check is made here, so a NULL column yields whatever the cursor's getLong returns; use
 * longOrNull for nullable columns such as deleted_at or last_reviewed_at.
 */
fun Cursor.long_(c: String): Long = getLong(getColumnIndexOrThrow(c))
fun Cursor.longOrNull(c: String): Long? =
    getColumnIndexOrThrow(c).let { if (isNull(it)) null else getLong(it) }
/**
 * Like long_, this reads the column without a NULL check, so it suits NOT NULL integer columns
 * such as version, tokens_in or order_no.
 */
fun Cursor.int_(c: String): Int = getInt(getColumnIndexOrThrow(c))
/**
 * Flags are stored as INTEGER, so 0 reads as false and any other value, not only 1, reads as true.
 */
fun Cursor.bool(c: String): Boolean = getInt(getColumnIndexOrThrow(c)) != 0

/**
 * The file name and DB_VERSION are passed to SQLiteOpenHelper, which compares the stored
 * user_version with DB_VERSION on open and then chooses between onCreate and onUpgrade.
 */
class AppDatabase(context: Context) :
    SQLiteOpenHelper(context, "quadabex.db", null, DB_VERSION) {

    companion object {
        /**
         * Raising this number only has an effect if onUpgrade gains a matching oldVersion branch
         * and onCreate builds the same result; versions with no branch of their own, such as 8 to
         * 10, add nothing to the schema.
         */
        const val DB_VERSION = 19
        /** 错因标签 —— 固定 8 项。 */
        val CAUSES = listOf("概念不清", "计算失误", "审题错误", "方法不会", "记忆模糊", "粗心", "时间不够", "其它")
    }

    // 向量索引按需创建，close() 时仅在已创建的情况下关闭
    private val semanticIndex = lazy {
        // Receives this helper so the index can reach the database. The lazy wrapper builds it on
        // the first call to vectorSearch, maintainVectorIndex or vectorIndexMetrics, not in the
        // constructor.
        SemanticVectorIndex(context, this)
    }

    /**
     * Passes the query straight to the index and returns its (String, Double) pairs unchanged;
     * VectorIndexPending is declared so that it reaches the caller rather than being handled here.
     */
    @Throws(VectorIndexPending::class)
    internal fun vectorSearch(embedding: Embedding, limit: Int, subject: String?): List<Pair<String, Double>> =
        semanticIndex.value.search(embedding, limit, subject)

    /**
     * Runs one synchronizeBatch pass and returns its Boolean. Calling this is enough to create the
     * index if nothing has used it yet.
     */
    fun maintainVectorIndex(): Boolean = semanticIndex.value.synchronizeBatch()

    /**
     * Reading the metrics also forces the lazy index into existence.
     */
    fun vectorIndexMetrics(): VectorIndexMetrics = semanticIndex.value.metrics

    override fun close() {
        // The isInitialized check prevents close() from building an index only to close it again.
        // The index is closed before super.close() shuts the helper's connections.
        if (semanticIndex.isInitialized()) semanticIndex.value.close()
        super.close()
    }

    /**
     * Runs on each connection before onCreate or onUpgrade, so these settings also apply during
     * schema creation and migration.
     */
    override fun onConfigure(db: SQLiteDatabase) {
        db.enableWriteAheadLogging()                          // WAL：并发读写
        // Foreign-key enforcement is per connection in SQLite, so it has to be switched on here
        // rather than once in onCreate.
        db.setForeignKeyConstraintsEnabled(true)
        db.rawQuery("PRAGMA secure_delete=ON", null).use { it.moveToFirst() }
    }

    /**
     * Builds the whole current schema in one pass for a new file, so no onUpgrade step runs after
     * it. Any table, column or index added in an upgrade branch must also be added here, or new
     * installs and upgraded installs will differ.
     */
    override fun onCreate(db: SQLiteDatabase) {
        // All timestamps in the schema are INTEGER. deleted_at is the only nullable time on
        // questions and has its own index (idx_q_deleted), and fingerprint is indexed for lookups
        // by value.
        db.execSQL("""CREATE TABLE questions(
  id TEXT PRIMARY KEY, stem TEXT NOT NULL DEFAULT '', stem_plain TEXT NOT NULL DEFAULT '',
  options_json TEXT NOT NULL DEFAULT '', figure_count INTEGER NOT NULL DEFAULT 0,
  subject_id TEXT NOT NULL DEFAULT '', source_type TEXT NOT NULL DEFAULT 'homework',
  difficulty INTEGER, needs_review INTEGER NOT NULL DEFAULT 0,
  answer_state TEXT NOT NULL DEFAULT 'none', fingerprint TEXT NOT NULL DEFAULT '',
  origin_practice_set_id TEXT, note TEXT NOT NULL DEFAULT '',
  my_answer TEXT NOT NULL DEFAULT '', correct_answer TEXT NOT NULL DEFAULT '',
  deleted_at INTEGER, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL
)""")
        db.execSQL("""CREATE TABLE mistake_records(
  id TEXT PRIMARY KEY, question_id TEXT NOT NULL, wrong_at INTEGER NOT NULL,
  cause_tags_json TEXT NOT NULL DEFAULT '', my_answer TEXT NOT NULL DEFAULT '',
  note TEXT NOT NULL DEFAULT '', source_type TEXT NOT NULL DEFAULT 'capture',
  count_adj INTEGER NOT NULL DEFAULT 1
)""")
        db.execSQL("""CREATE TABLE image_assets(
  id TEXT PRIMARY KEY, question_id TEXT, variant TEXT NOT NULL, path TEXT NOT NULL,
  width INTEGER NOT NULL DEFAULT 0, height INTEGER NOT NULL DEFAULT 0, bytes INTEGER NOT NULL DEFAULT 0,
  quality_json TEXT NOT NULL DEFAULT '', figure_index INTEGER, bbox_json TEXT,
  is_primary INTEGER NOT NULL DEFAULT 0
)""")
        db.execSQL("""CREATE TABLE answers(
  id TEXT PRIMARY KEY, question_id TEXT NOT NULL, source TEXT NOT NULL,
  final_answer TEXT NOT NULL DEFAULT '', steps_json TEXT NOT NULL DEFAULT '',
  key_points_json TEXT NOT NULL DEFAULT '', pitfalls_json TEXT NOT NULL DEFAULT '',
  confidence TEXT NOT NULL DEFAULT 'medium', version INTEGER NOT NULL DEFAULT 1,
  is_preferred INTEGER NOT NULL DEFAULT 0, provider_id TEXT, model_id TEXT,
  tokens_in INTEGER NOT NULL DEFAULT 0, tokens_out INTEGER NOT NULL DEFAULT 0,
  status TEXT NOT NULL DEFAULT 'done', created_at INTEGER NOT NULL
)""")
        // question_id is UNIQUE, so each question can have at most one review card, and a second
        // insert for the same question fails. due_at is indexed by idx_rc_due.
        db.execSQL("""CREATE TABLE review_cards(
  id TEXT PRIMARY KEY, question_id TEXT NOT NULL UNIQUE, mastery INTEGER NOT NULL DEFAULT 0,
  interval_idx INTEGER NOT NULL DEFAULT 0, due_at INTEGER NOT NULL,
  last_reviewed_at INTEGER, review_count INTEGER NOT NULL DEFAULT 0,
  right_count INTEGER NOT NULL DEFAULT 0, wrong_count INTEGER NOT NULL DEFAULT 0,
  streak INTEGER NOT NULL DEFAULT 0, pinned_today INTEGER NOT NULL DEFAULT 0,
  suspended INTEGER NOT NULL DEFAULT 0
)""")
        // Subjects keep the stage and display order from the seed list; grade starts empty for
        // built-in rows.
        db.execSQL("CREATE TABLE subjects(id TEXT PRIMARY KEY, stage TEXT NOT NULL, name TEXT NOT NULL, color_hex TEXT NOT NULL, order_no INTEGER NOT NULL, grade TEXT NOT NULL DEFAULT '')")
        db.execSQL("""CREATE TABLE knowledge_points(
  id TEXT PRIMARY KEY, parent_id TEXT, stage TEXT NOT NULL, subject_id TEXT NOT NULL,
  name TEXT NOT NULL, order_no INTEGER NOT NULL, builtin INTEGER NOT NULL DEFAULT 1,
  custom_owner TEXT, tree_version INTEGER NOT NULL DEFAULT 1,
  grade TEXT NOT NULL DEFAULT ''
)""")
        // The composite primary key allows each question–knowledge-point pair only once; weight
        // defaults to 1.0.
        db.execSQL("CREATE TABLE question_knowledge(question_id TEXT NOT NULL, kp_id TEXT NOT NULL, weight REAL NOT NULL DEFAULT 1.0, PRIMARY KEY(question_id, kp_id))")
        // Both id and name must be unique, so a seeded cause tag is skipped either when its id
        // exists or when a tag with the same name already exists, because seed uses
        // CONFLICT_IGNORE.
        db.execSQL("CREATE TABLE tags(id TEXT PRIMARY KEY, name TEXT NOT NULL UNIQUE, color_hex TEXT NOT NULL, order_no INTEGER NOT NULL, builtin INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE question_tags(question_id TEXT NOT NULL, tag_id TEXT NOT NULL, PRIMARY KEY(question_id, tag_id))")
        db.execSQL("""CREATE TABLE chat_sessions(
  id TEXT PRIMARY KEY, question_id TEXT, kind TEXT NOT NULL, mode TEXT,
  provider_id TEXT, model_id TEXT, title TEXT NOT NULL DEFAULT '',
  context_snapshot_json TEXT, created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL,
  messages_count INTEGER NOT NULL DEFAULT 0, tokens_total INTEGER NOT NULL DEFAULT 0,
  safety_flag INTEGER NOT NULL DEFAULT 0
)""")
        db.execSQL("""CREATE TABLE chat_messages(
  id TEXT PRIMARY KEY, session_id TEXT NOT NULL, role TEXT NOT NULL,
  content TEXT NOT NULL, tokens_in INTEGER NOT NULL DEFAULT 0, tokens_out INTEGER NOT NULL DEFAULT 0,
  status TEXT NOT NULL DEFAULT 'done', created_at INTEGER NOT NULL
)""")
        db.execSQL("""CREATE TABLE weak_points(
  id TEXT PRIMARY KEY, title TEXT NOT NULL, kp_ids_json TEXT NOT NULL DEFAULT '',
  question_ids_json TEXT NOT NULL DEFAULT '', evidence TEXT NOT NULL DEFAULT '',
  cause TEXT NOT NULL DEFAULT '', advice TEXT NOT NULL DEFAULT '',
  severity INTEGER NOT NULL DEFAULT 1, status TEXT NOT NULL DEFAULT 'active',
  first_seen_at INTEGER NOT NULL, last_seen_at INTEGER NOT NULL, source_report_id TEXT
)""")
        db.execSQL("""CREATE TABLE analysis_reports(
  id TEXT PRIMARY KEY, scope_json TEXT NOT NULL, fingerprint TEXT NOT NULL,
  content_json TEXT NOT NULL, provider_id TEXT, model_id TEXT,
  tokens_in INTEGER NOT NULL DEFAULT 0, tokens_out INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL
)""")
        db.execSQL("CREATE TABLE practice_sets(id TEXT PRIMARY KEY, scope_json TEXT NOT NULL, source TEXT NOT NULL, count INTEGER NOT NULL, difficulty TEXT NOT NULL, status TEXT NOT NULL, created_at INTEGER NOT NULL)")
        db.execSQL("""CREATE TABLE practice_items(
  id TEXT PRIMARY KEY, set_id TEXT NOT NULL, order_no INTEGER NOT NULL,
  question_id TEXT, generated_json TEXT, user_answer TEXT, correct INTEGER,
  judge_mode TEXT NOT NULL DEFAULT 'self', time_spent_ms INTEGER NOT NULL DEFAULT 0, answered_at INTEGER
)""")
        // 练习组会话
        db.execSQL("CREATE TABLE practice_sessions(id TEXT PRIMARY KEY, set_id TEXT NOT NULL, idx INTEGER NOT NULL DEFAULT 0, started_at INTEGER NOT NULL, finished_at INTEGER)")
        db.execSQL("""CREATE TABLE providers(
  id TEXT PRIMARY KEY, template_id TEXT NOT NULL, display_name TEXT NOT NULL,
  protocol TEXT NOT NULL, base_url TEXT NOT NULL, key_alias TEXT NOT NULL,
  enabled INTEGER NOT NULL DEFAULT 1, is_primary INTEGER NOT NULL DEFAULT 0,
  is_backup INTEGER NOT NULL DEFAULT 0, default_model TEXT NOT NULL DEFAULT '',
  last_test_at INTEGER, last_test_result TEXT, created_at INTEGER NOT NULL,
  model_id TEXT NOT NULL DEFAULT '', vision_model_id TEXT NOT NULL DEFAULT '',
  text_model_id TEXT NOT NULL DEFAULT '', advanced_json TEXT NOT NULL DEFAULT ''
)""")
        // capability is UNIQUE, so each capability has at most one bound provider and model.
        db.execSQL("CREATE TABLE model_bindings(id TEXT PRIMARY KEY, capability TEXT NOT NULL UNIQUE, provider_id TEXT NOT NULL, model_id TEXT NOT NULL, params_json TEXT NOT NULL DEFAULT '', updated_at INTEGER NOT NULL)")
        db.execSQL("""CREATE TABLE usage_records(
  id TEXT PRIMARY KEY, at INTEGER NOT NULL, provider_id TEXT NOT NULL, model_id TEXT NOT NULL,
  capability TEXT NOT NULL, tokens_in INTEGER NOT NULL DEFAULT 0, tokens_out INTEGER NOT NULL DEFAULT 0,
  cost_estimate REAL NOT NULL DEFAULT 0, result TEXT NOT NULL DEFAULT 'ok', error_code TEXT
)""")
        // Settings are plain key/value text rows; the key is the primary key, so each key holds a
        // single value.
        db.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        db.execSQL("CREATE TABLE daily_stats(date TEXT PRIMARY KEY, added INTEGER NOT NULL DEFAULT 0, reviewed INTEGER NOT NULL DEFAULT 0, correct INTEGER NOT NULL DEFAULT 0, answered_practice INTEGER NOT NULL DEFAULT 0, mastery_sum INTEGER NOT NULL DEFAULT 0, minutes_spent INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE achievements(id TEXT PRIMARY KEY, unlocked_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE review_sessions(id TEXT PRIMARY KEY, started_at INTEGER NOT NULL, finished_at INTEGER, total INTEGER NOT NULL DEFAULT 0, done_count INTEGER NOT NULL DEFAULT 0, right_count INTEGER NOT NULL DEFAULT 0, wrong_count INTEGER NOT NULL DEFAULT 0, skipped_count INTEGER NOT NULL DEFAULT 0, question_ids TEXT NOT NULL DEFAULT '')")
        db.execSQL("""CREATE TABLE merge_log(
  id TEXT PRIMARY KEY, question_id TEXT NOT NULL, merged_stem TEXT NOT NULL DEFAULT '',
  practice_set_id TEXT, before_json TEXT NOT NULL DEFAULT '', after_json TEXT NOT NULL DEFAULT '',
  created_at INTEGER NOT NULL, undone INTEGER NOT NULL DEFAULT 0
)""")
        db.execSQL("CREATE TABLE review_items(id TEXT PRIMARY KEY, session_id TEXT NOT NULL, question_id TEXT NOT NULL, result TEXT NOT NULL, mastery_before INTEGER NOT NULL, mastery_after INTEGER NOT NULL, peeked_answer INTEGER NOT NULL DEFAULT 0, time_spent_ms INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE export_jobs(id TEXT PRIMARY KEY, scope_json TEXT NOT NULL, options_json TEXT NOT NULL, status TEXT NOT NULL, path TEXT NOT NULL DEFAULT '', bytes INTEGER NOT NULL DEFAULT 0, error_code TEXT, created_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE backup_records(id TEXT PRIMARY KEY, path TEXT NOT NULL, bytes INTEGER NOT NULL, with_images INTEGER NOT NULL, checksum TEXT NOT NULL, created_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE drafts(id TEXT PRIMARY KEY, images_json TEXT NOT NULL DEFAULT '', fields_json TEXT NOT NULL DEFAULT '', updated_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE saved_filters(id TEXT PRIMARY KEY, name TEXT NOT NULL, filter_json TEXT NOT NULL, order_no INTEGER NOT NULL DEFAULT 0)")

        // ── 错因类 + 错题关系 ──
        db.execSQL(
            """CREATE TABLE error_classes(
  id TEXT PRIMARY KEY, title TEXT NOT NULL DEFAULT '',
  kp_ids_json TEXT NOT NULL DEFAULT '', cause_tags_json TEXT NOT NULL DEFAULT '',
  source TEXT NOT NULL DEFAULT 'local',
  weight INTEGER NOT NULL DEFAULT 1, mastery INTEGER NOT NULL DEFAULT 0,
  interval_idx INTEGER NOT NULL DEFAULT 0, due_at INTEGER NOT NULL DEFAULT 0,
  last_reviewed_at INTEGER,
  review_count INTEGER NOT NULL DEFAULT 0, right_count INTEGER NOT NULL DEFAULT 0,
  wrong_count INTEGER NOT NULL DEFAULT 0, right_streak INTEGER NOT NULL DEFAULT 0,
  status TEXT NOT NULL DEFAULT 'active',
  created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL
)"""
        )
        // The composite key lets a question join many error classes but each class only once, and
        // added_at records when the link was made.
        db.execSQL(
            """CREATE TABLE question_error_class(
  question_id TEXT NOT NULL, class_id TEXT NOT NULL,
  is_primary INTEGER NOT NULL DEFAULT 0, added_at INTEGER NOT NULL,
  PRIMARY KEY(question_id, class_id)
)"""
        )

        db.execSQL("CREATE INDEX idx_q_subject ON questions(subject_id)")
        db.execSQL("CREATE INDEX idx_q_fingerprint ON questions(fingerprint)")
        db.execSQL("CREATE INDEX idx_q_created ON questions(created_at)")
        db.execSQL("CREATE INDEX idx_q_deleted ON questions(deleted_at)")
        db.execSQL("CREATE INDEX idx_mr_q ON mistake_records(question_id)")
        db.execSQL("CREATE INDEX idx_mr_at ON mistake_records(wrong_at)")
        db.execSQL("CREATE INDEX idx_img_q ON image_assets(question_id)")
        db.execSQL("CREATE INDEX idx_ans_q ON answers(question_id)")
        db.execSQL("CREATE INDEX idx_rc_due ON review_cards(due_at)")
        db.execSQL("CREATE INDEX idx_chat_sessions_q ON chat_sessions(question_id)")
        db.execSQL("CREATE INDEX idx_chat_messages_s ON chat_messages(session_id)")
        db.execSQL("CREATE INDEX idx_usage_at ON usage_records(at)")
        db.execSQL("CREATE INDEX idx_review_items_s ON review_items(session_id)")
        db.execSQL("CREATE INDEX idx_practice_items_s ON practice_items(set_id)")
        db.execSQL("CREATE INDEX idx_merge_log_q ON merge_log(question_id)")
        db.execSQL("CREATE INDEX idx_error_classes_due ON error_classes(status, due_at)")
        db.execSQL("CREATE INDEX idx_qec_class ON question_error_class(class_id)")
        db.execSQL("CREATE INDEX idx_qec_question ON question_error_class(question_id)")
        // This partial unique index covers only rows with is_primary = 1, so each question can
        // have any number of secondary classes but at most one primary class; marking a second
        // class as primary fails with a constraint error.
        db.execSQL("CREATE UNIQUE INDEX idx_qec_primary ON question_error_class(question_id) WHERE is_primary = 1")

        // FTS4 全文检索：seg 列存切词文本，docid 对齐 questions.rowid；删题时由触发器同步删除索引行
        db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS questions_fts USING fts4(seg)")
        // questions has a TEXT primary key but still has an implicit rowid, and FTS docids follow
        // it. Deleting a question row therefore removes its indexed text, while inserts and
        // updates to questions_fts are not handled by this trigger.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS trg_questions_fts_del AFTER DELETE ON questions BEGIN DELETE FROM questions_fts WHERE docid = old.rowid; END")

        // Seeding runs inside the same onCreate transaction as the tables, so if any installer
        // below throws, the whole creation is rolled back.
        seed(db)
        // v4 tables are created within the same onCreate transaction.
        V4Schema.install(db)
        // The same installers are called from onUpgrade behind version checks, so they must also
        // work on a database that already has its other tables.
        AiTaskStore.install(db)
        SemanticSchema.install(db)
        KnowledgeReviewStore.install(db)
        PersonaStore.install(db)
    }

    /**
     * The branches are independent if checks in ascending order, not else-if, so a file upgraded
     * from an old version runs every later step. For example, oldVersion 10 runs the <11, <12,
     * <15, <16, <18 and <19 branches in that order.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // 增量迁移：只新增列、表与索引，从不删除表
        if (oldVersion < 2) safeAlter(db, "ALTER TABLE questions ADD COLUMN note TEXT NOT NULL DEFAULT ''")
        if (oldVersion < 3) {
            safeAlter(db, "ALTER TABLE providers ADD COLUMN model_id TEXT NOT NULL DEFAULT ''")
            safeAlter(db, "ALTER TABLE providers ADD COLUMN vision_model_id TEXT NOT NULL DEFAULT ''")
            safeAlter(db, "ALTER TABLE providers ADD COLUMN text_model_id TEXT NOT NULL DEFAULT ''")
            safeAlter(db, "ALTER TABLE providers ADD COLUMN advanced_json TEXT NOT NULL DEFAULT ''")
        }
        if (oldVersion < 4) {
            safeAlter(db, "ALTER TABLE review_sessions ADD COLUMN question_ids TEXT NOT NULL DEFAULT ''")
            // CREATE statements also go through safeAlter; they use IF NOT EXISTS, so they are
            // skipped quietly when the table already exists.
            safeAlter(db, "CREATE TABLE IF NOT EXISTS merge_log(id TEXT PRIMARY KEY, question_id TEXT NOT NULL, merged_stem TEXT NOT NULL DEFAULT '', practice_set_id TEXT, before_json TEXT NOT NULL DEFAULT '', after_json TEXT NOT NULL DEFAULT '', created_at INTEGER NOT NULL, undone INTEGER NOT NULL DEFAULT 0)")
            safeAlter(db, "CREATE INDEX IF NOT EXISTS idx_merge_log_q ON merge_log(question_id)")
        }
        if (oldVersion < 5) {
            // Only the empty FTS table and the delete trigger are created here; questions that
            // already exist are not indexed by this step.
            safeAlter(db, "CREATE VIRTUAL TABLE IF NOT EXISTS questions_fts USING fts4(seg)")
            safeAlter(db, "CREATE TRIGGER IF NOT EXISTS trg_questions_fts_del AFTER DELETE ON questions BEGIN DELETE FROM questions_fts WHERE docid = old.rowid; END")
        }
        if (oldVersion < 6) {
            safeAlter(db, "CREATE TABLE IF NOT EXISTS error_classes(id TEXT PRIMARY KEY, title TEXT NOT NULL DEFAULT '', kp_ids_json TEXT NOT NULL DEFAULT '', cause_tags_json TEXT NOT NULL DEFAULT '', source TEXT NOT NULL DEFAULT 'local', weight INTEGER NOT NULL DEFAULT 1, mastery INTEGER NOT NULL DEFAULT 0, interval_idx INTEGER NOT NULL DEFAULT 0, due_at INTEGER NOT NULL DEFAULT 0, last_reviewed_at INTEGER, review_count INTEGER NOT NULL DEFAULT 0, right_count INTEGER NOT NULL DEFAULT 0, wrong_count INTEGER NOT NULL DEFAULT 0, right_streak INTEGER NOT NULL DEFAULT 0, status TEXT NOT NULL DEFAULT 'active', created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)")
            safeAlter(db, "CREATE TABLE IF NOT EXISTS question_error_class(question_id TEXT NOT NULL, class_id TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, added_at INTEGER NOT NULL, PRIMARY KEY(question_id, class_id))")
            safeAlter(db, "CREATE INDEX IF NOT EXISTS idx_error_classes_due ON error_classes(status, due_at)")
            safeAlter(db, "CREATE INDEX IF NOT EXISTS idx_qec_class ON question_error_class(class_id)")
            safeAlter(db, "CREATE INDEX IF NOT EXISTS idx_qec_question ON question_error_class(question_id)")
            safeAlter(db, "CREATE UNIQUE INDEX IF NOT EXISTS idx_qec_primary ON question_error_class(question_id) WHERE is_primary = 1")
        }
        if (oldVersion < 7) {
            // 按 学段 + 年级 过滤知识图谱
            safeAlter(db, "ALTER TABLE subjects ADD COLUMN grade TEXT NOT NULL DEFAULT ''")
            // The stage backfill below copies each point's stage from its subject, and only for
            // rows where stage is NULL or empty.
            safeAlter(db, "ALTER TABLE knowledge_points ADD COLUMN grade TEXT NOT NULL DEFAULT ''")
            // 回填已有课程的学段（升级前已存在的数据）
            safeAlter(db, "UPDATE knowledge_points SET stage = (SELECT s.stage FROM subjects s WHERE s.id = knowledge_points.subject_id) WHERE stage IS NULL OR stage = ''")
            // 回填内置课程/知识点的年级（升级前 grade 为空，需补齐才能按年级筛选）
            BUILTIN_KPS.forEachIndexed { i, b ->
                val ch = "kp_${b.subject}_$i"
                // These ids must match the scheme used by seed: the list index within the whole
                // BUILTIN_KPS list gives kp_<subject>_<i> for a chapter and kp_<subject>_<i>_<j>
                // for its points. For example, the first entry becomes kp_s_math_0, with points
                // kp_s_math_0_0 to kp_s_math_0_2. Reordering BUILTIN_KPS would point these updates
                // at other rows.
                safeAlter(db, "UPDATE knowledge_points SET grade = '${b.grade}' WHERE id = '$ch'")
                b.points.forEachIndexed { j, _ ->
                    safeAlter(db, "UPDATE knowledge_points SET grade = '${b.grade}' WHERE id = '${ch}_$j'")
                }
            }
            // This index matches knowledge-tree queries that filter by stage, subject and parent.
            safeAlter(db, "CREATE INDEX IF NOT EXISTS idx_kp_stage_subject ON knowledge_points(stage, subject_id, parent_id)")
            // seed inserts with CONFLICT_IGNORE, so it adds only new built-in subjects and points
            // and never rewrites existing rows. That is why the grade backfill above is needed for
            // rows that already existed.
            seed(db)   // 补入新增的内置课程与知识点
        }
        // V4Schema.install covers every file older than 11, including ones that skipped versions 8
        // to 10.
        if (oldVersion < 11) V4Schema.install(db)
        if (oldVersion < 12) {
            // The knowledge-tree backfill runs once, for files older than version 12.
            KnowledgeTreeMigration.backfill(db)
        }
        // Each later module installs its own tables, gated on the version that introduced it, such
        // as 15 for AI tasks and 16 for the semantic schema.
        if (oldVersion < 15) AiTaskStore.install(db)
        if (oldVersion < 16) SemanticSchema.install(db)
        if (oldVersion < 18) KnowledgeReviewStore.install(db)
        if (oldVersion < 19) PersonaStore.install(db)
    }

    // ALTER ... ADD COLUMN 幂等执行；已存在时抛错被吞
    private fun safeAlter(db: SQLiteDatabase, sql: String) { try { db.execSQL(sql) } catch (_: Exception) {} }

    /** 写入内置学科、知识点与错因标签；已存在的行保持不变。 */
    private fun seed(db: SQLiteDatabase) {
        // order_no is the position in SEED_SUBJECTS, so s_math gets 0 and s_physics gets 1. An
        // existing row keeps its old order because the conflict is ignored.
        SEED_SUBJECTS.forEachIndexed { i, s ->
            db.insertWithOnConflict("subjects", null, ContentValues().apply {
                put("id", s[0]); put("stage", s[1]); put("name", s[2])
                put("color_hex", s[3]); put("order_no", i); put("grade", "")
            }, SQLiteDatabase.CONFLICT_IGNORE)
        }
        // ci counts across the whole BUILTIN_KPS list, not within each subject, so the derivative
        // chapter at index 10 becomes kp_s_hs_math_10. The stage comes from SEED_STAGE and falls
        // back to an empty string for a subject missing from the seed list.
        BUILTIN_KPS.forEachIndexed { ci, b ->
            val chapterId = "kp_${b.subject}_$ci"
            val stage = SEED_STAGE[b.subject] ?: ""
            db.insertWithOnConflict("knowledge_points", null, ContentValues().apply {
                put("id", chapterId); put("stage", stage); put("subject_id", b.subject)
                put("name", b.chapter); put("order_no", ci); put("builtin", 1); put("grade", b.grade)
            }, SQLiteDatabase.CONFLICT_IGNORE)
            // Each point gets the id chapterId_pi, takes the chapter as parent and is ordered by
            // its index inside that chapter; it shares the chapter's stage, subject and grade.
            b.points.forEachIndexed { pi, p ->
                db.insertWithOnConflict("knowledge_points", null, ContentValues().apply {
                    put("id", "${chapterId}_$pi"); put("parent_id", chapterId); put("stage", stage)
                    put("subject_id", b.subject); put("name", p); put("order_no", pi)
                    put("builtin", 1); put("grade", b.grade)
                }, SQLiteDatabase.CONFLICT_IGNORE)
            }
        }
        // Cause tags get ids cause_0 to cause_7 in the order of CAUSES with one shared colour.
        // Renaming an entry in CAUSES does not update a tag row that already exists.
        CAUSES.forEachIndexed { ti, c ->
            db.insertWithOnConflict("tags", null, ContentValues().apply {
                put("id", "cause_$ti"); put("name", c); put("color_hex", "#90A4AE")
                put("order_no", ti); put("builtin", 1)
            }, SQLiteDatabase.CONFLICT_IGNORE)
        }
    }

    /** 返回可写数据库。 */
    fun db(): SQLiteDatabase = writableDatabase
}
