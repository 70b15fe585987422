package com.ellenia.measpds

import android.app.Application
import android.os.Environment
import android.preference.PreferenceManager
import java.io.File

class BipFilenameUtil {
    companion object {
        private const val PIVOT_KEY = "bip_filename_pivot"

        /**
         * The next free measurement file in store_path: store_filename_base followed by a number,
         * with the .bip extension. The search starts at the pivot and the number found becomes the
         * new pivot, so numbers only grow until setPivot resets them. Returns the name and the
         * full path.
         */
        fun calculateFileName(application: Application): Pair<String, String> {
            val prefs = PreferenceManager.getDefaultSharedPreferences(application)
            val dir = prefs.getString("store_path",
                Environment.getExternalStorageDirectory().absolutePath)!!
            val base = prefs.getString("store_filename_base", "")!!
            var number = prefs.getInt(PIVOT_KEY, 0)
            while (File(dir, "$base$number.bip").exists()) {
                number++
            }
            setPivot(application, number)
            val name = "$base$number.bip"
            return Pair(name, File(dir, name).absolutePath)
        }

        fun setPivot(application: Application, pivot: Int) {
            val editor = PreferenceManager.getDefaultSharedPreferences(application).edit()
            editor.putInt(PIVOT_KEY, pivot)
            try {
                editor.apply()
            } catch (e: AbstractMethodError) {
                editor.commit()
            }
        }
    }
}
