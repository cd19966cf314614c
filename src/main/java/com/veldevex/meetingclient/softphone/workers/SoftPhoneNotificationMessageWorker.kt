/*
 * Hands a chat message to the soft phone client from a background WorkManager job. enqueueWork
 * stores the chat id and text as input data. doWork blocks its worker thread while each attempt
 * runs on the main dispatcher, and it retries once a second until the connected client returns a
 * nonzero chat session, then sends the text.
 */
package com.veldevex.meetingclient.softphone.workers

import android.content.Context
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.veldevex.meetingclient.app.Application
import com.veldevex.meetingclient.softphone.SoftPhoneClientExtension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class SoftPhoneNotificationMessageWorker(context: Context,
                                        workerParams: WorkerParameters) : Worker(context, workerParams) {

    companion object {
        const val EXTRA_CHAT_ID = "CHAT_ID"
        const val EXTRA_TEXT = "TEXT"

        /**
         * With a 1000 ms DELAY per pass, the worker waits about 30 seconds at most for a
         * connection.
         */
        private const val MAX_TRIES_COUNT = 30
        private const val DELAY = 1000L

        fun enqueueWork(chatId: String, text: String) {
            val data = Data.Builder()
                    .putString(EXTRA_CHAT_ID, chatId)
                    .putString(EXTRA_TEXT, text)
                    .build()
            WorkManager.getInstance(Application.getInstance()).enqueue(
                    OneTimeWorkRequest.Builder(SoftPhoneNotificationMessageWorker::class.java)
                            .setInputData(data)
                            .build())
        }
    }

    override fun doWork(): Result {
        val chatId = inputData.getString(EXTRA_CHAT_ID) ?: ""
        val text = inputData.getString(EXTRA_TEXT) ?: ""

        var done = false
        var tries = 0

        // Empty input ends the job as a success, so it is never retried.
        if (chatId.isEmpty() || text.isEmpty()) {
            return Result.success()
        }

        while (!done && tries < MAX_TRIES_COUNT) {
            // runBlocking keeps doWork synchronous, as Worker expects, while withContext runs the
            // client calls on the main thread.
            runBlocking {
                withContext(Dispatchers.Main) {
                    SoftPhoneClientExtension.awake()?.let { softPhoneClient ->
                        if (softPhoneClient.isConnected()) {
                            val chatSession = softPhoneClient.requestChat(chatId)
                            // A session id of 0 means no chat was opened, so done stays false and
                            // the loop retries after the sleep.
                            if (chatSession != 0L) {
                                done = true
                                softPhoneClient.sendMessage(chatSession, text)
                            }
                        }
                    } ?: run { done = true } // no client available, stop retrying
                }
            }
            // The pause runs after every pass, including the one that sent the message.
            Thread.sleep(DELAY)
            tries++
        }

        return Result.success()
    }
}
