/*
 * Lets swipe-to-refresh start only when the activity's webView is scrolled to its very top.
 */
package com.eldaro.app

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class WebViewSwipeRefreshLayout(private val mainActivity: MainActivity) : SwipeRefreshLayout(mainActivity) {
    override fun canChildScrollUp(): Boolean {
        return mainActivity.webView.scrollY > 0
    }
}
