/*
 * Sends usage events as a JSON POST carrying a per-install random id, the event name and the
 * counts from Idea.countIdeas and Answer.countUnrelated. The id and an optional tracker URL
 * override are read from the default shared preferences. Requests go out asynchronously on one
 * shared OkHttpClient, and their outcome is only logged.
 */
package com.mimevia.tools.ideagrowr.util

import android.content.Context
import android.preference.PreferenceManager

import com.mimevia.tools.ideagrowr.data.Answer
import com.mimevia.tools.ideagrowr.data.Idea

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

import java.io.IOException

object Track {

    private val client = OkHttpClient()

    private const val KEY_UID = "KEY_UID"
    // The tracker's address: a default-prefs setting, the tracker's own URL when not set.
    const val KEY_TRACKER_URL = "KEY_TRACKER_URL"

    private fun generateRandomString(nrChars: Int): String {
        val char_pool : List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        return (1..nrChars).map { char_pool.random() }.joinToString("")
    }

    private fun getUniqueId(context: Context): String {
        // This is the file PreferenceManager.getDefaultSharedPreferences uses, so the id sits
        // beside the KEY_TRACKER_URL setting.
        val sp = context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)

        var uid = sp.getString(KEY_UID, null)

        // Created once on first use from 62 letters and digits, then persisted, and apply writes
        // it in the background.
        if (uid == null) {
            uid = generateRandomString(10)
            sp.edit().putString(KEY_UID, uid).apply()
        }

        return uid
    }

    private fun trackEvent(context: Context, event: String) {
        // The counts are read on the calling thread before the request is queued.
        val nr_ideas = Idea.countIdeas()
        val nr_notes = Answer.countUnrelated()

        val responseJson = JSONObject()
        responseJson.put("UUID", getUniqueId(context))
        responseJson.put("event", event)
        responseJson.put("nr_ideas", nr_ideas)
        responseJson.put("nr_notes", nr_notes)

        val JSON = MediaType.parse("application/json; charset=utf-8")
        val body = RequestBody.create(JSON, responseJson.toString())
        val request = Request.Builder()
            .url(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_TRACKER_URL, null) ?: "https://tracker.example/wp-json/ig/v1/track")
            .post(body)
            .build()

        // enqueue returns at once, and the callbacks run on OkHttp's threads. response.use closes
        // the response whether or not it succeeded.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) throw java.io.IOException("Unexpected code $it")
                    println(it.body()?.string())
                }
            }
        })

    }

    fun trackNewIdea(c: Context) {
        trackEvent(c, "create_idea")
    }

    /**
     * For example, target "store" sends the event "promo_store".
     */
    fun trackPromo(c: Context, target: String) {
        trackEvent(c, "promo_$target")
    }

}
