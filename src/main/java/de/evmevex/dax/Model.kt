/*
 * Turns the layout JSON into a Layout. Profiles hold folders keyed by id in input order, and
 * folders hold buttons keyed by grid position. Each button carries an icon, colour, action, state
 * key, toggle flag and an optional alternative look. Optional fields fall back to defaults, while
 * required ones (profiles, folders, buttons, id, pos) make org.json throw JSONException when
 * absent.
 */
package de.evmevex.dax

import android.util.Base64
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import org.json.JSONObject

/**
 * Treats a missing key and a JSON null alike as null, so callers can fall back with ?:.
 */
private fun str(o: JSONObject, k: String): String? = if (o.has(k) && !o.isNull(k)) o.getString(k) else null

fun parseLayout(json: String): Layout {
    val root = JSONObject(json)
    val profs = mutableListOf<Prof>()
    val pa = root.getJSONArray("profiles")
    for (i in 0 until pa.length()) {
        val p = pa.getJSONObject(i)
        val folders = LinkedHashMap<String, Fold>()
        val fa = p.getJSONArray("folders")
        for (j in 0 until fa.length()) {
            val f = fa.getJSONObject(j)
            val btns = HashMap<Int, Btn>()
            val ba = f.getJSONArray("buttons")
            for (k in 0 until ba.length()) {
                val b = ba.getJSONObject(k)
                var emoji = ""; var avatar: ImageBitmap? = null  // Bild bei Typ "image", sonst Symbol
                b.optJSONObject("icon")?.let { ic ->
                    val v = str(ic, "value").orEmpty()
                    // For image icons, the text after "base64," is decoded; if that marker is
                    // missing, the whole value is decoded. A bad payload is swallowed by
                    // runCatching and leaves avatar null. Any other type keeps the value as symbol
                    // text.
                    if (str(ic, "type") == "image") runCatching {
                        val bytes = Base64.decode(v.substringAfter("base64,"), Base64.DEFAULT)
                        avatar = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                    } else emoji = v
                }
                val a = b.optJSONObject("action")
                val action = Act(a?.let { str(it, "type") } ?: "none", a?.let { str(it, "folder") },
                    a?.let { str(it, "profile") }, a?.let { str(it, "key") })
                // A missing or unparsable colour ends at the same dark default. For example,
                // "#ff0000" parses to red, while "nope" throws and yields 0xFF232A35.
                val color = runCatching { Color(android.graphics.Color.parseColor(str(b, "color") ?: "#232a35")) }
                    .getOrDefault(Color(0xFF232A35))
                // Optionale Alternativdarstellung der Taste.
                var alt: Alt? = null
                b.optJSONObject("alt")?.let { ao ->
                    var aEmoji = ""; var aAv: ImageBitmap? = null
                    ao.optJSONObject("icon")?.let { ic ->
                        val v = str(ic, "value").orEmpty()
                        if (str(ic, "type") == "image") runCatching {
                            val bytes = Base64.decode(v.substringAfter("base64,"), Base64.DEFAULT)
                            aAv = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                        } else aEmoji = v
                    }
                    // Unlike the main colour, a missing or invalid alt colour stays null instead
                    // of getting a default.
                    val aColor = str(ao, "color")?.let {
                        runCatching { Color(android.graphics.Color.parseColor(it)) }.getOrNull()
                    }
                    alt = Alt(str(ao, "label"), aEmoji, aAv, aColor)
                }
                // Buttons sharing a pos overwrite each other, so the last one in the array wins.
                btns[b.getInt("pos")] = Btn(b.getInt("id"), b.getInt("pos"), str(b, "label") ?: "",
                    emoji, avatar, color, action, str(b, "stateKey"), b.optBoolean("toggle", false), alt)
            }
            // A repeated folder id replaces the earlier folder but keeps its first insertion slot
            // in the LinkedHashMap.
            folders[f.getString("id")] = Fold(f.getString("id"), str(f, "name") ?: f.getString("id"), btns)
        }
        // When absent, the grid defaults to 5 columns by 3 rows and the device size to 640 by 360.
        profs.add(Prof(p.getString("id"), str(p, "name") ?: "Profil",
            p.optInt("cols", 5), p.optInt("rows", 3), folders,
            p.optInt("deviceW", 640), p.optInt("deviceH", 360)))
    }
    // Theme is null when the key is absent.
    val th = root.optJSONObject("theme")?.let { t ->
        PcTheme(
            t.optBoolean("enabled", false),
            t.optString("accent", ""), t.optString("accent2", ""),
            t.optString("bg", ""), t.optString("panel", ""), t.optString("text", ""),
            t.optString("tileStyle", "gradient"), t.optString("tileColor", "own"),
            t.optInt("radius", 17), t.optInt("iconScale", 100),
            t.optBoolean("showLabels", true), t.optString("backdrop", "solid"),
        )
    }
    return Layout(str(root, "agentName") ?: "PC", profs, th)
}
