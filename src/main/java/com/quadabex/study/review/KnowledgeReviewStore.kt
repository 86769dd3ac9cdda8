/*
 * Keeps a spaced-review schedule for each knowledge unit and mirrors it onto per-question review
 * cards and semantic clusters. Each question's units are its leaf knowledge points, or else its
 * active cluster, or else the question itself. snapshot() loads every live question with its
 * units, seeds missing rows in knowledge_review_progress and pushes unit schedules back to cards.
 * plan() and capture() choose questions that cover scheduled units and record them as session
 * targets. grade(), setMastered() and confirmUnderstood() revalidate those targets, then write new
 * progress through save() and synchronizeCards(). The public methods that read progress run inside
 * transaction(), so the snapshot and its writes commit or roll back together.
 */
package com.quadabex.study.review

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quadabex.study.data.AppDatabase
import com.quadabex.study.util.Dates
import com.quadabex.study.util.SettingsStore

class KnowledgeReviewStore(private val helper: AppDatabase, private val settings: SettingsStore) {
    /**
     * A getter, so helper.db() is called again on every use instead of being cached.
     */
    private val db get() = helper.db()

    /**
     * due and reviewed are epoch milliseconds compared with System.currentTimeMillis(); reviewed 0
     * means the schedule has never been reviewed.
     */
    internal data class Progress(val due: Long, val index: Int, val mastery: Int, val reviewed: Long)
    /**
     * A unit paired with one specific due time, so a unit rescheduled to a new due time counts as
     * not yet covered today.
     */
    private data class Occurrence(val unit: String, val due: Long)
    /**
     * eligible is false for suspended cards; seed is the schedule the question would give a
     * brand-new unit; physicalReview is the card's own last review time.
     */
    internal data class Candidate(
        val id:String,val version:Long,val cluster:String?,val eligible:Boolean,val units:Set<String>,
        val seed:Progress,val physicalReview:Long,val isMedoid:Boolean,
    )
    /**
     * states is mutable so save() can update it and later synchronizeCards() calls in the same
     * transaction see the new values.
     */
    internal data class Snapshot(
        val candidates:List<Candidate>, val states:MutableMap<String,Progress>, val labels:Map<String,String>,
    )

    private fun snapshot(): Snapshot {
        val units = mutableMapOf<String,MutableSet<String>>(); val labels = mutableMapOf<String,String>()
        // Takes only leaf points that have a parent and no children, from the question's own
        // subject, excluding links whose source is 'fallback'; keys look like "kp:<subject>:<point
        // id>".
        db.rawQuery("""SELECT qk.question_id,k.id,k.subject_id,k.name FROM question_knowledge qk
            JOIN knowledge_points k ON k.id=qk.kp_id JOIN questions q ON q.id=qk.question_id
            WHERE q.deleted_at IS NULL AND q.subject_id=k.subject_id
            AND qk.source!='fallback' AND k.parent_id IS NOT NULL
            AND NOT EXISTS(SELECT 1 FROM knowledge_points child WHERE child.parent_id=k.id)""",null).use { c ->
            while(c.moveToNext()) units.getOrPut(c.getString(0)){mutableSetOf()} += "kp:${c.getString(2)}:${c.getString(1)}"
                .also{labels[it]=c.getString(3)}
        }
        // Columns 3–6 hold the card's schedule and 8–11 the active cluster's; 12 and 13 are the
        // two review counts and 14 the cluster medoid.
        val raw = db.rawQuery("""SELECT q.id,q.updated_at,r.suspended,r.due_at,r.interval_idx,
            r.mastery,COALESCE(r.last_reviewed_at,0),m.cluster_id,c.due_at,c.interval_idx,c.mastery,
            COALESCE(c.last_reviewed_at,0),r.review_count,COALESCE(c.review_count,0),c.medoid_id
            FROM questions q JOIN review_cards r ON r.question_id=q.id
            LEFT JOIN cluster_members m ON m.question_id=q.id
            LEFT JOIN semantic_clusters c ON c.id=m.cluster_id AND c.status='active'
            WHERE q.deleted_at IS NULL ORDER BY q.id""",null).use { c ->
            buildList { while(c.moveToNext()) {
                // The cluster is kept only when the active-cluster join supplied a due time in
                // column 8.
                val id=c.getString(0); val cluster=if(c.isNull(8))null else c.getString(7)
                // Falls back to "cluster:<id>", and then to "question:<id>", so every question has
                // at least one unit.
                val knowledge=units[id]?.toSet()?:setOf(cluster?.let{"cluster:$it"}?:"question:$id")
                // Questions without knowledge points but in an active cluster take the cluster's schedule columns.
                val fallback=units[id]==null&&cluster!=null
                // Offset into the schedule columns: a fallback card reads due, index, mastery and
                // last review from 8–11, any other card reads them from 3–6.
                val o=if(fallback)8 else 3
                // The last review time is kept only if the chosen source has a review count or
                // mastery above zero, otherwise 0, so an unreviewed source is seeded by its due
                // time instead.
                add(Candidate(id,c.getLong(1),cluster,c.getInt(2)==0,knowledge,
                    Progress(if(fallback)c.getLong(o)else c.getLong(3),c.getInt(o+1),c.getInt(o+2),
                        if(c.getInt(if(fallback)13 else 12)>0||c.getInt(o+2)>0)c.getLong(o+3)else 0L),
                    c.getLong(6),c.getString(14)==id))
                // Units without a knowledge-point name get the generic label; names stored earlier
                // are not overwritten.
                knowledge.forEach{labels.putIfAbsent(it,"知识回顾")}
            } }
        }
        val smap = mutableMapOf<String,Progress>()
        db.rawQuery("SELECT unit_id,due_at,interval_idx,mastery,last_reviewed_at FROM knowledge_review_progress",null).use { c ->
            while(c.moveToNext()) smap[c.getString(0)]=Progress(c.getLong(1),c.getInt(2),c.getInt(3),c.getLong(4))
        }
        // Inverts candidates into unit → cards, so a unit shared by several questions sees all of
        // their seeds.
        val byUnit=raw.flatMap{q->q.units.map{u->u to q}}.groupBy({it.first},{it.second})
        byUnit.forEach { (unit, cards) ->
            // A new unit starts from its most recently reviewed card, otherwise from its earliest due card.
            val seed=cards.filter{it.seed.reviewed>0}.maxByOrNull{it.seed.reviewed}?.seed
                ?:cards.minByOrNull{it.seed.due}!!.seed
            // Only units without a stored row are seeded; existing progress is never overwritten
            // here.
            if(!smap.containsKey(unit)){
                // CONFLICT_IGNORE keeps any row already present, and the read-back below stores
                // whatever row actually exists.
                db.insertWithOnConflict("knowledge_review_progress",null,values(unit,seed),SQLiteDatabase.CONFLICT_IGNORE)
                smap[unit]=db.rawQuery("SELECT due_at,interval_idx,mastery,last_reviewed_at FROM knowledge_review_progress WHERE unit_id=?",arrayOf(unit)).use{
                    if(it.moveToFirst())Progress(it.getLong(0),it.getInt(1),it.getInt(2),it.getLong(3))else error("Check failed.")
                }
            }
        }
        // recordReview is false, so card rows change only when they differ and only clusters of
        // changed cards are recomputed, with no review counted.
        return Snapshot(raw,smap,labels).also{s->
            val affected=raw.flatMap{it.units}.toSet()
            synchronizeCards(s,affected,false)
        }
    }
    private fun values(u:String,p:Progress)=ContentValues().apply{put("unit_id",u);put("due_at",p.due);put("interval_idx",p.index);put("mastery",p.mastery);put("last_reviewed_at",p.reviewed)}
    /**
     * Counts today's distinct (session, question) activity rows for the current day key.
     */
    fun completedToday()=db.rawQuery("SELECT COUNT(*) FROM review_daily_activity WHERE day=?",arrayOf(Dates.dayKey())).use{it.moveToFirst();it.getInt(0)}
    /**
     * Example: limit 20, budget 30 minutes, 45 s per question gives min(20, 1800/45 = 40) = 20,
     * minus 5 done today = 15. A limit or budget of 0 or less means no cap from that source.
     */
    fun remaining(budgetMinutes:Int,averageSeconds:Int):Int{
        val count=settings.getInt("dailyReviewLimit",0)
        val limit=if(count<=0)Int.MAX_VALUE else count.coerceIn(1,100)
        val time=if(budgetMinutes<=0)Int.MAX_VALUE else
            (budgetMinutes.toLong()*60/averageSeconds.coerceIn(10,600)).coerceIn(1,Int.MAX_VALUE.toLong()).toInt()
        return (minOf(limit,time)-completedToday()).coerceAtLeast(0)
    }
    /**
     * A greedy cover: each pick is the question that covers the most scheduled units not yet
     * covered, until room is used up or every unit is covered.
     */
    fun plan(budgetMinutes:Int,averageSeconds:Int,includeFuture:Boolean=false,selfPaced:Boolean=false):List<FocusPlanItem> = transaction{
        // Returning an empty list still lets transaction() mark success, so any seeding done
        // before this point would commit.
        val room=if(selfPaced)Int.MAX_VALUE else remaining(budgetMinutes,averageSeconds); if(room==0)return@transaction emptyList()
        val snap=snapshot(); val uncovered=scheduledUnits(snap,includeFuture).toMutableSet(); val out=mutableListOf<FocusPlanItem>()
        val pool=snap.candidates.filter{it.eligible}.toMutableList()
        while(out.size<room&&uncovered.isNotEmpty()){
            // Ties are broken in order by lower total mastery (higher 4 − mastery), earliest unit
            // due, oldest physical review, medoid first, and finally the smallest id.
            val candidate=pool.filter{it.units.any(uncovered::contains)}.maxWithOrNull(
                compareBy<Candidate>{cand->cand.units.count(uncovered::contains)}
                    .thenBy{cand->cand.units.filter(uncovered::contains).sumOf{4-snap.states.getValue(it).mastery}}
                    .thenByDescending{cand->cand.units.filter(uncovered::contains).minOf{snap.states.getValue(it).due}}
                    .thenByDescending{it.physicalReview}.thenBy{it.isMedoid}.thenByDescending{it.id}
            )?:break
            val units=candidate.units.intersect(uncovered)
            val labels=units.mapNotNull(snap.labels::get).distinct()
            // The weight is the number of newly covered units. All of the candidate's units leave
            // uncovered, but they already had to be uncovered to be counted.
            out+=FocusPlanItem(candidate.id,candidate.cluster,labels.joinToString(" · "),units.size.toDouble()); uncovered-=candidate.units
            pool.remove(candidate)
        }
        out
    }
    /**
     * Counts distinct units of eligible questions, not questions, whose due time is at or before
     * the given time.
     */
    fun dueCount(before:Long)=transaction{val s=snapshot();s.candidates.filter{it.eligible}.flatMap{it.units}.toSet().count{s.states.getValue(it).due<=before}}
    /**
     * Still goes through snapshot(), so even this check may seed progress rows and update cards.
     */
    fun hasKnowledge(questionId:String)=transaction{snapshot().candidates.any{it.id==questionId&&it.units.any{u->u.startsWith("kp:")}}}
    /**
     * Today's covered occurrences come from session targets joined to today's activity.
     */
    private fun coveredToday(snap:Snapshot)=db.rawQuery(
        """SELECT DISTINCT
        t.unit_id,t.scheduled_due_at,i.result FROM review_daily_activity a
        JOIN review_session_targets t ON t.session_id=a.session_id AND t.question_id=a.question_id
        LEFT JOIN review_items i ON i.session_id=a.session_id AND i.question_id=a.question_id
        WHERE a.day=?""",arrayOf(Dates.dayKey())
    ).use{cursor->
        buildSet{while(cursor.moveToNext()){
            val unit=cursor.getString(0)
            // A captured due time is used when present; a skipped item with no captured time
            // counts at the unit's current due, and any other item without one is ignored.
            val due=if(!cursor.isNull(1))cursor.getLong(1)
                else if(cursor.getString(2)=="skipped")snap.states[unit]?.due else null
            if(due!=null)add(Occurrence(unit, due))
        }}
    }
    private fun scheduledUnits(snap:Snapshot,includeFuture:Boolean,questionIds:Set<String>?=null):Set<String>{
        val completed=coveredToday(snap)
        // Units whose current due occurrence was already covered today are dropped before the due
        // checks.
        val all=snap.candidates.filter{it.eligible&&(questionIds==null||questionIds.contains(it.id))}
            .flatMap{it.units}.toSet().filterTo(mutableSetOf())
        {Occurrence(it,snap.states.getValue(it).due) !in completed}
        val now=System.currentTimeMillis()
        val due=all.filterTo(mutableSetOf())
        {snap.states.getValue(it).due<=now}
        // Without includeFuture an empty result stays empty; with it, the earliest upcoming day is
        // used only when nothing is due now.
        if(!includeFuture||due.isNotEmpty())return due
        // Nothing is due yet: take every unit falling on the earliest upcoming day.
        val earliest=all.minOfOrNull{snap.states.getValue(it).due}?:return emptySet()
        val day=Dates.dayKey(earliest)
        // Compares day keys, so every unit due on that calendar day is returned, not only the
        // earliest instant.
        return all.filterTo(mutableSetOf()){Dates.dayKey(snap.states.getValue(it).due)==day}
    }
    /**
     * Records which units each listed question is expected to review in this session, in list
     * order.
     */
    fun capture(session:String,ids:List<String>,includeFuture:Boolean=false)=transaction{
        val snap=snapshot();val byId=snap.candidates.associateBy{it.id};val seen=mutableSetOf<String>()
        val dueNow=snap.states.filterValues{it.due<=System.currentTimeMillis()}.keys
        // If none of the listed questions has a unit due now, includeFuture is forced so units due
        // on the next upcoming day can still be captured.
        val selected=ids.any{id->byId[id]?.units?.any(dueNow::contains)==true}
        val scheduled=scheduledUnits(snap,includeFuture||!selected,ids.toSet())
        // Each unit goes to the first listed question carrying it; seen stops later questions from
        // claiming it again.
        ids.forEach{id->byId[id]?.takeIf(Candidate::eligible)?.units
            ?.filter{it!in seen&&it in scheduled}?.forEach{u->db.insertOrThrow("review_session_targets",null,ContentValues().apply{
            put("session_id",session);put("question_id",id);put("unit_id",u);put("question_version",byId.getValue(id).version)
            // insertOrThrow fails on a repeated (session, question, unit) key, which aborts the
            // whole capture transaction.
            put("signature",signature(byId.getValue(id).units));put("scheduled_due_at",snap.states.getValue(u).due)});seen+=u}}
    }
    /**
     * A missing session counts as not self-paced.
     */
    private fun selfPaced(session:String)=db.rawQuery("SELECT self_paced FROM review_sessions WHERE id=?",arrayOf(session)).use{it.moveToFirst()&&it.getInt(0)!=0}
    fun requireAllowance(session:String) { if(!selfPaced(session)&&remaining(settings.getDailyReviewMinutes(),settings.getAvgSecondsPerQuestion())<=0) error("已达到你设置的每日复习上限") }
    /**
     * Without a session, every unit of the eligible question is returned with no further checks.
     */
    private fun targets(snap:Snapshot,qid:String,session:String?):Set<String>{
        val q=snap.candidates.firstOrNull{it.id==qid&&it.eligible}?:error("题目已移除或暂停，请重新安排复习")
        if(session==null)return q.units
        // The session must be unfinished, and the question must not yet have a review_items row in
        // it; started_at is the queue time.
        val queuedAt=db.rawQuery("SELECT started_at FROM review_sessions s WHERE id=? AND finished_at IS NULL AND NOT EXISTS(SELECT 1 FROM review_items i WHERE i.session_id=s.id AND i.question_id=?)",arrayOf(session,qid)).use{
            if(it.moveToFirst())it.getLong(0)else error("本题的复习已结束，请重新安排复习")
        }
        // Targets captured without a due time get it filled in once the question is answered.
        val units=mutableSetOf<String>()
        val rows=db.rawQuery("SELECT unit_id,question_version,signature,scheduled_due_at FROM review_session_targets WHERE session_id=? AND question_id=?",arrayOf(session,qid)).use{cursor->
            buildSet{while(cursor.moveToNext()){
                // A changed question version or unit set since capture rejects the answer.
                check(cursor.getLong(1)==q.version&&cursor.getString(2)==signature(q.units)){"题目或知识点已更新，请重新安排复习"}
                val unit=cursor.getString(0)
                val state=snap.states.getValue(unit)
                if(cursor.isNull(3)){
                    // A target captured without a due time is accepted only if the unit was never
                    // reviewed or was last reviewed before the session started.
                    check(state.reviewed==0L||state.reviewed<queuedAt){"复习时间已更新，请重新安排复习"}
                    units+=unit
                }
                // A captured due time must still match, because any review since capture moves the
                // due time.
                check(cursor.isNull(3)||cursor.getLong(3)==state.due){"复习时间已更新，请重新安排复习"}
                add(unit)
            }}
        }
        if(rows.isEmpty()) error("本题的复习安排已更新，请重新安排复习")
        val covered=coveredToday(snap)
        // linkedSetOf keeps the order in which targets were read.
        val targets=rows.filterTo(linkedSetOf()){Occurrence(it,snap.states.getValue(it).due) !in covered}
        if(targets.isEmpty()) error("这些知识点今天已经复习过了")
        // The allowance is checked only after validation, so stale targets report their own error
        // first.
        requireAllowance(session)
        // Stores the current due time on targets captured without one, so later checks compare
        // against a fixed value.
        units.forEach{db.update("review_session_targets",ContentValues().apply{put("scheduled_due_at",snap.states.getValue(it).due)},"session_id=? AND question_id=? AND unit_id=? AND scheduled_due_at IS NULL",arrayOf(session,qid,it))}
        return targets
    }
    /**
     * Returns listed questions that still have valid targets, skipping any whose units earlier
     * questions already cover, up to today's allowance.
     */
    fun resumable(session:String,ids:List<String>):List<String> = transaction {
        val snap=snapshot();val covered=mutableSetOf<String>()
        val allowed=if(selfPaced(session))Int.MAX_VALUE else remaining(settings.getDailyReviewMinutes(),settings.getAvgSecondsPerQuestion())
        buildList{
            ids.distinct().forEach { id ->
                if(size>=allowed)return@forEach
                // Failures are swallowed, but targets() may already have filled in due times,
                // which commit with this transaction.
                val u=runCatching{targets(snap,id,session)}.getOrNull()
                if(u!=null&&u.any{it !in covered}){ add(id); covered+=u }
            }
        }
    }
    fun grade(questionId:String,correct:Boolean,session:String?=null)=transaction{
        val s=snapshot();advance(s,targets(s,questionId,session),correct)
    }
    /**
     * study_confirmations holds one row per action and unit key, so a repeated action advances
     * only units not confirmed before; returns that count.
     */
    fun confirmUnderstood(action:String,ids:List<String>)=transaction{
        val s=snapshot();val units=s.candidates.filter{it.id in ids&&it.eligible}.flatMap{it.units}.toSet()
        val fresh=units.filterTo(mutableSetOf()){unit->
            db.insertWithOnConflict("study_confirmations",null,ContentValues().apply{put("action_id",action);put("cluster_id",unit);put("created_at",System.currentTimeMillis())},SQLiteDatabase.CONFLICT_IGNORE)!=-1L
        };advance(s,fresh,true);fresh.size
    }
    fun setMastered(questionId:String,mastered:Boolean,session:String?=null)=transaction{
        val s=snapshot();val units=targets(s,questionId,session);val now=System.currentTimeMillis()
        // Mastered means due in 30 days, index 5, mastery 4; otherwise due in 2 days with index
        // and mastery 0. The review count is not incremented.
        units.forEach{u->save(s,u,Progress(now+(if(mastered)30 else 2)*86_400_000L,if(mastered)5 else 0,if(mastered)4 else 0,now),false)}
        synchronizeCards(s,units,false)
    }
    /**
     * Each unit's next step comes from ReviewSchedule.next using the intensity setting and the
     * wrongDropTwo flag; the day count is converted to milliseconds from now.
     */
    private fun advance(s:Snapshot,units:Set<String>,correct:Boolean){
        val now=System.currentTimeMillis();units.forEach{u->val p=s.states.getValue(u)
            val n=ReviewSchedule.next(settings.getString("reviewIntensity","standard"),
                p.index,p.mastery,correct,settings.getBool("wrongDropTwo"));save(s,u,Progress(now+n.days*86_400_000L,n.index,n.mastery,now),true)}
        synchronizeCards(s,units)
    }
    /**
     * Insert-then-update makes the row exist before updating it; count adds one review, and the
     * snapshot state is replaced so later synchronization uses the new values.
     */
    private fun save(s:Snapshot,u:String,p:Progress,count:Boolean){
        db.insertWithOnConflict("knowledge_review_progress",null,values(u,p),SQLiteDatabase.CONFLICT_IGNORE)
        db.update("knowledge_review_progress",values(u,p),"unit_id=?",arrayOf(u))
        if(count)db.execSQL("UPDATE knowledge_review_progress SET review_count=review_count+1 WHERE unit_id=?",arrayOf(u));s.states[u]=p
    }
    // Each card takes the weakest schedule of its units; clusters of touched cards are then recomputed.
    private fun synchronizeCards(s:Snapshot,changed:Set<String>,recordReview:Boolean=true){
        val affected=s.candidates.filter{it.units.any(changed::contains)};val clusters=mutableSetOf<String>()
        // Example: units with due D1 < D2, index 3 and 1, mastery 2 and 4 give the card due D1,
        // index 1, mastery 2.
        affected.forEach{c-> val p=c.units.map(s.states::getValue);val due=p.minOf{it.due};val index=p.minOf{it.index};val mastery=p.minOf{it.mastery}
            // The WHERE clause skips identical rows, so changedRows is 0 when nothing moved.
            val changedRows=db.update("review_cards",ContentValues().apply{put("due_at",due);put("interval_idx",index);put("mastery",mastery)},"question_id=? AND (due_at!=? OR interval_idx!=? OR mastery!=?)",arrayOf(c.id,"$due","$index","$mastery"))
            // When a review is recorded, a card's cluster is refreshed even if the card itself did
            // not change.
            if(recordReview||changedRows>0)c.cluster?.let(clusters::add)}
        // Cluster fields become minima over non-deleted member cards; the first three arguments
        // fill the subqueries and the id comes last.
        clusters.forEach{db.execSQL("""UPDATE semantic_clusters SET
                due_at=(SELECT MIN(r.due_at) FROM review_cards r JOIN cluster_members m ON m.question_id=r.question_id
                    JOIN questions q ON q.id=r.question_id WHERE m.cluster_id=? AND q.deleted_at IS NULL),
                interval_idx=(SELECT MIN(r.interval_idx) FROM review_cards r JOIN cluster_members m ON m.question_id=r.question_id
                    JOIN questions q ON q.id=r.question_id WHERE m.cluster_id=? AND q.deleted_at IS NULL),
                mastery=(SELECT MIN(r.mastery) FROM review_cards r JOIN cluster_members m ON m.question_id=r.question_id
                    JOIN questions q ON q.id=r.question_id WHERE m.cluster_id=? AND q.deleted_at IS NULL),
                ${if(recordReview)"last_reviewed_at=?,review_count=review_count+1," else ""}updated_at=? WHERE id=?""",if(recordReview)arrayOf<Any>(it,it,it,System.currentTimeMillis(),System.currentTimeMillis(),it)else arrayOf<Any>(it,it,it,System.currentTimeMillis(),it))}
    }
    fun recordActivity(session:String,question:String){
        // CONFLICT_IGNORE keeps one row per day, session and question however often this is
        // called.
        db.insertWithOnConflict("review_daily_activity",null,ContentValues().apply{put("day",Dates.dayKey());put("session_id",session);put("question_id",question)},SQLiteDatabase.CONFLICT_IGNORE)
    }
    /**
     * Sorting makes the signature independent of set iteration order.
     */
    private fun signature(units:Set<String>)=units.sorted().joinToString("\n")
    /**
     * Inline so blocks can use return@transaction; success is marked only when the block returns,
     * and an exception rolls everything back.
     */
    private inline fun <T> transaction(block:()->T):T{
        db.beginTransaction()
        return try{block().also{db.setTransactionSuccessful()}}finally{db.endTransaction()}
    }
    companion object {
        /**
         * Safe to run repeatedly: tables and the index use IF NOT EXISTS, and columns are added
         * only when missing.
         */
        fun install(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS knowledge_review_progress(\n                unit_id TEXT PRIMARY KEY,due_at INTEGER NOT NULL,interval_idx INTEGER NOT NULL,\n                mastery INTEGER NOT NULL,last_reviewed_at INTEGER NOT NULL DEFAULT 0,\n                review_count INTEGER NOT NULL DEFAULT 0)")
            db.execSQL("CREATE TABLE IF NOT EXISTS review_session_targets(\n                session_id TEXT NOT NULL,question_id TEXT NOT NULL,unit_id TEXT NOT NULL,\n                question_version INTEGER NOT NULL,signature TEXT NOT NULL,scheduled_due_at INTEGER,\n                PRIMARY KEY(session_id,question_id,unit_id))")
            db.execSQL("CREATE TABLE IF NOT EXISTS review_daily_activity(\n                day TEXT NOT NULL,session_id TEXT NOT NULL,question_id TEXT NOT NULL,\n                PRIMARY KEY(day,session_id,question_id))")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_review_targets_unit ON review_session_targets(unit_id)")
            fun add(table:String,column:String,definition:String){
                val exists=db.rawQuery("PRAGMA table_info($table)",null).use{c->
                    generateSequence{if(c.moveToNext())c else null}.any{it.getString(1)==column}
                }
                if(!exists)db.execSQL("ALTER TABLE $table ADD COLUMN $column $definition")
            }
            // CREATE TABLE IF NOT EXISTS leaves an existing table unchanged, so this column must
            // be added separately.
            add("review_session_targets","scheduled_due_at","INTEGER")
            add("review_sessions","self_paced","INTEGER NOT NULL DEFAULT 0")
        }
    }
}
