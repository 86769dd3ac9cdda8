/*
 * Saves the in-memory CaptureSession (image list, per-image edits, saved image variants, OCR page
 * states, question draft forms and boundary candidates) to one JSON string, and loads it back.
 * encode reads each CaptureSession collection and writes it under a fixed root key. restore reads
 * the same keys and writes them back into CaptureSession. Images are appended to the existing list
 * and edits and layers are put into the existing maps, while page states, draft forms and
 * boundaries are replaced outright. The two private draft overloads and figures convert
 * OcrQuestionDraft in both directions, so their keys must stay in step.
 */
package com.quadabex.study.ui.pages

import com.quadabex.study.ai.BoundaryCandidate
import com.quadabex.study.ai.OcrFigure
import com.quadabex.study.ai.OcrPageCodec
import com.quadabex.study.ai.OcrPageState
import com.quadabex.study.ai.OcrPageStatus
import com.quadabex.study.ai.OcrQuestionDraft
import com.quadabex.study.ai.OcrSaveStatus
import com.quadabex.study.ai.UserAiTasks
import com.quadabex.study.data.Subject
import com.quadabex.study.util.Img
import org.json.JSONArray
import org.json.JSONObject

internal object CaptureDraftCodec {
    fun encode(): String {
        // Edits are keyed by image path. A null quad makes org.json drop the "quad" key, which
        // restore reads back as null through optJSONArray.
        val edits = CaptureSession.edits.map { (path, edit) ->
            JSONObject()
                .put("path", path)
                .put("dirId", edit.dirId)
                .put("quad", edit.quad?.let { JSONArray(it.toList()) })
                .put("rotation", edit.rotation)
                .put("enhanced", edit.useEnhanced)
                .put("filter", edit.filterMode)
                .put("view", edit.viewMode)
                .put("ok", edit.enhanceOk)
                .put("quality", edit.qualityJson)
                .put("dirty", edit.dirty)
        }
        val layers = CaptureSession.layers.map { (path, variants) ->
            JSONObject()
                .put("path", path)
                .put("dir", variants.dir)
                .put("original", variants.original)
                .put("rectified", variants.rectified)
                .put("enhanced", variants.enhanced)
                .put("thumb", variants.thumb)
        }
        // Only the map values are written; each page carries its own index, from which restore
        // rebuilds the map keys. A null result leaves the "result" key out.
        val pages = CaptureSession.ocrPageStates.values.map { page ->
            JSONObject()
                .put("index", page.pageIndex)
                .put("status", page.status.name)
                .put("error", page.errorCode)
                .put("result", page.result?.let { UserAiTasks.encodePage(it) })
        }
        // Subject is stored by id only and resolved again against the subjects passed to restore.
        // Figure path keys are ints turned into strings because JSON object keys must be strings.
        val forms = CaptureSession.ocrDraftForms.map { form ->
            JSONObject()
                .put("draft", draft(form.draft))
                .put("stem", form.stem)
                .put("subject", form.subject?.id)
                .put("kps", JSONArray(form.selectedKps.toList()))
                .put("causes", JSONArray(form.selectedCauses.toList()))
                .put("source", form.sourceType)
                .put("difficulty", form.difficulty)
                .put("my", form.myAnswer)
                .put("correct", form.correctAnswer)
                .put("note", form.note)
                .put("figures", JSONObject(form.figurePaths.mapKeys { it.key.toString() }))
                .put("save", form.saveStatus.name)
                .put("question", form.savedQuestionId)
        }
        val boundaries = CaptureSession.ocrBoundaries.map { item ->
            JSONObject()
                .put("left", item.leftDraftId)
                .put("right", item.rightDraftId)
                .put("reason", item.reason)
                .put("canMerge", item.canMerge)
                .put("resolved", item.resolved)
        }
        // Every key read with a get call in restore must be written here, or restore throws.
        return JSONObject()
            .put("batch", CaptureSession.ocrBatchId)
            .put("installed", CaptureSession.ocrInstalledSignature)
            .put("images", JSONArray(CaptureSession.images))
            .put("index", CaptureSession.index)
            .put("edits", JSONArray(edits))
            .put("layers", JSONArray(layers))
            .put("pages", JSONArray(pages))
            .put("forms", JSONArray(forms))
            .put("boundaries", JSONArray(boundaries))
            .toString()
    }

    fun restore(raw: String, subjects: List<Subject>) {
        val root = JSONObject(raw)
        // Forms are parsed before any CaptureSession field is assigned, so a bad form entry throws
        // while the session is still untouched. Errors in later sections can leave it partly
        // restored.
        val forms = root.getJSONArray("forms").objects().map { item ->
            val figures = item.getJSONObject("figures")
            OcrQuestionForm(
                draft = draft(item.getJSONObject("draft")),
                stem = item.getString("stem"),
                subject = subjects.firstOrNull { it.id == item.optString("subject") },
                selectedKps = item.getJSONArray("kps").strings().toSet(),
                selectedCauses = item.getJSONArray("causes").strings().toSet(),
                sourceType = item.optString("source"),
                difficulty = item.optInt("difficulty"),
                myAnswer = item.optString("my"),
                correctAnswer = item.optString("correct"),
                note = item.optString("note"),
                figurePaths = figures.keys().asSequence()
                    .associate { it.toInt() to figures.getString(it) },
                // An in-progress save is restored as failed.
                saveStatus = OcrSaveStatus.valueOf(item.getString("save"))
                    .let { if (it == OcrSaveStatus.SAVING) OcrSaveStatus.FAILED else it },
                savedQuestionId = item.optString("question")
                    .takeIf { it.isNotBlank() && it != "null" },
            )
        }
        CaptureSession.ocrBatchId = root.getString("batch")
        CaptureSession.ocrInstalledSignature = root.optString("installed")
        CaptureSession.images.addAll(root.getJSONArray("images").strings())
        // Clamps to a valid position: with 3 images and a saved index of 7 this gives 2. With no
        // images, lastIndex is -1, so the range becomes 0..0 and the index is 0.
        CaptureSession.index = root.optInt("index")
            .coerceIn(0, CaptureSession.images.lastIndex.coerceAtLeast(0))
        root.getJSONArray("edits").objects().forEach { item ->
            CaptureSession.edits[item.getString("path")] = ImgVariantEdit(item.getString("dirId")).apply {
                quad = item.optJSONArray("quad")?.let { array ->
                    FloatArray(array.length()) { array.getDouble(it).toFloat() }
                }
                rotation = item.optInt("rotation")
                useEnhanced = item.optBoolean("enhanced")
                filterMode = item.optInt("filter")
                viewMode = item.optInt("view")
                enhanceOk = item.optBoolean("ok")
                qualityJson = item.optString("quality")
                dirty = item.optBoolean("dirty")
            }
        }
        root.getJSONArray("layers").objects().forEach { item ->
            CaptureSession.layers[item.getString("path")] = Img.SavedVariants(
                dir = item.getString("dir"),
                original = item.getString("original"),
                rectified = item.getString("rectified"),
                enhanced = item.getString("enhanced"),
                thumb = item.getString("thumb"),
            )
        }
        // If two pages share an index, associate keeps the later one.
        CaptureSession.ocrPageStates = root.getJSONArray("pages").objects().associate { item ->
            val pageIndex = item.getInt("index")
            pageIndex to OcrPageState(
                pageIndex = pageIndex,
                status = OcrPageStatus.valueOf(item.getString("status")),
                result = item.optString("result").takeIf { it.isNotBlank() && it != "null" }
                    ?.let { raw -> OcrPageCodec.parse(raw, pageIndex) },
                errorCode = item.optString("error").takeIf { it.isNotBlank() && it != "null" },
            )
        }
        CaptureSession.ocrDraftForms = forms
        CaptureSession.ocrBoundaries = root.getJSONArray("boundaries").objects().map { item ->
            BoundaryCandidate(
                item.getString("left"),
                item.getString("right"),
                item.getString("reason"),
                item.optBoolean("canMerge"),
                item.optBoolean("resolved"),
            )
        }
    }

    /**
     * Float coordinates are stored as JSON numbers and read back with getDouble followed by
     * toFloat.
     */
    private fun figures(figures: List<OcrFigure>): JSONArray = JSONArray(figures.map { item ->
        JSONObject()
            .put("page", item.pageIndex)
            .put("index", item.index)
            .put("x", item.x)
            .put("y", item.y)
            .put("w", item.width)
            .put("h", item.height)
            .put("desc", item.description)
    })

    /**
     * optionsJson and diagramsJson are already JSON text and are stored as plain strings, not as
     * nested arrays.
     */
    private fun draft(d: OcrQuestionDraft): JSONObject = JSONObject()
        .put("id", d.id)
        .put("number", d.number)
        .put("stem", d.stem)
        .put("options", d.optionsJson)
        .put("figures", figures(d.figures))
        .put("pages", JSONArray(d.sourcePageIndexes))
        .put("confidence", d.confidence)
        .put("subject", d.subjectGuess)
        .put("kps", JSONArray(d.kpGuess))
        .put("diagrams", d.diagramsJson)

    /**
     * Options and diagrams default to "[]" when absent. id, stem, figures, pages and kps are
     * required and throw if missing.
     */
    private fun draft(o: JSONObject): OcrQuestionDraft = OcrQuestionDraft(
        id = o.getString("id"),
        number = o.optString("number"),
        stem = o.getString("stem"),
        optionsJson = o.optString("options", "[]"),
        figures = o.getJSONArray("figures").objects().map { item ->
            OcrFigure(
                pageIndex = item.getInt("page"),
                index = item.getInt("index"),
                x = item.getDouble("x").toFloat(),
                y = item.getDouble("y").toFloat(),
                width = item.getDouble("w").toFloat(),
                height = item.getDouble("h").toFloat(),
                description = item.optString("desc"),
            )
        },
        sourcePageIndexes = o.getJSONArray("pages").let { array ->
            (0 until array.length()).map(array::getInt)
        },
        confidence = o.optString("confidence"),
        subjectGuess = o.optString("subject"),
        kpGuess = o.getJSONArray("kps").strings(),
        diagramsJson = o.optString("diagrams", "[]"),
    )

    /**
     * Throws JSONException if any element is not a JSON object.
     */
    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).map(::getJSONObject)

    /**
     * Non-string elements are coerced to their string form by getString instead of throwing.
     */
    private fun JSONArray.strings(): List<String> =
        (0 until length()).map(::getString)
}
