/*
 * Shows a selectable list of languages for a login-screen dialog and saves the user's pick to
 * Prefs. Each row marks the language whose code matches the stored one with a visible check image
 * and green text; every other row gets a hidden check and black text. Tapping a row stores that
 * language as both current and default, asks for all rows to be redrawn, and tells the view to
 * close the dialog with the tapped position. The context is captured when a holder is created, and
 * prefs is built lazily from it, so neither can be used before the first holder exists.
 */
package com.mivovel.counter.selfservice.login.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.login.presenter.LoginContractor
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.model.LstLanguage
import com.thekhaeng.pushdownanim.PushDownAnim

class LoginChangeLanguageAdapter(val mView: LoginContractor.View) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: MutableList<LstLanguage> = mutableListOf()

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    /**
     * Built on first access from context, which is only set in onCreateViewHolder; binding always
     * follows creation, so context is set by then.
     */
    private val prefs: Prefs by lazy {
        Prefs(context!!)
    }

    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_language, parent, false)
        context = parent.context

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        viewHolder as ViewHolder

        PushDownAnim.setPushDownAnimTo(viewHolder.view).setScale(PushDownAnim.MODE_SCALE, 0.89f)

        viewHolder.view.findViewById<TextView>(R.id.typeNameTextView).apply {
            text = item.language_name
        }

        // Both branches set visibility and colour explicitly because recycled views would
        // otherwise keep the previous row's state.
        if (item.language_code == prefs.lstLanguage?.language_code) {
            viewHolder.view.findViewById<ImageView>(R.id.itemSelectImageView).apply {
                visibility = View.VISIBLE
            }

            viewHolder.view.findViewById<TextView>(R.id.typeNameTextView).apply {
                setTextColor(ContextCompat.getColor(this@LoginChangeLanguageAdapter.context!!, R.color.colorGreen))
            }

        } else {
            viewHolder.view.findViewById<ImageView>(R.id.itemSelectImageView).apply {
                visibility = View.GONE
            }

            viewHolder.view.findViewById<TextView>(R.id.typeNameTextView).apply {
                setTextColor(ContextCompat.getColor(this@LoginChangeLanguageAdapter.context!!, R.color.black))
            }
        }

        // Only the last row hides its divider; with three items, position 2 has no line and
        // positions 0 and 1 show one.
        if (position == items.size - 1) {
            viewHolder.view.findViewById<View>(R.id.lineView).apply {
                visibility = View.GONE
            }
        } else {
            viewHolder.view.findViewById<View>(R.id.lineView).apply {
                visibility = View.VISIBLE
            }
        }

        // The listener captures item and position as they were at bind time.
        viewHolder.view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Asks for every row to be rebound, so each is checked again against the stored
                // language; the lines below mark the tapped row straight away.
                notifyDataSetChanged();
                prefs.lstLanguage = item
                prefs.lstLanguageDefault = item

                viewHolder.view.findViewById<ImageView>(R.id.itemSelectImageView).apply {
                    visibility = View.VISIBLE
                }

                viewHolder.view.findViewById<TextView>(R.id.typeNameTextView).apply {
                    setTextColor(ContextCompat.getColor(this@LoginChangeLanguageAdapter.context!!, R.color.colorGreen))
                }

                mView.closeChangeLanguageDialog(position)
            }
        })
    }
}
