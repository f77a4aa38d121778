/*
 * Runs as a WorkManager job that fetches notifications for the stored device id through
 * Scanner.fetchNotifications. It posts only those whose id is above the lastNotifiedId saved in
 * the "obroren" shared preferences. doWork filters the list, creates the channel if needed and
 * checks the Android 13 notification permission. It then shows at most five items and saves the
 * highest fetched id. Any exception makes WorkManager retry the job later.
 */
package ir.obroren.options

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

/** دریافت اعلان‌های تازه از سرور و نمایش آن‌ها */
class NotifWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        return try {
            val prefs = applicationContext.getSharedPreferences("obroren", Context.MODE_PRIVATE)
            val deviceId = prefs.getString("deviceId", "") ?: ""
            val list = Scanner.fetchNotifications(deviceId)
            // An empty list ends the run as success and leaves the stored id untouched.
            if (list.isEmpty()) return Result.success()
            val last = prefs.getLong("lastNotifiedId", 0L)
            // Only ids strictly above the stored one count as new: with last 40 and ids 39, 41 and
            // 42, only 41 and 42 remain.
            val fresh = list.filter { it.id > last }
            if (fresh.isNotEmpty()) {
                ensureChannel()
                // Below API 33 there is no runtime permission to check. From 33 up, posting is
                // skipped without the grant, but the id below is still saved.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                    ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED
                ) {
                    val nm = NotificationManagerCompat.from(applicationContext)
                    // One PendingIntent with request code 0 is shared by every posted item, and
                    // FLAG_IMMUTABLE is required from Android 12 on.
                    val open = PendingIntent.getActivity(
                        applicationContext, 0,
                        Intent(applicationContext, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                        },
                        PendingIntent.FLAG_IMMUTABLE
                    )
                    // فقط پنج اعلان آخر نمایش داده می‌شود
                    for (n in fresh.takeLast(5)) {
                        val notif = NotificationCompat.Builder(applicationContext, CH)
                            .setSmallIcon(R.drawable.ic_notif)
                            .setContentTitle(if (n.title.isNotEmpty()) n.title else "تیزبین")
                            .setContentText(n.text)
                            .setStyle(NotificationCompat.BigTextStyle().bigText(n.text))
                            .setColor(0xFF16A34A.toInt())
                            .setAutoCancel(true)
                            .setContentIntent(open)
                            .build()
                        // Masking to the low 31 bits gives a non-negative Int id, so 0x100000005
                        // maps to 5.
                        nm.notify((n.id and 0x7FFFFFFF).toInt(), notif)
                    }
                }
                // The maximum is taken over the whole fetched list, not only over fresh.
                val maxId = list.maxOf { it.id }
                prefs.edit().putLong("lastNotifiedId", maxId).apply()
            }
            Result.success()
        } catch (_: Exception) {
            // Failures such as a fetch error ask WorkManager to run the job again later.
            Result.retry()
        }
    }

    /**
     * Creates the high-importance channel only when it is missing, so repeated calls leave an
     * existing channel as it is.
     */
    private fun ensureChannel() {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CH) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CH, "اعلان‌های تیزبین", NotificationManager.IMPORTANCE_HIGH)
            )
        }
    }

    companion object {
        /**
         * Channel id shared by ensureChannel and the builder, so posts land in the created
         * channel.
         */
        const val CH = "obroren_notif"
    }
}
