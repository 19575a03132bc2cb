/*
 * Feeds a RecyclerView with a mixed list of service rows and waiting-queue header rows, taking
 * each row's kind from the item's isHerder value. getItemViewType reports that value,
 * onCreateViewHolder inflates the matching layout and stores the parent's context, and
 * onBindViewHolder fills the row. The context must be stored before prefs is first read, because
 * the lazy Prefs is built from it. Service rows are tinted with the secondary colour kept in
 * Prefs, and a tap on one hands its item to the view's showPrintQueue.
 */
package com.mivovel.self.inside.setting.adapter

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
import com.mivovel.counter.selfservice.selectservicemore.presenter.SelectServiceMoreContractor
import com.thekhaeng.pushdownanim.PushDownAnim

class SelectServiceMoreAdapter(val mView: SelectServiceMoreContractor.View) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Built from context on first access. It can therefore only be read after onCreateViewHolder
     * has stored a context; an earlier read fails the !! check.
     */
    private val prefs: Prefs by lazy { Prefs(context!!) }

    /**
     * Set by the caller. getItemCount and the bind positions index straight into this list.
     */
    var items: List<ServiceList> = ArrayList()

    /**
     * Overwritten with the parent's context on every view creation. The bind code and prefs both
     * need it to be non-null.
     */
    var context: Context? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Status.serviceTypeHeader is the header row. Every other value falls back to a normal
        // service row, the same as Status.serviceTypeItem.
        return when (viewType) {
            Status.serviceTypeItem -> {
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_service, parent, false)).apply {
                    context = parent.context
                }
            }
            Status.serviceTypeHeader -> {
                ViewHolderHeader(LayoutInflater.from(parent.context).inflate(R.layout.item_service_header, parent, false)).apply {
                    context = parent.context
                }
            }
            else -> {
                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_service, parent, false)).apply {
                    context = parent.context
                }
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * The item's isHerder value is used directly as the view type, so header items must carry
     * Status.serviceTypeHeader and every other value becomes a service row.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].isHerder
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    class ViewHolderHeader(val view: View) : RecyclerView.ViewHolder(view)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        /**
         * Any type other than Status.serviceTypeHeader is bound as a ViewHolder, which matches the else branch in
         * onCreateViewHolder.
         */
        if (holder.itemViewType != Status.serviceTypeHeader) {
            //Normal Quene
            (holder as ViewHolder).let {
                // Runs on every bind, so a recycled row is set up again and shrinks to 89% of its
                // size while pressed.
                PushDownAnim.setPushDownAnimTo(it.view)
                    .setScale(PushDownAnim.MODE_SCALE, 0.89f) // Push Down Scale On Touch View

                // The layered background has four border layers, and each is tinted below with the
                // same secondary colour. SRC_ATOP keeps each layer's shape but paints it in that
                // colour.
                val drawable = ContextCompat.getDrawable(context!!, R.drawable.bg_item_service) as LayerDrawable

                val borderDrawable = drawable.findDrawableByLayerId(R.id.bg_item_service_border)
                val borderDrawable2 = drawable.findDrawableByLayerId(R.id.bg_item_service_border2)
                val borderDrawable3 = drawable.findDrawableByLayerId(R.id.bg_item_service_border3)
                val borderDrawable4 = drawable.findDrawableByLayerId(R.id.bg_item_service_border4)

                // Color.parseColor throws if the stored colour string is null or not a valid
                // colour, so the counter detail must be in Prefs before rows bind.
                borderDrawable.setColorFilter(Color.parseColor(prefs.serviceCounterDetailResponse?.detail?.secondary_color), PorterDuff.Mode.SRC_ATOP)
                borderDrawable2.setColorFilter(Color.parseColor(prefs.serviceCounterDetailResponse?.detail?.secondary_color), PorterDuff.Mode.SRC_ATOP)
                borderDrawable3.setColorFilter(Color.parseColor(prefs.serviceCounterDetailResponse?.detail?.secondary_color), PorterDuff.Mode.SRC_ATOP)
                borderDrawable4.setColorFilter(Color.parseColor(prefs.serviceCounterDetailResponse?.detail?.secondary_color), PorterDuff.Mode.SRC_ATOP)
                it.view.findViewById<RelativeLayout>(R.id.bgRelativeLayout).background = drawable

                // SRC_IN recolours the arrow icon's own pixels with the secondary colour.
                val ivVectorImage = ContextCompat.getDrawable(context!!, R.drawable.ic_next_icon)!!
                ivVectorImage.setColorFilter(Color.parseColor(prefs.serviceCounterDetailResponse?.detail?.secondary_color), PorterDuff.Mode.SRC_IN)
                it.view.findViewById<ImageView>(R.id.isMoreImageView).setImageDrawable(ivVectorImage)


                it.view.findViewById<TextView>(R.id.nameTextView).let {
                    it.text = item.service_name
                }

                // The arrow only appears when the service has child services, so it shows the user
                // that the row leads further.
                if (item.lstChildService.isNotEmpty()) {
                    it.view.findViewById<ImageView>(R.id.isMoreImageView).visibility = View.VISIBLE
                } else {
                    it.view.findViewById<ImageView>(R.id.isMoreImageView).visibility = View.GONE
                }

                // The tap passes the bound item on whether or not it has child services; the view
                // decides what happens next.
                it.view.setOnClickListener {
                    mView.showPrintQueue(item)
                }

            }

        } else {
            //Quene header
            (holder as ViewHolderHeader).let {

                // The string resource holds an "@@" placeholder for the waiting count. For
                // example, a waitingQueue of 5 puts "5" where "@@" was.
                it.view.findViewById<TextView>(R.id.waitQueue).let {
                    it.text = context!!.resources.getString(R.string.select_service_wait_queq).replace("@@", item.waitingQueue.toString())
                }
            }
        }
    }
}
