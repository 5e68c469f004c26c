/*
 * Sets up storage, notification channels and scheduling in order when the app process starts.
 */
package com.pelsanex.app

import android.app.Application

open class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Store.init(this)
        Notifier.createChannels(this)
        Scheduler.apply(this)
    }
}
