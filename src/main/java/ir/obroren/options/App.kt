package ir.obroren.options

import android.app.Application
import androidx.work.Configuration

/** Initialises WorkManager on demand, so scheduling NotifWorker needs no content provider. */
class App : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
