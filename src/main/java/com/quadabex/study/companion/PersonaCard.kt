/*
 * A persona card holding short text fields that each have a length limit, with JSON conversion
 * both ways and a built-in default card. fromJson applies the same checks as validationError, so a
 * stored payload that breaks any limit fails to load instead of coming back as a partly filled
 * card.
 */
package com.quadabex.study.companion

import org.json.JSONObject
import java.util.UUID

data class PersonaCard(
    val id: String = UUID.randomUUID().toString(), val name: String = "",
    val identity: String = "", val nickname: String = "", val traits: String = "",
    val responseLength: String = "medium", val avoid: String = "",
    val background: String = "", val revision: Int = 0) {
  /**
   * The checks run in order and only the first failure is returned. For example, a blank name
   * together with 300-character traits reports only the name error. Lengths are measured in UTF-16
   * units, because that is what String.length counts.
   */
  fun validationError(): String? = when {
    name.isBlank() -> "请填写名字"
    name.length > 24 -> "名字最多24字"
    identity.length > 80 -> "身份最多80字"
    nickname.length > 24 -> "称呼最多24字"
    traits.length > 200 -> "性格最多200字"
    avoid.length > 200 -> "避免的表达最多200字"
    background.length > 1000 -> "背景描述最多1000字"
    responseLength !in LENGTHS -> "请选择回复长度"
    else -> null
  }
  fun json() = JSONObject()
      .put("id", id).put("name", name).put("identity", identity)
      .put("nickname", nickname).put("traits", traits).put("responseLength", responseLength)
      .put("avoid", avoid).put("background", background).put("revision", revision).toString()
  companion object {
    const val DEFAULT_ID = "companion-default"
    // The keys are the stored responseLength values and the values are display labels. linkedMapOf
    // keeps them in the order short, medium, long.
    val LENGTHS = linkedMapOf("short" to "简短", "medium" to "适中", "long" to "详细")
    val DEFAULT = PersonaCard(DEFAULT_ID, "学习伙伴", "陪你聊天的伙伴",
        traits = "自然、耐心，有自己的看法，认真听用户说话", revision = 1)
    fun fromJson(raw: String): PersonaCard {
      val j = JSONObject(raw)
      // getString throws a JSONException when id or name is missing. A missing revision reads as
      // 0.
      return PersonaCard(j.getString("id"), j.getString("name"), j.optString("identity"),
          j.optString("nickname"), j.optString("traits"), j.optString("responseLength", "medium"),
          j.optString("avoid"), j.optString("background"), j.optInt("revision")).also {
        require(it.id.isNotBlank() && it.revision >= 0)
        require(it.validationError() == null) { it.validationError().orEmpty() }
      }
    }
  }
}
