/*
 * Lists the selectable languages in a dialog and marks the one whose code matches the language
 * saved in Prefs with a check image and green text. The lazy Prefs and the color lookups depend on
 * the context captured when a row is created, so binding must follow creation. Tapping a row saves
 * that language to Prefs, requests a full rebind and tells the view to close the dialog with the
 * tapped position.
 */
package com.mivovel.counter.selfservice.selectservice.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.model.LstLanguage
import com.mivovel.counter.selfservice.selectservice.presenter.SelectServiceContractor
import com.thekhaeng.pushdownanim.PushDownAnim

class SelectServiceChangeLanguageAdapter(val mView: SelectServiceContractor.View) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Rows are read straight from this list, and assigning a new list does not refresh anything,
     * so callers must notify the adapter themselves.
     */
    var items: List<LstLanguage> = ArrayList()

    /**
     * Set in onCreateViewHolder; until then it is null, and both prefs and the color lookups would
     * throw.
     */
    var context: Context? = null

    /**
     * Created on first access in onBindViewHolder, so it sees the context already stored by
     * onCreateViewHolder.
     */
    private val prefs: Prefs by lazy {
        Prefs(context!!)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_language, parent, false)
        context = parent.context
        return ViewHolder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val currentViewHolder = holder as SelectServiceChangeLanguageAdapter.ViewHolder
        PushDownAnim.setPushDownAnimTo(currentViewHolder.view).setScale(PushDownAnim.MODE_SCALE, 0.89f)
        currentViewHolder.view.findViewById<TextView>(R.id.typeNameTextView).text = item.language_name
        if (item.language_code == prefs.lstLanguage?.language_code) {
            currentViewHolder.view.findViewById<ImageView>(R.id.itemSelectImageView).visibility = View.VISIBLE
            currentViewHolder.view.findViewById<TextView>(R.id.typeNameTextView)
                .setTextColor(ContextCompat.getColor(context!!, R.color.colorGreen))
        } else {
            // Both branches set visibility and color because holders are recycled; without this
            // reset, a reused row could keep another row's check mark and green text.
            currentViewHolder.view.findViewById<ImageView>(R.id.itemSelectImageView).visibility = View.GONE
            currentViewHolder.view.findViewById<TextView>(R.id.typeNameTextView)
                .setTextColor(ContextCompat.getColor(context!!, R.color.black))
        }
        // notifyDataSetChanged only schedules a rebind, so prefs already holds the new item when
        // the rows redraw and the old selection clears. The tapped row is marked directly so it
        // updates at once. position is the one captured at bind time.
        currentViewHolder.view.setOnClickListener {
            this.notifyDataSetChanged()
            prefs.lstLanguage = item
            currentViewHolder.view.findViewById<ImageView>(R.id.itemSelectImageView).visibility = View.VISIBLE
            currentViewHolder.view.findViewById<TextView>(R.id.typeNameTextView)
                .setTextColor(ContextCompat.getColor(context!!, R.color.colorGreen))
            mView.closeChangeLanguageDialog(position)
        }

    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

}
