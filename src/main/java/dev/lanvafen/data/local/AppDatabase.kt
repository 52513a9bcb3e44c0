/*
 * Defines the Room database that holds time logs and pending shift events, and hands out one
 * shared instance per process through getInstance, which builds it on the first call.
 */
package dev.lanvafen.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Raising the version without adding a migration lets fallbackToDestructiveMigration drop existing
 * rows, including unsent pending shift events.
 */
@Database(
    entities = [TimeLogEntity::class, PendingShiftEvent::class],
    version = 2,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun timeLogDao(): TimeLogDao
    abstract fun pendingShiftEventDao(): PendingShiftEventDao

    companion object {
        /**
         * Volatile so a write made under the lock is seen by the unlocked fast-path read in other
         * threads.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Re-check inside the lock so only one instance is ever built
                val instance = INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "lanvafen_database"
                )
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
