/*
 * Posts and cancels the notifications of reminder occurrences. Each occurrence's notifications
 * share one tag, the occurrence id: id 1 is its signal, id 2 its advance notice. Every child goes
 * into one group. NotificationGroupState keeps posts, cancellations and dismissals in step with the
 * active notifications, and the group summary is posted again after each change and cancelled when
 * no child is left.
 */
package com.bribetro.nudexa

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

object OccurrenceNotification {
  private const val GROUP = "nudexa_occurrences"
  /**
   * The summary is posted without a tag, so cancel(SUMMARY_ID) reaches it. snapshot leaves it out
   * by taking only ids SIGNAL_ID..ADVANCE_ID.
   */
  private const val SUMMARY_ID = 0
  private const val SIGNAL_ID = 1
  private const val ADVANCE_ID = 2
  private const val ADVANCE_CHANNEL = "advance"
  /**
   * These extras travel on each child so snapshot can rebuild its Child from the system's active
   * notifications. The presence of EXTRA_TOKEN is also what marks a notification as one of this
   * group's children.
   */
  private const val EXTRA_OCCURRENCE_ID = "occurrenceId"
  private const val EXTRA_ORDER = "order"
  private const val EXTRA_TOKEN = "token"

  /** Channel id to its name, description and importance; the series' importance picks one. */
  private val channels = mapOf(
    "normal" to Triple(R.string.notification_channel_normal, R.string.notification_channel_normal_description, NotificationManagerCompat.IMPORTANCE_DEFAULT),
    "important" to Triple(R.string.notification_channel_important, R.string.notification_channel_important_description, NotificationManagerCompat.IMPORTANCE_HIGH),
    "persistent" to Triple(R.string.notification_channel_persistent, R.string.notification_channel_persistent_description, NotificationManagerCompat.IMPORTANCE_HIGH),
    ADVANCE_CHANNEL to Triple(R.string.notification_channel_advance, R.string.notification_channel_advance_description, NotificationManagerCompat.IMPORTANCE_DEFAULT),
  )

  /**
   * Action key to label. The list order is the button order, so index 0 completes and index 3
   * moves the occurrence to tomorrow.
   */
  private val actions = listOf(
    "complete" to R.string.notification_action_complete,
    "ten" to R.string.notification_action_ten_minutes,
    "hour" to R.string.notification_action_one_hour,
    "tomorrow" to R.string.notification_action_tomorrow,
  )

  private val groupState = NotificationGroupState()

  /** Each post gets a new token, so a dismissal of an older post is told apart. */
  private val tokens = AtomicLong(System.currentTimeMillis())

  @Synchronized
  fun show(context: Context, series: JSONObject, occurrence: JSONObject) {
    // Any importance other than "important" or "persistent", whether "normal" or an unknown value,
    // uses the "normal" channel. A missing key makes getString throw.
    val channel = series.getString("importance").takeIf { it == "important" || it == "persistent" } ?: "normal"
    val settings = NotificationPrivacy.fromSeries(context, series)
    val localized = NotificationPrivacy.localized(context, settings.language)
    val occurrenceId = occurrence.getString("id")
    val triggerAt = occurrence.getLong("trigger_at")
    // Formats scheduled_for, not trigger_at, in the first locale of the chosen language. A snoozed
    // occurrence therefore still shows the slot it belongs to, while trigger_at orders it.
    val scheduledFor = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, localized.resources.configuration.locales[0])
      .format(Date(occurrence.getLong("scheduled_for")))
    val builder = builder(context, channel)
      .setContentTitle(occurrence.getString("occurrence_title"))
      .setContentText(if (occurrence.isNull("occurrence_note")) null else occurrence.getString("occurrence_note"))
      .setSubText(localized.getString(R.string.notification_scheduled_for, scheduledFor))
    // Each action gets its own data URI because PendingIntent matching ignores extras. With one
    // request code and FLAG_UPDATE_CURRENT, equal URIs would make all four buttons share one
    // intent holding the last action's extras.
    actions.forEach { (action, label) ->
      val intent = Intent(context, PersistentReminderActionReceiver::class.java)
        .setData(Uri.parse("nudexa://occurrence/${Uri.encode(occurrenceId)}/$action"))
        .putExtra("occurrenceId", occurrenceId)
        .putExtra("revision", occurrence.getLong("lifecycle_revision"))
        .putExtra(PersistentReminderActionReceiver.EXTRA_ACTION, action)
        .putExtra("triggerAt", triggerAt)
      // Icon 0 adds the button without an icon.
      builder.addAction(0, localized.getString(label), broadcast(context, intent))
    }
    // Privacy is applied after title, text and actions are set, so it works on the full content.
    NotificationPrivacy.apply(context, builder, channel, settings)
    // triggerAt is passed as the order: it becomes both the notification's time and EXTRA_ORDER.
    post(context, occurrenceId, SIGNAL_ID, builder, triggerAt, settings.language)
  }

  /**
   * Uses the occurrence's tag with ADVANCE_ID, so a notice and a signal of one occurrence can
   * stand side by side. The notice has no actions and reads no importance from series.
   */
  @Synchronized
  fun showAdvance(context: Context, series: JSONObject, occurrence: JSONObject, minutes: Int) {
    val settings = NotificationPrivacy.fromSeries(context, series)
    val resources = NotificationPrivacy.localized(context, settings.language).resources
    // The largest unit that divides the time left: 1440 minutes read as 1 day, 90 as 90 minutes.
    val left = when {
      // Example: 2880 minutes give "2 days", 120 give "2 hours", and 90 stay "90 minutes". The
      // count is passed twice, once to pick the plural form and once as its format argument.
      minutes % 1440 == 0 -> resources.getQuantityString(R.plurals.notification_advance_days, minutes / 1440, minutes / 1440)
      minutes % 60 == 0 -> resources.getQuantityString(R.plurals.notification_advance_hours, minutes / 60, minutes / 60)
      else -> resources.getQuantityString(R.plurals.notification_advance_minutes, minutes, minutes)
    }
    val builder = builder(context, ADVANCE_CHANNEL)
      .setContentTitle(occurrence.getString("occurrence_title"))
      .setContentText(resources.getString(R.string.notification_advance_body, left))
    NotificationPrivacy.apply(context, builder, ADVANCE_CHANNEL, settings)
    post(context, occurrence.getString("id"), ADVANCE_ID, builder, occurrence.getLong("trigger_at"), settings.language)
  }

  /**
   * Only the listed ids under this occurrence's tag are cancelled. With no ids the list is empty,
   * and cancel returns before touching the summary.
   */
  @Synchronized
  fun cancelOccurrence(context: Context, seriesId: String, occurrenceId: String, vararg ids: Int) =
    cancel(context, ids.map { NotificationGroupState.Key(occurrenceId, it) })

  /**
   * Works from visible children, so notifications already swiped away or cancelled in groupState
   * are not cancelled again.
   */
  @Synchronized
  fun cancelSeries(context: Context, seriesId: String) =
    cancel(context, children(context, seriesId).map { it.key })

  /** Cancels the series' signals whose occurrence is not in triggerIds and notices not in advanceIds. */
  @Synchronized
  fun pruneSeries(context: Context, seriesId: String, triggerIds: Set<String>, advanceIds: Set<String>) =
    cancel(
      context,
      children(context, seriesId)
        .filter { it.occurrenceId !in (if (it.key.id == SIGNAL_ID) triggerIds else advanceIds) }
        .map { it.key },
    )

  /**
   * Called with the tag, id and token from the delete intent. The summary is refreshed only when
   * groupState accepts the dismissal, so a token older than the key's last post changes nothing.
   */
  @Synchronized
  fun dismissChild(context: Context, tag: String, id: Int, token: Long) {
    if (groupState.dismissed(NotificationGroupState.Key(tag, id), token, snapshot(context))) updateSummary(context, null)
  }

  private fun builder(context: Context, channel: String) =
    NotificationCompat.Builder(context, channel)
      .setSmallIcon(R.drawable.notification_icon)
      .setColor(ContextCompat.getColor(context, R.color.notification_icon_color))

  /**
   * All pending intents use request code 0, so callers make them distinct through the intent's
   * data URI. FLAG_IMMUTABLE is set because Android 12 and later require a mutability flag.
   */
  private fun broadcast(context: Context, intent: Intent): PendingIntent =
    PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

  private fun post(context: Context, tag: String, id: Int, builder: NotificationCompat.Builder, order: Long, language: String) {
    val manager = NotificationManagerCompat.from(context)
    // Channels are created on each post. Their names use context's own locale, not the chosen
    // notification language.
    manager.createNotificationChannelsCompat(
      channels.map { (channel, texts) ->
        NotificationChannelCompat.Builder(channel, texts.third)
          .setName(context.getString(texts.first))
          .setDescription(context.getString(texts.second))
          .build()
      },
    )
    // Tokens start from the clock, not from zero, so they differ from the tokens on notifications
    // left by an earlier process.
    val token = tokens.incrementAndGet()
    // Each child's delete intent gets its own URI from tag and id. Its token lets dismissChild
    // tell this post apart from a later one under the same key.
    val dismiss = Intent(context, ReminderNotificationDismissReceiver::class.java)
      .setData(Uri.parse("nudexa://dismiss/${Uri.encode(tag)}/$id"))
      .putExtra("tag", tag)
      .putExtra("id", id)
      .putExtra("token", token)
    builder.setGroup(GROUP)
      .setWhen(order)
      .setDeleteIntent(broadcast(context, dismiss))
      .addExtras(Bundle().apply {
        putString(EXTRA_OCCURRENCE_ID, tag)
        putLong(EXTRA_ORDER, order)
        putLong(EXTRA_TOKEN, token)
      })
    // Posting under an existing tag and id replaces that notification, and its new token
    // supersedes the old one.
    manager.notify(tag, id, builder.build())
    // groupState learns the new token before updateSummary counts the visible children.
    groupState.posted(NotificationGroupState.Child(NotificationGroupState.Key(tag, id), tag, order, token))
    updateSummary(context, language)
  }

  private fun cancel(context: Context, keys: List<NotificationGroupState.Key>) {
    // When there is nothing to cancel, the summary is not refreshed either.
    if (keys.isEmpty()) return
    val manager = NotificationManagerCompat.from(context)
    keys.forEach {
      manager.cancel(it.tag, it.id)
      groupState.cancelled(it)
    }
    updateSummary(context, null)
  }

  /** The group's children as the posted notifications hold them. */
  private fun snapshot(context: Context): List<NotificationGroupState.Child> =
    context.getSystemService(NotificationManager::class.java)!!.activeNotifications
      .filter { it.tag != null && it.id in SIGNAL_ID..ADVANCE_ID && it.notification.extras.containsKey(EXTRA_TOKEN) }
      .map {
        // A missing occurrence id falls back to the tag, and a missing order or token reads as 0
        // through getLong.
        val extras = it.notification.extras
        NotificationGroupState.Child(
          NotificationGroupState.Key(it.tag, it.id),
          extras.getString(EXTRA_OCCURRENCE_ID) ?: it.tag,
          extras.getLong(EXTRA_ORDER),
          extras.getLong(EXTRA_TOKEN),
        )
      }

  /** Occurrence ids are "<series>@<time>". */
  private fun children(context: Context, seriesId: String) =
    groupState.visible(snapshot(context)).filter { it.occurrenceId.substringBeforeLast('@') == seriesId }

  /**
   * language is null outside a post, and then comes from the settings. A post passes its own: it
   * runs inside the engine's write transaction, which another connection would wait on.
   */
  private fun updateSummary(context: Context, language: String?) {
    val manager = NotificationManagerCompat.from(context)
    // Counts children that are active in the system and not marked dismissed or cancelled in
    // groupState.
    val count = groupState.visible(snapshot(context)).size
    if (count == 0) {
      manager.cancel(SUMMARY_ID)
      return
    }
    val localized = NotificationPrivacy.localized(context, language ?: NotificationPrivacy.read(context).language)
    // GROUP_ALERT_CHILDREN and setSilent keep the repeated summary posts quiet, so only children
    // alert. Example: two children give "2 reminders", and after one is swiped the summary reads
    // "1 reminder".
    manager.notify(
      SUMMARY_ID,
      builder(context, "normal")
        .setContentTitle(localized.getString(R.string.notification_group_title))
        .setContentText(localized.resources.getQuantityString(R.plurals.notification_group_count, count, count))
        .setGroup(GROUP)
        .setGroupSummary(true)
        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
        .setSilent(true)
        .build(),
    )
  }
}
