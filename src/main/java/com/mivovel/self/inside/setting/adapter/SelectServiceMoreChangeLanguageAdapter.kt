/*
 * Lists languages in a RecyclerView and marks the one saved in Prefs: that row shows a check icon
 * and green text, while the other rows hide the icon and use black text. A tap saves the tapped
 * item as the chosen language, asks for a full rebind, marks the tapped row at once and asks the
 * view to close the language dialog. The context is captured in onCreateViewHolder and must be set
 * before prefs, which is built lazily from it, is read.
 */
package com.mivovel.self.inside.setting.adapter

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

    /**
     * Built from context on its first read, so it is only usable after a view holder has been
     * created.
     */
    private val prefs: Prefs by lazy { Prefs(context!!) }

    var items: List<LstLanguage> = ArrayList()

    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return (ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_language, parent, false)).apply {
            context = parent.context
        })
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        (holder as ViewHolder).let {
            PushDownAnim.setPushDownAnimTo(it.view)
                .setScale(PushDownAnim.MODE_SCALE, 0.89f) // Push Down Scale On Touch View

            it.view.findViewById<TextView>(R.id.typeNameTextView).let {
                it.text = item.language_name
            }

            // Languages are matched by language_code alone. When no language is saved, the safe
            // call yields null, so only an item whose code is also null would be marked.
            if (item.language_code == prefs.lstLanguage?.language_code) {
                it.view.findViewById<ImageView>(R.id.itemSelectImageView).visibility = View.VISIBLE
                it.view.findViewById<TextView>(R.id.typeNameTextView).let {
                    it.setTextColor(ContextCompat.getColor(context!!, R.color.colorGreen))
                }
            } else {
                it.view.findViewById<ImageView>(R.id.itemSelectImageView).visibility = View.GONE
                it.view.findViewById<TextView>(R.id.typeNameTextView).let {
                    it.setTextColor(ContextCompat.getColor(context!!, R.color.black))
                }
            }

            // notifyDataSetChanged only requests a rebind, which runs on a later layout pass,
            // after the new language has been saved below. The direct changes to this row show the
            // selection without waiting for that pass.
            it.view.setOnClickListener {
                notifyDataSetChanged()
                prefs.lstLanguage = item
                holder.view.findViewById<ImageView>(R.id.itemSelectImageView).visibility = View.VISIBLE
                holder.view.findViewById<TextView>(R.id.typeNameTextView).let {
                    it.setTextColor(ContextCompat.getColor(context!!, R.color.colorGreen))
                }
                // position is the one captured when the row was bound.
                mView.closeChangeLanguageDialog(position)
            }
        }
    }
}
