/*
 * Fills the about screen with the app name and the installed package's version name through the
 * about_format string.
 */
package com.ellenia.measpds

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // Read at runtime, so it matches the installed build.
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        findViewById<TextView>(R.id.about_text).text =
            getString(R.string.about_format, getString(R.string.app_name), version)
    }
}
