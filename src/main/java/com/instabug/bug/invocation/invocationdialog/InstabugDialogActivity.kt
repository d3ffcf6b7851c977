/*
 * Builds the invocation dialog from intent extras: a title, an optional screenshot URI and a
 * serialized list of entries. getIntent packs those extras under private keys that onCreate and
 * onItemSelected read back. An entry that has no sub-entries and needs no screenshot does nothing
 * when tapped.
 */
package com.instabug.bug.invocation.invocationdialog

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.instabug.bug.R
import com.instabug.bug.view.annotation.AnnotationFragment

/**
 * The invocation dialog: the header and the entries to choose from. An entry with entries under it
 * shows them; one that needs the screenshot taken at the invocation opens it to be annotated.
 */
class InstabugDialogActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.instabug_lyt_invocation_dialog)
        // The !! fails at once if the layout lacks the title view; a missing title extra just
        // shows empty text.
        findViewById<TextView>(R.id.instabug_invocation_dialog_title)!!.text = intent.getStringExtra(KEY_TITLE)
        // A missing or mistyped items extra gives an empty list rather than a crash, so the dialog
        // opens with no entries.
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        showItems(intent.getSerializableExtra(KEY_ITEMS) as? ArrayList<InvocationItem> ?: arrayListOf())
    }

    private fun showItems(items: List<InvocationItem>) {
        // Called again for each level of sub-entries on the same list view, it replaces both the
        // adapter and the click listener, so position always indexes the list on screen.
        findViewById<ListView>(R.id.instabug_invocation_dialog_items)!!.apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, items.map { it.title })
            setOnItemClickListener { _, _, position, _ -> onItemSelected(items[position]) }
        }
    }

    private fun onItemSelected(item: InvocationItem) {
        val subItems = item.subItems
        // An entry whose sub-list is empty counts as having none.
        if (!subItems.isNullOrEmpty()) {
            // Nothing here restores the parent list once sub-entries are shown.
            showItems(subItems)
        } else if (item.isInitialScreenshotRequired) {
            // The URI is null when the intent carried no screenshot and is passed to the fragment
            // as it is.
            @Suppress("DEPRECATION")
            val screenshot = intent.getParcelableExtra<Uri>(KEY_SCREENSHOT)
            // Replacing android.R.id.content covers the dialog's layout with the fragment, and the
            // transaction is not added to the back stack.
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, AnnotationFragment.newInstance(screenshot))
                .commit()
        }
    }

    /**
     * getIntent writes and onCreate reads under the same keys, so they must stay shared.
     */
    companion object {
        private const val KEY_TITLE = "dialog_header_title"
        private const val KEY_SCREENSHOT = "screenshot_uri"
        private const val KEY_ITEMS = "dialog_items"

        /** No part of the dialog reads [flag]. */
        @JvmStatic
        fun getIntent(
            context: Context,
            headerTitle: String?,
            screenshotUri: Uri?,
            items: ArrayList<InvocationItem>,
            @Suppress("UNUSED_PARAMETER") flag: Boolean
        ): Intent = Intent(context, InstabugDialogActivity::class.java)
            .putExtra(KEY_TITLE, headerTitle)
            .putExtra(KEY_SCREENSHOT, screenshotUri)
            .putExtra(KEY_ITEMS, items)
    }
}
