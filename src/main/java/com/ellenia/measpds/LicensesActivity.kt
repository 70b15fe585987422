package com.ellenia.measpds

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

/**
 * Licences of the libraries the app ships with.
 */
class LicensesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_licenses)
    }
}
