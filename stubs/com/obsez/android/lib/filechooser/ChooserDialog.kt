/*
 * Stand-in for the file chooser library com.obsez.android.lib.filechooser, which no registry here
 * serves. It keeps only the calls the app makes, written from those calls: a dialog that lists a
 * folder (its subfolders and the files the regex lets through), walks into folders and up, and
 * hands the chosen file to the listener.
 */
package com.obsez.android.lib.filechooser

import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.io.File

class ChooserDialog {
    private lateinit var context: Context
    private var dir: File = File("/")
    private var regex: Regex? = null
    private var dirOnly = false
    private var allowHidden = false
    private var titleFollowsDir = false
    private var displayPath = false
    private var pathViewCustomizer: ((TextView) -> Unit)? = null
    private var chosenListener: ((String, File) -> Unit)? = null
    private var dialog: AlertDialog? = null
    private var pathView: TextView? = null
    private var adapter: ArrayAdapter<String>? = null
    private var entries: List<File?> = emptyList()

    fun with(context: Context): ChooserDialog {
        this.context = context
        return this
    }

    /**
     * Starts in the folder of the given file, or in the folder itself; a path that does not exist
     * starts in its nearest existing parent.
     */
    fun withStartFile(path: String?): ChooserDialog {
        var f: File? = File(path ?: "/")
        while (f != null && !f.exists()) {
            f = f.parentFile
        }
        dir = when {
            f == null -> File("/")
            f.isDirectory -> f
            else -> f.parentFile ?: File("/")
        }
        return this
    }

    fun withFilterRegex(dirOnly: Boolean, allowHidden: Boolean, regex: String): ChooserDialog {
        this.dirOnly = dirOnly
        this.allowHidden = allowHidden
        this.regex = Regex(regex)
        return this
    }

    fun titleFollowsDir(follows: Boolean): ChooserDialog {
        titleFollowsDir = follows
        return this
    }

    fun displayPath(display: Boolean): ChooserDialog {
        displayPath = display
        return this
    }

    fun customizePathView(customizer: (TextView) -> Unit): ChooserDialog {
        pathViewCustomizer = customizer
        return this
    }

    fun withChosenListener(listener: (String, File) -> Unit): ChooserDialog {
        chosenListener = listener
        return this
    }

    fun build(): ChooserDialog {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        val path = TextView(context)
        path.visibility = if (displayPath) View.VISIBLE else View.GONE
        pathViewCustomizer?.invoke(path)
        pathView = path
        val list = ListView(context)
        val listAdapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
        list.adapter = listAdapter
        list.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            choose(entries[position])
        }
        adapter = listAdapter
        layout.addView(path)
        layout.addView(list)
        dialog = AlertDialog.Builder(context)
            .setTitle(dir.name)
            .setView(layout)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        refresh()
        return this
    }

    fun show(): ChooserDialog {
        dialog?.show()
        return this
    }

    /**
     * A null entry is the way up; a folder is walked into; a file is handed on.
     */
    private fun choose(entry: File?) {
        when {
            entry == null -> dir.parentFile?.let { dir = it }
            entry.isDirectory -> dir = entry
            else -> {
                dialog?.dismiss()
                chosenListener?.invoke(entry.absolutePath, entry)
                return
            }
        }
        refresh()
    }

    private fun refresh() {
        val children = (dir.listFiles() ?: emptyArray())
            .filter { allowHidden || !it.name.startsWith(".") }
            .filter { it.isDirectory || (!dirOnly && regex?.matches(it.name) != false) }
            .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
        entries = (if (dir.parentFile != null) listOf<File?>(null) else emptyList()) + children
        adapter?.clear()
        adapter?.addAll(entries.map { f ->
            when {
                f == null -> ".."
                f.isDirectory -> f.name + "/"
                else -> f.name
            }
        })
        pathView?.text = dir.absolutePath
        if (titleFollowsDir) {
            dialog?.setTitle(dir.name)
        }
    }
}
