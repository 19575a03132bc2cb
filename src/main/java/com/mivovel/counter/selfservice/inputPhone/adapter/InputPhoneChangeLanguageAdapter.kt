/*
 * Lists the languages as tappable rows and marks the one whose language_code matches the language
 * saved in Prefs with a check image and green text. A tap saves that language, refreshes the rows
 * and asks the view to close the language dialog with the row's position. The context captured in
 * onCreateViewHolder backs both the colour lookups and the lazily built Prefs.
 */
package com.mivovel.counter.selfservice.inputPhone.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.inputPhone.presenter.InputPhoneContractor
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.model.LstLanguage
import com.thekhaeng.pushdownanim.PushDownAnim

import kotlinx.android.synthetic.main.item_language.view.*

class InputPhoneChangeLanguageAdapter(val mView:InputPhoneContractor.View) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<LstLanguage> = mutableListOf()
    var context: Context? = null
    private val prefs: Prefs by lazy { Prefs(context!!) }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_language, parent, false)
        ).apply {
            context = parent.context
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        (viewHolder as ViewHolder).view.let { view ->
            PushDownAnim.setPushDownAnimTo(view).setScale(PushDownAnim.MODE_SCALE, 0.89f)
            view.typeNameTextView.text = item.language_name

            // Codes are compared rather than objects, so a row stays marked even when the saved
            // entry is a different instance with the same language_code.
            if(item.language_code == prefs.lstLanguage?.language_code){
                view.itemSelectImageView.visibility = View.VISIBLE
                view.typeNameTextView.setTextColor(ContextCompat.getColor(context!!, R.color.colorGreen))
            } else {
                view.itemSelectImageView.visibility = View.GONE
                view.typeNameTextView.setTextColor(ContextCompat.getColor(context!!, R.color.black))
            }

            view.setOnClickListener {

                // The refresh only schedules a rebind, so when rows are bound again the language
                // saved just below is already in Prefs and the mark moves to this row; the two
                // lines after the save mark this row at once.
                notifyDataSetChanged()

                prefs.lstLanguage = item
                viewHolder.view.itemSelectImageView.visibility = View.VISIBLE
                viewHolder.view.typeNameTextView.setTextColor(ContextCompat.getColor(context!!, R.color.colorGreen))
                mView.closeChangeLanguageDialog(position)
            }
        }
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)
}
