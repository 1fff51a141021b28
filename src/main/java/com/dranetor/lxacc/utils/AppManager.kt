/*
 * Tracks the app's activities, so a toast can find a live one and logout can finish them all.
 */
package com.dranetor.lxacc.utils

import android.app.Activity

class AppManager private constructor() {
    private val activities = mutableListOf<Activity>()

    fun addActivity(activity: Activity) {
        // Destroyed activities are dropped on every add, so closed screens do not pile up.
        activities.removeAll { it.isDestroyed }
        activities.add(activity)
    }

    /**
     * The most recently added activity that is not finishing, or null.
     */
    fun currentActivity() = activities.lastOrNull { !it.isFinishing }

    fun finishAllActivity() {
        activities.forEach { it.finish() }
        activities.clear()
    }

    companion object {
        private val instance = AppManager()

        fun getInstance() = instance
    }
}
