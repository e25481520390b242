/*
 * Defines the schema migrations for the notification_history table from version 1 to 5, plus
 * helpers that turn stored rows into NotificationHistoryItem values. Every step adds columns, and
 * 3 to 4 also clears duplicate delivery ids before building a unique index on deliveryId. When
 * registered with Room, the migrations chain by version, so a version 2 database runs 2_3, 3_4 and
 * 4_5 in order.
 */
package app.quavinix.notifications

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2: Migration = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite needs a default to add a NOT NULL column, so rows already present take the
        // default value.
        db.execSQL("ALTER TABLE notification_history ADD COLUMN businessSlug TEXT NOT NULL DEFAULT ''")
    }
}

val MIGRATION_2_3: Migration = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE notification_history ADD COLUMN broadcastId TEXT")
        db.execSQL("ALTER TABLE notification_history ADD COLUMN deliveryId TEXT")
    }
}

val MIGRATION_3_4: Migration = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE notification_history ADD COLUMN imageUrl TEXT")
        db.execSQL("ALTER TABLE notification_history ADD COLUMN imageState TEXT NOT NULL DEFAULT 'none'")
        db.execSQL("ALTER TABLE notification_history ADD COLUMN imageFileName TEXT")
        db.execSQL("ALTER TABLE notification_history ADD COLUMN imageSizeBytes INTEGER")
        db.execSQL("ALTER TABLE notification_history ADD COLUMN imageLastAccessAtMillis INTEGER")
        // Stored as an INTEGER because SQLite has no boolean type; the default 0 reads as false,
        // matching the Kotlin default.
        db.execSQL("ALTER TABLE notification_history ADD COLUMN deliveryEffectsPending INTEGER NOT NULL DEFAULT 0")
        // Deduplicate rows that share a non-null `deliveryId` so the
        // UNIQUE INDEX below can be created. Only the row with the
        // lowest id keeps its deliveryId.
        db.execSQL(
            """
            UPDATE notification_history
            SET deliveryId = NULL
            WHERE deliveryId IS NOT NULL
              AND id NOT IN (
                  SELECT MIN(id)
                  FROM notification_history
                  WHERE deliveryId IS NOT NULL
                  GROUP BY deliveryId
              )
            """.trimIndent(),
        )
        // SQLite treats NULLs as distinct in a unique index, so the nulled rows do not clash: with
        // rows 3 and 7 both holding d1, row 7 becomes NULL and the index builds.
        db.execSQL(
            "CREATE UNIQUE INDEX IF NOT EXISTS " +
                "index_notification_history_deliveryId " +
                "ON notification_history(deliveryId)",
        )
    }
}

val MIGRATION_4_5: Migration = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE notification_history ADD COLUMN businessLogoUrl TEXT")
        db.execSQL("ALTER TABLE notification_history ADD COLUMN businessLogoState TEXT NOT NULL DEFAULT 'none'")
        db.execSQL("ALTER TABLE notification_history ADD COLUMN businessLogoFileName TEXT")
        db.execSQL("ALTER TABLE notification_history ADD COLUMN businessLogoSizeBytes INTEGER")
        db.execSQL("ALTER TABLE notification_history ADD COLUMN businessLogoLastAccessAtMillis INTEGER")
    }
}

/**
 * Maps fields by name; because the item's later parameters have defaults, a column left out here
 * still compiles and silently shows the default instead.
 */
internal fun NotificationHistoryEntity.toItem(): NotificationHistoryItem =
    NotificationHistoryItem(
        id = id,
        type = type,
        title = title,
        body = body,
        url = url,
        businessName = businessName,
        businessSlug = businessSlug,
        receivedAtMillis = receivedAtMillis,
        broadcastId = broadcastId,
        deliveryId = deliveryId,
        imageUrl = imageUrl,
        imageState = imageState,
        imageFileName = imageFileName,
        imageSizeBytes = imageSizeBytes,
        imageLastAccessAtMillis = imageLastAccessAtMillis,
        businessLogoUrl = businessLogoUrl,
        businessLogoState = businessLogoState,
        businessLogoFileName = businessLogoFileName,
        businessLogoSizeBytes = businessLogoSizeBytes,
        businessLogoLastAccessAtMillis = businessLogoLastAccessAtMillis,
        deliveryEffectsPending = deliveryEffectsPending,
    )

/**
 * Any non-null URL starts as pending and a missing one as none, the same value the image state
 * column defaults to.
 */
internal fun imageStateFor(url: String?): String = if (url == null) {
    "none"
} else {
    "pending"
}
