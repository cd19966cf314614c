/*
 * Delivers a chat message through the presence client from a background WorkManager job.
 * enqueueWork packs a chat id and text into the job's input data. doWork reads them back and polls
 * once a second on the main thread until the client is connected and grants a chat session, then
 * sends the text.
 */
package com.veldevex.meetingclient.presence.workers

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.presence.PresenceClientExtension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class PresenceNotificationMessageWorker(context: Context,
                                        workerParams: WorkerParameters) : Worker(context, workerParams) {

    companion object {
        const val EXTRA_CHAT_ID = "CHAT_ID"
        const val EXTRA_TEXT = "TEXT"

        /**
         * Together with DELAY, this caps polling at 30 attempts, or roughly 30 seconds.
         */
        private const val MAX_TRIES_COUNT = 30
        private const val DELAY = 1000L

        fun enqueueWork(chatId: String, text: String) {
            val data = Data.Builder()
                    .putString(EXTRA_CHAT_ID, chatId)
                    .putString(EXTRA_TEXT, text)
                    .build()
            WorkManager.getInstance(Application.getInstance()).enqueue(
                    OneTimeWorkRequest.Builder(PresenceNotificationMessageWorker::class.java)
                            .setInputData(data)
                            .build())
        }
    }

    override fun doWork(): Result {
        // Missing keys become empty strings, so the single check below covers both absent and
        // blank input.
        val chatId = inputData.getString(EXTRA_CHAT_ID) ?: ""
        val text = inputData.getString(EXTRA_TEXT) ?: ""

        var done = false
        var tries = 0

        if (chatId.isEmpty() || text.isEmpty()) {
            return Result.success()
        }

        // The loop ends once a message is sent, when no client exists, or after MAX_TRIES_COUNT
        // passes.
        while (!done && tries < MAX_TRIES_COUNT) {
            runBlocking {
                withContext(Dispatchers.Main) {
                    // A null client sets done through the elvis branch. A disconnected client or a
                    // session of 0 leaves done false, so the next pass tries again.
                    PresenceClientExtension.awake()?.let { client ->
                        if (client.isConnected()) {
                            val chatSession = client.requestChat(chatId)
                            if (chatSession != 0L) {
                                done = true
                                client.sendMessage(chatSession, text, 0L)
                            }
                        }
                    } ?: run { done = true } // no client available, stop retrying
                }
            }
            Thread.sleep(DELAY)
            tries++
        }
        // Every path reports success, so WorkManager does not retry this job.
        return Result.success()
    }
}
