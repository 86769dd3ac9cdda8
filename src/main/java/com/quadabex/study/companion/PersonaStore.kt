/*
 * Persona cards are kept as encoded JSON payloads in the persona_cards table, next to their own
 * revision column and a soft-delete flag. The id of the active card is kept in settings. Every
 * read decodes the payload through repo, and the default id falls back to the built-in DEFAULT
 * when no row exists for it. save uses optimistic concurrency: the caller's card must carry the
 * revision that is currently stored, and each successful write raises it by one. install creates
 * the table and the chat_sessions.persona_id column that the queries here rely on.
 */
package com.quadabex.study.companion

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quadabex.study.data.Repo
import java.util.UUID

class PersonaStore(private val repo: Repo) {
  private val db get() = repo.db.db()

  /**
   * Archived rows are hidden unless includeArchived is true.
   */
  fun find(id: String, includeArchived: Boolean = false): PersonaCard? =
      db.rawQuery("SELECT payload FROM persona_cards WHERE id=?" +
          if (includeArchived) "" else " AND archived=0", arrayOf(id))
          .use { if (it.moveToFirst()) PersonaCard.fromJson(repo.decodeChat(it.getString(0))) else null }
          ?: if (id == PersonaCard.DEFAULT_ID) PersonaCard.DEFAULT else null

  fun cards(): List<PersonaCard> {
    val stored = db.rawQuery("SELECT payload FROM persona_cards WHERE archived=0 ORDER BY created_at,id", null)
        .use { c -> buildList { while (c.moveToNext()) add(PersonaCard.fromJson(repo.decodeChat(c.getString(0)))) } }
    // The default card always comes first, and a stored edit of it is preferred over DEFAULT. The
    // other cards follow in creation order.
    return listOf(stored.find { it.id == PersonaCard.DEFAULT_ID } ?: PersonaCard.DEFAULT) +
        stored.filterNot { it.id == PersonaCard.DEFAULT_ID }
  }
  fun active(): PersonaCard =
      find(repo.settings.getString(ACTIVE_KEY, PersonaCard.DEFAULT_ID)) ?: find(PersonaCard.DEFAULT_ID)!!
  fun select(id: String) {
    require(find(id) != null) { "人格卡已删除" }
    repo.settings.putString(ACTIVE_KEY, id)
  }
  /**
   * Archived cards are included, so a session still resolves the persona it was created with. A
   * session with no persona_id uses the default.
   */
  fun forSession(sessionId: String): PersonaCard =
      find(requireNotNull(repo.session(sessionId)) { "会话已删除" }.personaId ?: PersonaCard.DEFAULT_ID, true)
          ?: PersonaCard.DEFAULT

  fun save(card: PersonaCard): PersonaCard {
    card.validationError()?.let { throw IllegalArgumentException(it) }
    require(card.id.isNotBlank())
    db.beginTransaction()
    try {
      val old = db.rawQuery("SELECT revision,archived FROM persona_cards WHERE id=?", arrayOf(card.id))
          .use { if (it.moveToFirst()) it.getInt(0) to (it.getInt(1) != 0) else null }
      if (old?.second == true) error("人格卡已删除")
      if (old != null && old.first != card.revision) error("人格卡已更新，请重新打开")
      // Worked example: DEFAULT_ID with no row gives next = 1, so the card is stored with revision
      // 2. A new card with revision 0 is stored with revision 1. When no row exists the revision
      // check is skipped.
      val next = old?.first ?: if (card.id == PersonaCard.DEFAULT_ID) PersonaCard.DEFAULT.revision else 0
      val clean = card.copy(name = card.name.trim(), revision = next + 1)
      val v = ContentValues().apply {
        put("payload", repo.encodeCompanionChat(clean.json())); put("revision", clean.revision)
        put("updated_at", System.currentTimeMillis())
      }
      if (old == null) {
        v.put("id", clean.id); v.put("created_at", System.currentTimeMillis())
        check(db.insertOrThrow("persona_cards", null, v) != -1L)
      } else check(db.update("persona_cards", v, "id=?", arrayOf(clean.id)) == 1)
      db.setTransactionSuccessful()
      return clean
    } finally { db.endTransaction() }
  }

  fun duplicate(id: String): PersonaCard {
    val card = find(id) ?: throw IllegalArgumentException("人格卡已删除")
    // 21 characters plus the three-character suffix makes 24, which is exactly the name limit.
    return save(card.copy(id = UUID.randomUUID().toString(),
        name = card.name.take(21) + " 副本", revision = 0))
  }

  fun archive(id: String) {
    require(id != PersonaCard.DEFAULT_ID) { "默认人格卡不能删除" }
    db.beginTransaction()
    try {
      db.update("persona_cards", ContentValues().apply { put("archived", 1) }, "id=?", arrayOf(id))
      // Points the active selection back at the default card when the archived card was the active
      // one.
      if (repo.settings.getString(ACTIVE_KEY, "") == id) select(PersonaCard.DEFAULT_ID)
      db.setTransactionSuccessful()
    } finally { db.endTransaction() }
  }

  companion object {
    const val ACTIVE_KEY = "companion.personaId"
    fun install(db: SQLiteDatabase) {
      db.execSQL("""CREATE TABLE IF NOT EXISTS persona_cards(
                id TEXT PRIMARY KEY,payload TEXT NOT NULL,revision INTEGER NOT NULL,
                archived INTEGER NOT NULL DEFAULT 0,created_at INTEGER NOT NULL,updated_at INTEGER NOT NULL)""")
      if (db.rawQuery("PRAGMA table_info(chat_sessions)", null)
          .use { c -> generateSequence { if (c.moveToNext()) c.getString(1) else null }.any { it == "persona_id" } }.not())
        db.execSQL("ALTER TABLE chat_sessions ADD COLUMN persona_id TEXT")
      db.execSQL("CREATE INDEX IF NOT EXISTS idx_chat_persona ON chat_sessions(kind,persona_id,updated_at)")
    }
  }
}
