// Stand-in for what Android does for the app before Application.onCreate and Robolectric skips: a fresh process
// (the app's singletons empty), the hardware keystore, and WorkManager's start-up (androidx.startup's provider).
// WorkManager is started with work-testing's helper, so tests and the start run workers with its TestDriver.
package dev.lanvafen.stubs

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import dev.lanvafen.LanvaFenApp
import dev.lanvafen.data.api.ApiClient
import dev.lanvafen.data.local.AppDatabase
import dev.lanvafen.data.local.EncryptedPreferencesManager

class HostApp : LanvaFenApp() {
    override fun onCreate() {
        for ((owner, field) in listOf(
            EncryptedPreferencesManager::class.java to "INSTANCE",
            AppDatabase::class.java to "INSTANCE",
            ApiClient::class.java to "retrofit",
            ApiClient::class.java to "activeBaseUrl"
        )) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        AndroidKeyStoreStub.install()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        super.onCreate()
    }
}
