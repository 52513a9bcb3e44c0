package dev.lanvafen

import android.app.Application
import android.content.Context
import dev.lanvafen.data.local.AppDatabase
import dev.lanvafen.data.local.EncryptedPreferencesManager
import dev.lanvafen.work.SyncWorker

/**
 * Главный класс Application для LanvaFen Android.
 *
 * Инициализирует глобальные менеджеры:
 *  - EncryptedPreferencesManager (шифрованные настройки и JWT токен)
 *  - AppDatabase (локальная база данных Room)
 *  - Конфигурация периодической синхронизации через SyncWorker
 */
open class LanvaFenApp : Application() {

    /**
     * Репозиторий шифрованных настроек для доступа к JWT и конфигурации сервера.
     */
    lateinit var prefsManager: EncryptedPreferencesManager
        /**
         * Only onCreate assigns this; reading it before Application.onCreate throws
         * UninitializedPropertyAccessException.
         */
        private set

    /**
     * Экземпляр локальной базы данных.
     */
    lateinit var database: AppDatabase
        private set

    override fun onCreate() {
        super.onCreate()
        // instance is set before the managers below are created, so anything reached during those
        // steps can already read LanvaFenApp.instance.
        instance = this

        // 1. Инициализация шифрованных настроек и токенов
        prefsManager = EncryptedPreferencesManager.getInstance(this)

        // 2. Инициализация локальной базы данных Room
        database = AppDatabase.getInstance(this)

        // 3. Конфигурация периодической синхронизации в фоне
        setupPeriodicSync()
    }

    private fun setupPeriodicSync() {
        SyncWorker.enqueuePeriodicSync(this)
    }

    companion object {
        lateinit var instance: LanvaFenApp
            private set
    }
}
