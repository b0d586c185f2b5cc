package com.mimevia.tools.ideagrowr.util

import android.content.Context

import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.Idea

import g2.a0_2
import g2.e_2
import g2.f_2
import g2.u_2
import g2.v_2
import g2.y_2
import g2.z_2

import org.json.JSONObject

import java.io.IOException

object Track {

    private val client = v_2()

    private const val KEY_UID = "KEY_UID"

    private fun generateRandomString(nrChars: Int): String {
        // 62 alphanumeric characters, so 10 chars give 62^10 possible ids.
        val char_pool : List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        return (1..nrChars).map { char_pool.random() }.joinToString("")
    }

    private fun getUniqueId(context: Context): String {
        // The id is stored in the app's "<package>_preferences" file, so it is generated once and
        // reused on later calls.
        val sp = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)

        var uid = sp.getString(KEY_UID, null)

        if (uid == null) {
            uid = generateRandomString(10)
            // apply writes in the background, and the value is returned right away.
            sp.edit().putString(KEY_UID, uid).apply()
        }

        return uid
    }

    private fun trackEvent(context: Context, event: String) {
        // Both counts are read when the event is sent, not when it happened.
        val nr_ideas = Idea.countIdeas()
        val nr_notes = Answer.countUnrelated()

        val responseJson = JSONObject()
        responseJson.put("UUID", getUniqueId(context))
        responseJson.put("event", event)
        responseJson.put("nr_ideas", nr_ideas)
        responseJson.put("nr_notes", nr_notes)

        // The body is the JSON object with the fields UUID, event, nr_ideas and nr_notes.
        val JSON = u_2.c("application/json; charset=utf-8")
        val body = z_2.c(JSON, responseJson.toString())
        val request = y_2.a_2()
            .i("https://tracker.example/wp-json/ig/v1/track")
            .f(body)
            .a()

        client.a(request).c(object : f_2 {
            override fun onFailure(call: e_2, e: IOException) {
                e.printStackTrace()
            }
            override fun onResponse(call: e_2, response: a0_2) {
                response.use {
                    if (!it.p()) throw java.io.IOException("Unexpected code $it")
                    println(it.b()?.k())
                }
            }
        })

    }

    fun trackNewIdea(c: Context) {
        trackEvent(c, "create_idea")
    }

    fun trackPromo(c: Context, target: String) {
        // The event name is "promo_" followed by target, for example "promo_x".
        trackEvent(c, "promo_$target")
    }

}
