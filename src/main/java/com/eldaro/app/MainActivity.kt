package com.eldaro.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** The portal in a web view, or the notice whose notification was tapped (the intent's data). */
class MainActivity : Activity() {

    companion object {
        var instance: MainActivity? = null
    }

    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this

        val swipeRefreshLayout = WebViewSwipeRefreshLayout(this)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                swipeRefreshLayout.isRefreshing = false
            }
        }
        swipeRefreshLayout.addView(webView)
        swipeRefreshLayout.setOnRefreshListener { webView.reload() }
        setContentView(swipeRefreshLayout)
        webView.loadUrl(intent?.dataString ?: getString(R.string.start_url))

        NoticeAlarmReceiver.scheduleAlarm(this)
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "notice_sync",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<NoticeSyncWorker>(15, TimeUnit.MINUTES).build()
        )

        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.dataString?.let { webView.loadUrl(it) }
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    fun syncEmergencyNoticeRealtime() {
        runOnUiThread { webView.reload() }
    }

    fun dispatchNotificationWithIcon(
        title: String,
        message: String,
        actionUrl: String,
        priority: String,
        icon: Bitmap?
    ) {
        EldaRoFirebaseMessagingService.postEmergencyNotification(this, title, message, actionUrl, priority, icon, null)
    }
}
