/*
 * Shows the selectable services in a RecyclerView. A row whose isHerder equals
 * Status.serviceTypeHeader shows the waiting-queue count. Every other row is a tappable service,
 * tinted with the secondary colour stored in Prefs. The adapter keeps the Context it gets while
 * creating holders, and binding reuses it for drawables, strings and the lazily built Prefs. Taps
 * go back to the SelectServiceContractor.View: a service with child services opens more choices,
 * and one without goes to queue printing.
 */
package com.mivovel.counter.selfservice.selectservice.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.manager.Status
import com.mivovel.counter.selfservice.model.ServiceList
import com.mivovel.counter.selfservice.selectservice.presenter.SelectServiceContractor
import com.thekhaeng.pushdownanim.PushDownAnim

class SelectServiceAdapter(val mView: SelectServiceContractor.View) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Count, type and bind all read this list by position, so a new list must be followed by a
     * notify call to keep the RecyclerView in step.
     */
    var items: List<ServiceList> = ArrayList()
    /**
     * Stays null until the first onCreateViewHolder. Every later use dereferences it with !!,
     * which works because RecyclerView creates a holder before it binds one.
     */
    var context: Context? = null

    /**
     * Built once, on first use during binding, from the context captured at creation. Assigning a
     * different context later does not rebuild it.
     */
    private val prefs: Prefs by lazy { Prefs(context!!) }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View
        val viewHolder: RecyclerView.ViewHolder
        // Each branch stores parent.context, so whichever view type is created first, context is
        // set before any bind.
        if (viewType != Status.serviceTypeHeader) {
            view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_service, parent, false)
            context = parent.context
            viewHolder = ViewHolder(view)
        } else {
            view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_service_header, parent, false)
            context = parent.context
            viewHolder = ViewHolderHeader(view)
        }

        return viewHolder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * isHerder is used as the view type directly: Status.serviceTypeHeader inflates the header layout, and any other
     * value inflates a service row.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].isHerder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        // itemViewType is the type the holder was created with, so each cast below matches the
        // class made in onCreateViewHolder.
        if (holder.itemViewType != Status.serviceTypeHeader) {
            val vh = holder as ViewHolder
            vh.view.let {

                // Shrinks the row to 89% of its size while it is pressed.
                PushDownAnim.setPushDownAnimTo(it).setScale(
                    PushDownAnim.MODE_SCALE,
                    0.89f
                )

                // A LayerDrawable is fetched on every bind, and its four border layers are looked
                // up by id so each one can be tinted on its own.
                val drawable =
                    ContextCompat.getDrawable(context!!, R.drawable.bg_item_service) as LayerDrawable
                val border = drawable.findDrawableByLayerId(R.id.bg_item_service_border)
                val border2 = drawable.findDrawableByLayerId(R.id.bg_item_service_border2)
                val border3 = drawable.findDrawableByLayerId(R.id.bg_item_service_border3)
                val border4 = drawable.findDrawableByLayerId(R.id.bg_item_service_border4)

                // All four layers take the same colour string from the stored counter detail. For
                // example, "#FF8800" tints every border orange.
                border.setColorFilter(
                    Color.parseColor(
                        prefs.serviceCounterDetailResponse?.detail?.secondary_color
                    ), PorterDuff.Mode.SRC_ATOP
                )
                border2.setColorFilter(
                    Color.parseColor(
                        prefs.serviceCounterDetailResponse?.detail?.secondary_color
                    ), PorterDuff.Mode.SRC_ATOP
                )
                border3.setColorFilter(
                    Color.parseColor(
                        prefs.serviceCounterDetailResponse?.detail?.secondary_color
                    ), PorterDuff.Mode.SRC_ATOP
                )
                border4.setColorFilter(
                    Color.parseColor(
                        prefs.serviceCounterDetailResponse?.detail?.secondary_color
                    ), PorterDuff.Mode.SRC_ATOP
                )

                val bgRelativeLayout = it.findViewById<RelativeLayout>(R.id.bgRelativeLayout)
                bgRelativeLayout.background = drawable


                // SRC_IN limits the colour to the icon's own pixels, so only the arrow shape takes
                // the secondary colour.
                val ivVectorImage = ContextCompat.getDrawable(context!!, R.drawable.ic_next_icon)!!
                ivVectorImage.setColorFilter(
                    Color.parseColor(prefs.serviceCounterDetailResponse?.detail?.secondary_color),
                    PorterDuff.Mode.SRC_IN
                )
                it.findViewById<ImageView>(R.id.isMoreImageView).setImageDrawable(ivVectorImage)

                it.findViewById<TextView>(R.id.nameTextView).text = item.service_name
                // The arrow appears only when the service has child services. This is the same
                // test the click handler uses, so an arrowed row always opens showMore.
                if (item.lstChildService.isNotEmpty())
                    it.findViewById<ImageView>(R.id.isMoreImageView).visibility = View.VISIBLE
                else
                    it.findViewById<ImageView>(R.id.isMoreImageView).visibility = View.GONE

                // The listener is set again on every bind, so a recycled row acts on the item now
                // at its position.
                it.setOnClickListener {
                    if (item.lstChildService.isNotEmpty())
                        mView.showMore(item)
                    else
                        mView.showPrintQueue(item)
                }
            }
        } else {
            val vh = holder as ViewHolderHeader
            // The "@@" placeholder in the string resource is replaced with waitingQueue. For
            // example, a waitingQueue of 7 puts "7" where "@@" stood.
            vh.view.findViewById<TextView>(R.id.waitQueue).text =
                context!!.resources.getString(R.string.select_service_wait_queq)
                    .replace("@@", item.waitingQueue.toString())
        }
    }

    /**
     * Both holders keep only the root view, so each bind looks up the child views with
     * findViewById.
     */
    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)
    class ViewHolderHeader(val view: View) : RecyclerView.ViewHolder(view)
}
