-- The reminders database at user_version 12. The JavaScript side creates filesDir/SQLite/nudexa.db
-- from this file, one statement at a time. The native code only opens it.
PRAGMA user_version = 12;

CREATE TABLE reminders (
  id TEXT PRIMARY KEY NOT NULL,
  title TEXT NOT NULL,
  note TEXT,
  category_id TEXT,
  status TEXT NOT NULL DEFAULT 'active',
  importance TEXT NOT NULL DEFAULT 'normal',
  advance_notice_minutes INTEGER NOT NULL DEFAULT 0,
  timezone TEXT NOT NULL,
  recurrence_json TEXT,
  series_anchor_at INTEGER NOT NULL,
  series_anchor_state TEXT NOT NULL DEFAULT 'confirmed',
  current_occurrence_id TEXT,
  next_trigger_at INTEGER,
  completed_at INTEGER,
  updated_at INTEGER
);

-- An occurrence's id is "<series>@<time>", one per series and time.
CREATE TABLE reminder_occurrences (
  id TEXT PRIMARY KEY NOT NULL,
  reminder_id TEXT NOT NULL REFERENCES reminders(id) ON DELETE CASCADE,
  scheduled_for INTEGER NOT NULL,
  trigger_at INTEGER NOT NULL,
  state TEXT NOT NULL DEFAULT 'scheduled',
  lifecycle_state TEXT NOT NULL DEFAULT 'pending',
  lifecycle_revision INTEGER NOT NULL DEFAULT 0,
  next_signal_at INTEGER,
  signals_superseded_at INTEGER,
  manual_snooze_at INTEGER
    CHECK(manual_snooze_at IS NULL OR (typeof(manual_snooze_at) = 'integer'
      AND manual_snooze_at BETWEEN -8640000000000000 AND 8640000000000000)),
  manual_snooze_retained INTEGER NOT NULL DEFAULT 0 CHECK(manual_snooze_retained IN (0, 1)),
  signal_count INTEGER NOT NULL DEFAULT 0,
  snooze_count INTEGER NOT NULL DEFAULT 0,
  last_notified_at INTEGER,
  advance_notified_at INTEGER,
  resolved_at INTEGER,
  occurrence_title TEXT NOT NULL,
  occurrence_note TEXT,
  occurrence_category_id TEXT,
  content_snapshot INTEGER NOT NULL DEFAULT 0,
  UNIQUE (reminder_id, scheduled_for)
);

CREATE INDEX occurrences_manual_snooze_idx
  ON reminder_occurrences(reminder_id, manual_snooze_at)
  WHERE lifecycle_state = 'pending' AND manual_snooze_at IS NOT NULL;

CREATE TABLE reminder_events (
  id TEXT PRIMARY KEY NOT NULL,
  reminder_id TEXT NOT NULL REFERENCES reminders(id) ON DELETE CASCADE,
  occurrence_id TEXT REFERENCES reminder_occurrences(id) ON DELETE CASCADE,
  event_type TEXT NOT NULL,
  payload_json TEXT NOT NULL,
  created_at INTEGER NOT NULL
);

-- Each value is JSON text: a string keeps its quotes.
CREATE TABLE app_settings (
  key TEXT PRIMARY KEY NOT NULL,
  value_json TEXT NOT NULL
);

CREATE TABLE reminder_attachment_links (
  reminder_id TEXT NOT NULL REFERENCES reminders(id) ON DELETE CASCADE,
  asset_id TEXT NOT NULL,
  sort_order INTEGER NOT NULL DEFAULT 0,
  PRIMARY KEY (reminder_id, asset_id)
);

CREATE TABLE occurrence_attachment_links (
  occurrence_id TEXT NOT NULL REFERENCES reminder_occurrences(id) ON DELETE CASCADE,
  asset_id TEXT NOT NULL,
  sort_order INTEGER NOT NULL DEFAULT 0,
  PRIMARY KEY (occurrence_id, asset_id)
);

CREATE TABLE persistent_reminder_state (
  reminder_id TEXT PRIMARY KEY NOT NULL,
  next_repeat_at INTEGER NOT NULL,
  updated_at INTEGER NOT NULL
);
