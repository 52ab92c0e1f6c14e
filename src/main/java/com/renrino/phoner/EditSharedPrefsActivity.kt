/*
 * Shows the entries of one private SharedPreferences file in a list and writes edits back to it.
 * populateList reads every stored entry and skips null values and ones whose text holds XML or
 * JSON markers. It records each kept key's stored type in keyTypes, then hands the sorted pairs to
 * KeyValueAdapter with this activity as its EditListener. onValueChanged looks up that recorded
 * type so putTypedValue can write the edited text back with the matching typed put. The add button
 * writes a String entry and rebuilds the list, and onKeyRemoved deletes a key.
 */
package com.renrino.phoner

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View

import androidx.core.content.edit
import androidx.recyclerview.widget.LinearLayoutManager

import com.renrino.phoner.adapters.KeyValueAdapter
import com.renrino.phoner.controls.SpacingItemDecoration
import com.renrino.phoner.databinding.ActivityEditSharedPrefsBinding
import com.renrino.phoner.interfaces.EditListener
import com.renrino.phoner.utils.DialogUtils
import com.renrino.phoner.utils.PhoneFormatter
import com.renrino.phonerengine.AppContextHolder
import com.google.android.material.snackbar.Snackbar

import timber.log.Timber

class EditSharedPrefsActivity : BaseActivity(), EditListener {

    /**
     * Resolved on first access, so AppContextHolder must hold a context by then; later accesses
     * reuse the same object.
     */
    private val prefs: SharedPreferences by lazy {
        AppContextHolder.instance.getContext().getSharedPreferences("KEYCLIENTSTORAGE", Context.MODE_PRIVATE)
    }

    private lateinit var binding: ActivityEditSharedPrefsBinding

    // Stored type per key: 0 String, 1 Int, 2 Long, 3 Float, 4 Boolean
    private val keyTypes = mutableMapOf<String, Int>()

    /**
     * A failed conversion, such as "abc" for type 1, throws NumberFormatException, which is an
     * IllegalArgumentException, so the catch absorbs it and nothing is written. Unknown type codes
     * also write nothing. Booleans are lowercased first, so "TRUE" stores true and any other text
     * stores false.
     */
    private fun putTypedValue(key: String, value: String, type: Int) {
        try {
            when (type) {
                0 -> prefs.edit {
                    putString(key, value)
                }
                1 -> prefs.edit {
                    putInt(key, value.toInt())
                }
                2 -> prefs.edit {
                    putLong(key, value.toLong())
                }
                3 -> prefs.edit {
                    putFloat(key, value.toFloat())
                }
                4 -> prefs.edit {
                    putBoolean(key, value.lowercase().toBoolean())
                }
                else -> return
            }
        } catch (e: IllegalArgumentException) {
            return
        }
    }

    override fun getLayoutResId(): Int = R.layout.activity_edit_shared_prefs

    override fun showsNavigationUp() = false

    private fun onAddClicked(view: View) {
        val key = binding.keyEditText.text.toString()
        val value = binding.valueEditText.text.toString()
        // If either field is empty nothing is stored, but the keyboard is still hidden.
        if (key.isNotEmpty() && value.isNotEmpty()) {
            // Checked before the write so the message reflects whether the key existed beforehand.
            val msg = if (prefs.contains(key)) "Changed existing entry" else "Added new entry"
            prefs.edit {
                putString(key, value)
            }
            binding.root.showSnackbar("$msg { $key : $value }")
            populateList()
        }
        DialogUtils.hideKeyboard(this)
    }

    private fun onRefreshClicked(view: View) {
        populateList()
    }

    private fun populateList() {
        val entries = mutableListOf<Pair<String, Any>>()
        val allPrefs = prefs.all
        for ((key, rawValue) in allPrefs) {
            if (rawValue == null) continue
            // Skip serialized XML and JSON values
            if (rawValue.toString().contains("<?xml")) continue
            if (rawValue.toString().contains("{\"")) continue
            // Values of any other stored type, such as string sets, are dropped and get no type
            // code.
            when (rawValue) {
                is Boolean -> keyTypes[key] = 4
                is Float -> keyTypes[key] = 3
                is Int -> keyTypes[key] = 1
                is Long -> keyTypes[key] = 2
                is String -> keyTypes[key] = 0
                else -> continue
            }
            entries.add(Pair(key, rawValue))
        }
        // This key is listed even when not stored, as an empty String entry typed 0, so editing it
        // in the list creates it.
        listOf("KEYESIMDEVICEIDOVERRIDE").forEach {
            val exists = entries.any { kvp -> kvp.first == it }
            if (!exists) {
                keyTypes[it] = 0
                entries.add(Pair(it, ""))
            }
        }
        if (entries.size > 1) {
            entries.sortWith(KeyComparator)
        }
        binding.recyclerView.adapter = KeyValueAdapter(entries, this)
    }

    /**
     * Uses natural String ordering, which is case-sensitive, so "Zeta" sorts before "alpha".
     */
    private object KeyComparator : Comparator<Pair<String, Any>> {
        override fun compare(o1: Pair<String, Any>, o2: Pair<String, Any>): Int =
            compareValues(o1.first, o2.first)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditSharedPrefsBinding.bind(innerView)
        title = "Edit Shared Preferences"
        val layoutManager = LinearLayoutManager(this)
        val context = binding.recyclerView.context
        val padding = PhoneFormatter.getDimenPx(R.dimen.small_padding)
        val itemDecoration = SpacingItemDecoration(context, 1, padding)
        binding.recyclerView.setLayoutManager(layoutManager)
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.addItemDecoration(itemDecoration)
        binding.addButton.setOnClickListener { view ->
            onAddClicked(view)
        }
        // Later rebuilds come only from adding an entry or from the Snackbar's Refresh action.
        populateList()
    }

    override fun onKeyRemoved(key: String) {
        // This method does not rebuild the list itself; the Refresh action calls populateList.
        Snackbar.make(binding.root, "Deleted key $key.", Snackbar.LENGTH_SHORT).apply {
            setAction("Refresh") { view ->
                onRefreshClicked(view)
            }
            show()
        }
        // An empty key is never removed.
        if (key.isNotEmpty()) {
            prefs.edit {
                remove(key)
            }
        }
    }

    override fun onValueChanged(key: String, value: String) {
        Timber.d("Changing kvp: %s %s", key, value)
        // Keys that populateList never typed are ignored, and nothing is written.
        when (val type = keyTypes[key]) {
            null -> {}
            else -> putTypedValue(key, value, type)
        }
    }

    companion object {
        /**
         * The returned Intent carries no extras.
         */
        fun createIntent(packageContext: Context) = Intent(packageContext, EditSharedPrefsActivity::class.java)
    }
}
