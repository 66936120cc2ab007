/*
 * Keeps local post and cancel records, keyed per notification, and replays them over each snapshot
 * that visible receives. visible also prunes records the snapshot has caught up with, so every
 * call both reads and trims that state.
 */
package com.bribetro.nudexa

/**
 * Tracks posted and cancelled group children and merges them with the active
 * notification snapshot until the snapshot reflects each change.
 */
internal class NotificationGroupState {
    data class Key(val tag: String, val id: Int)
    data class Child(
        val key: Key,
        val occurrenceId: String,
        val order: Long,
        val token: Long,
    )

    private data class Change(
        val child: Child?,
        var acknowledged: Boolean = false,
    )

    private val changes = LinkedHashMap<Key, Change>()

    fun posted(child: Child) {
        changes[child.key] = Change(child)
    }

    fun cancelled(key: Key) {
        changes[key] = Change(null)
    }

    /**
     * Returns false when the known child carries a different token, so a stale dismissal cannot
     * cancel a reposted child. An unknown key is still recorded as cancelled.
     */
    fun dismissed(key: Key, token: Long, snapshot: List<Child>): Boolean {
        val child = changes[key]?.child ?: snapshot.firstOrNull { it.key == key }
        if (child != null && child.token != token) return false
        cancelled(key)
        return true
    }

    fun visible(snapshot: List<Child>): List<Child> {
        val current = snapshot.associateBy(Child::key).toMutableMap()
        val iterator = changes.entries.iterator()
        while (iterator.hasNext()) {
            val (key, change) = iterator.next()
            val newer = current[key]
            val intended = change.child
            // Example: a child is posted with token 5 and the snapshot lacks it, so it is still
            // shown. A snapshot with token 5 acknowledges it. A later snapshot with token 7 or
            // none drops the change, and the snapshot wins. A cancel hides the key until the
            // snapshot no longer lists it.
            if (intended == null) {
                current.remove(key)
                if (newer == null) iterator.remove()
            } else if (newer?.token == intended.token) {
                change.acknowledged = true
                current[key] = intended
            } else if (change.acknowledged) {
                iterator.remove()
            } else {
                current[key] = intended
            }
        }
        return current.values.toList()
    }
}
