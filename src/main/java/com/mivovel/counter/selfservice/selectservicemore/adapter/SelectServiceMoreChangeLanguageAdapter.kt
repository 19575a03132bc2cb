/*
 * Shows a list of languages and marks the one whose code matches the language saved in Prefs with
 * a visible check image and green text; every other row is shown in black. Tapping a row saves
 * that language to Prefs, highlights the row at once, and asks mView to close the dialog. The
 * context field is set in onCreateViewHolder, and the lazy prefs uses it, so prefs must not be
 * read before a view holder exists.
 */
package com.mivovel.counter.selfservice.selectservicemore.adapter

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
import com.mivovel.counter.selfservice.selectservicemore.presenter.SelectServiceMoreContractor
import com.thekhaeng.pushdownanim.PushDownAnim

class SelectServiceMoreChangeLanguageAdapter(val mView: SelectServiceMoreContractor.View) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = items.size

    var items: MutableList<LstLanguage> = ArrayList()
    var context: Context? = null

    // Context is only available once onCreateViewHolder has run.
    private val prefs: Prefs by lazy { Prefs(context!!) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.item_language,
                parent, false
            )
        )
            .also {
                // Binding and the lazy prefs both use context!!, so they depend on this having run
                // at least once.
                context = parent.context
            }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val holder = viewHolder as ViewHolder
        val view = holder.view
        val typeNameTextView = view.findViewById<TextView>(R.id.typeNameTextView)
        val itemSelectImageView = view.findViewById<ImageView>(R.id.itemSelectImageView)


        PushDownAnim.setPushDownAnimTo(holder.view)
            .setScale(PushDownAnim.MODE_SCALE, 0.89f)

        typeNameTextView.text = item.language_name

        // If no language is saved, the right side is null, so only an item with a null code would
        // be marked.
        if (item.language_code == prefs.lstLanguage?.language_code) {
            itemSelectImageView.visibility = View.VISIBLE
            typeNameTextView.setTextColor(ContextCompat.getColor(context!!, R.color.colorGreen))
        } else {
            itemSelectImageView.visibility = View.GONE
            typeNameTextView.setTextColor(ContextCompat.getColor(context!!, R.color.black))
        }

        holder.view.setOnClickListener {

            // The rebind happens on a later layout pass, after prefs has changed below, so the old
            // selection is cleared.
            notifyDataSetChanged()

            prefs.lstLanguage = item
            // This marks the tapped row right away instead of waiting for the rebind.
            holder.view.findViewById<ImageView>(R.id.itemSelectImageView).visibility =
                View.VISIBLE
            holder.view.findViewById<TextView>(R.id.typeNameTextView)
                .setTextColor(ContextCompat.getColor(context!!, R.color.colorGreen))

            mView.closeChangeLanguageDialog(position)

        }


    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
