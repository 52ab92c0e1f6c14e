/*
 * Keeps a local list of messages that is rebuilt from each server reply. After each reply it
 * schedules the next fetch on a main-thread handler, so polling goes on until pause. Rebuilds are
 * skipped while a send is in progress or rows are being selected, so pending rows and check marks
 * stay put. Rows download their media once into the app's cache and reuse the file across rebuilds
 * by message id. Taps and long presses act through broadcasts and activities, using the context
 * saved when the adapter is attached to its RecyclerView.
 */
package com.renrino.phoner.adapters

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.renrino.phoner.ImageViewerActivity
import com.renrino.phoner.R
import com.renrino.phoner.VoiceRecordingActivity
import com.renrino.phoner.utils.TextHelper
import com.renrino.phonerengine.PhonerObject
import com.renrino.phonerengine.api.PhonerClient
import java.io.File

/**
 * The messages of a conversation between one of the account's numbers and another number, oldest
 * first, as the server keeps them; fetched again every few seconds while the screen shows them.
 * Messages being sent show as pending, failed ones can be tapped to send again, pictures open full
 * screen, and a long press on a picture or a recording saves it to the device.
 */
class MessageThreadAdapter(private val myNumber: String, private val otherNumber: String, private val callback: Callback) :
    RecyclerView.Adapter<MessageThreadAdapter.Holder>() {

    interface Callback {
        fun saveScrollPosition()
        fun restoreScrollPosition()
    }

    /** One message: from the server, or pending or failed here. */
    class Message(
        val id: String, val text: String, val outgoing: Boolean, val date: Long, var status: String,
        val mediaId: String = "", val mimeType: String = ""
    ) {
        /** The message's file on this device, once downloaded. */
        var file: File? = null
        var selected = false
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Runs the polling runnable on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val messages = ArrayList<Message>()
    private var selecting = false
    /**
     * Cleared by pause; every reply and every reschedule checks it, so polling stops.
     */
    private var running = true
    /**
     * While true, replies do not rebuild the list.
     */
    private var sending = false
    private val poll = Runnable { reload() }

    init {
        reload()
    }

    /** Fetches the conversation now (and again in a few seconds while the list is shown). */
    fun reload() {
        // Removing any queued poll first stops a direct call from leaving a second poll scheduled.
        handler.removeCallbacks(poll)
        if (!running) return
        PhonerClient.conversations().getMessages(null, myNumber, otherNumber, { reply -> show(reply) }, {
            // A failed fetch retries after the same delay unless polling was paused in the
            // meantime.
            if (running) handler.postDelayed(poll, POLL_MILLIS)
        })
    }

    private fun show(reply: PhonerObject) {
        if (!running) return
        // Skipping the rebuild keeps pending rows and check marks; the next poll still runs.
        if (!sending && !selecting) {
            // Downloaded files are carried over by id, so media is not fetched again after each
            // rebuild.
            val files = messages.associate { it.id to it.file }
            // Failed rows exist only here, so they are put back after the server's messages, at
            // the end.
            val failed = messages.filter { it.status == FAILED }
            // Saved before clearing and restored after notifying, so the rebuild does not move the
            // view.
            callback.saveScrollPosition()
            messages.clear()
            for (node in reply) {
                messages.add(Message(node.getString("id", ""), node.getString("text", ""), node.getBoolean("outgoing", false),
                    node.getLong("date", 0), node.getString("status", ""), node.getString("mediaId", ""),
                    node.getString("mimeType", "")).also { it.file = files[it.id] })
            }
            messages.addAll(failed)
            notifyDataSetChanged()
            callback.restoreScrollPosition()
        }
        handler.postDelayed(poll, POLL_MILLIS)
    }

    fun pause() {
        running = false
        // A reply still in flight is then dropped by show's running check.
        handler.removeCallbacks(poll)
    }

    fun release() = pause()

    /** A message being sent (a picture's with its type and a placeholder text); its place in the list. */
    @JvmOverloads
    fun addPendingMessage(text: String, mimeType: String = ""): Int {
        messages.add(Message("", text, true, System.currentTimeMillis(), PENDING, mimeType = mimeType))
        notifyItemInserted(messages.size - 1)
        // markFailed later takes this index to flag the row.
        return messages.size - 1
    }

    fun markFailed(position: Int, code: String?) {
        // An index outside the list is ignored.
        if (position !in messages.indices) return
        messages[position].status = FAILED
        notifyItemChanged(position)
    }

    /** While a message is being sent the list keeps its pending row; afterwards it is fetched again. */
    fun setSending(isSending: Boolean) {
        sending = isSending
        if (!isSending) {
            // This also restarts polling if it was paused, and fetches at once.
            running = true
            reload()
        }
    }

    fun getMessage(position: Int) = messages[position]

    fun setAtBottom(atBottom: Boolean) {}

    fun enterSelectionMode(animate: Boolean) {
        selecting = true
        notifyDataSetChanged()
    }

    fun exitSelectionMode(animate: Boolean) {
        selecting = false
        messages.forEach { it.selected = false }
        notifyDataSetChanged()
    }

    /**
     * Pending and failed rows have an empty id, so only server messages are returned.
     */
    fun getSelectedIds(): Array<String> = messages.filter { it.selected && it.id.isNotEmpty() }.map { it.id }.toTypedArray()

    fun getSelectedPositions(): LongArray = messages.indices.filter { messages[it].selected }.map { it.toLong() }.toLongArray()

    fun removeItems(positions: LongArray) {
        // Removing from the highest index down keeps the other indices valid: for 2 and 5, index 5
        // goes first, then 2.
        positions.sortedDescending().forEach { messages.removeAt(it.toInt()) }
        notifyDataSetChanged()
    }

    override fun getItemCount() = messages.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.message_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val message = messages[position]
        val view = holder.itemView
        val context = view.context
        (view as LinearLayout).gravity = if (message.outgoing) Gravity.END else Gravity.START
        val text = view.findViewById<TextView>(R.id.message_text)
        text.text = message.text
        text.visibility = if (message.text.isEmpty()) View.GONE else View.VISIBLE
        text.setBackgroundResource(if (message.outgoing) R.drawable.bubble_outgoing else R.drawable.bubble_incoming)
        view.findViewById<TextView>(R.id.message_status).text = when (message.status) {
            PENDING -> context.getString(R.string.message_sending)
            FAILED -> context.getString(R.string.message_failed)
            else -> TextHelper.formatDateLabel(message.date)
        }
        val check = view.findViewById<CheckBox>(R.id.message_check)
        check.visibility = if (selecting) View.VISIBLE else View.GONE
        // The old listener is cleared first, so setting isChecked on a recycled row does not
        // change the message that row showed before.
        check.setOnCheckedChangeListener(null)
        check.isChecked = message.selected
        check.setOnCheckedChangeListener { _, checked -> message.selected = checked }
        val image = view.findViewById<ImageView>(R.id.message_image)
        image.visibility = if (message.mediaId.isEmpty()) View.GONE else View.VISIBLE
        if (message.mediaId.isNotEmpty()) showMedia(message, image)
        view.setOnClickListener { onClick(message) }
        view.setOnLongClickListener { saveMedia(message) }
    }

    private fun showMedia(message: Message, image: ImageView) {
        val file = message.file
        if (file != null) {
            // A downloaded picture is decoded in place; other media show a play icon.
            if (message.mimeType.startsWith("image/")) image.setImageBitmap(BitmapFactory.decodeFile(file.path))
            else image.setImageResource(R.drawable.ic_play_solid_24px)
            return
        }
        PhonerClient.messages().getMedia(image.context, message.mediaId, { reply ->
            val dir = File(image.context.cacheDir, "media").apply { mkdirs() }
            // The reply's Base64 "data" is written to cache/media under the media id, and then the
            // row is redrawn.
            message.file = File(dir, message.mediaId).apply { writeBytes(Base64.decode(reply.getString("data", ""), Base64.DEFAULT)) }
            notifyItemChanged(messages.indexOf(message))
        }, { })
    }

    private fun onClick(message: Message) {
        // Taps made before the adapter is attached to a RecyclerView do nothing.
        val context = recyclerContext ?: return
        when {
            // Selection mode takes every tap, so failed rows are not resent and media is not
            // opened while selecting.
            selecting -> {
                message.selected = !message.selected
                notifyItemChanged(messages.indexOf(message))
            }
            message.status == FAILED -> {
                // A picture's row hands on no text: the screen's restored preview sends the picture again.
                val position = messages.indexOf(message)
                // The failed row is removed first; the text travels in the resend broadcast.
                messages.removeAt(position)
                notifyItemRemoved(position)
                LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(Intent("com.renrino.phoner.resendMessage").putExtra("message", if (message.mimeType.isEmpty()) message.text else ""))
            }
            // The viewer is given the sender's address: this number with the n: prefix when
            // outgoing, otherwise the other number.
            message.file != null && message.mimeType.startsWith("image/") -> context.startActivity(
                ImageViewerActivity.createIntent(context, arrayOf(message.file!!.path),
                    if (message.outgoing) "n:$myNumber" else otherNumber, message.date, 0))
            // Any other downloaded media opens for playback; a message whose file is not
            // downloaded yet does nothing on tap.
            message.file != null -> context.startActivity(
                VoiceRecordingActivity.createPlaybackIntent(context, false, message.file!!.path))
        }
    }

    /** Asks the screen to save a message's picture or recording to the device. */
    private fun saveMedia(message: Message): Boolean {
        val context = recyclerContext ?: return false
        // Returning false leaves the long press unconsumed when there is nothing on the device to
        // save.
        val file = message.file ?: return false
        // The saved name is built from the message date.
        val name = "Message_" + TextHelper.formatFileTime(message.date)
        val intent = if (message.mimeType.startsWith("image/")) {
            Intent("com.renrino.phoner.exportImage").putExtra("imageFile", file.path).putExtra("imageFName", name)
        } else {
            Intent("com.renrino.phoner.exportRecording").putExtra("mediaString", file.path).putExtra("recordingName", name)
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        return true
    }

    private var recyclerContext: android.content.Context? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Kept for the click handlers, which run after the adapter is attached.
        recyclerContext = recyclerView.context
    }

    companion object {
        private const val POLL_MILLIS = 5000L
        const val PENDING = "pending"
        const val FAILED = "failed"
    }
}
