/*
 * Runs a notice check about once a minute by re-arming a one-shot alarm each time it fires.
 * onReceive moves the work to an IO coroutine, calls NoticeSyncWorker.checkAndDispatchNotice, and
 * then schedules the next alarm before it ends the broadcast. The chain starts only after
 * scheduleAlarm has been called once.
 */
package com.eldaro.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class NoticeAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // goAsync keeps the broadcast alive after onReceive returns, until finish is called.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                NoticeSyncWorker.checkAndDispatchNotice(context)
            } finally {
                // Always schedule the next check, even if this one failed
                scheduleAlarm(context)
                // finish runs last, so the next alarm is registered before the broadcast is
                // released.
                pendingResult.finish()
            }
        }
    }

    companion object {
        private const val INTERVAL_MILLIS = 60_000L
        /**
         * Each call uses the same request code and intent, so it replaces the pending alarm
         * instead of adding a second one.
         */
        private const val REQUEST_CODE = 9988

        fun scheduleAlarm(context: Context) {
            try {
                val alarmManager =
                    context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return

                val intent = Intent(context, NoticeAlarmReceiver::class.java)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    REQUEST_CODE,
                    intent,
                    flags
                )

                // The time is measured from boot, so changes to the wall clock do not shift it.
                // For example, 500_000 ms after boot gives a trigger at 560_000.
                val triggerTime = SystemClock.elapsedRealtime() + INTERVAL_MILLIS

                // The alarm can fire during Doze, but the system may defer it, so the interval is
                // a minimum rather than an exact period.
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    triggerTime,
                    pendingIntent
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
