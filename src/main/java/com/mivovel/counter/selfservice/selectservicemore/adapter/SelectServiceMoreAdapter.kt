/*
 * Shows a service list that mixes header rows, which display the waiting-queue count, with service
 * rows styled in the counter's main and secondary colors from Prefs. Each item's isHerder value
 * chooses both the layout and the holder class. Service codes listed in dataFilter are drawn with
 * a grey border and colorNotSelect text and cannot be printed. A tap on a printable row reaches
 * mView.showPrintQueue only while the isClick flag is set, and each accepted tap clears the flag,
 * so the caller must call setClick(true) before the next tap counts.
 */
package com.mivovel.counter.selfservice.selectservicemore.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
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
import com.mivovel.counter.selfservice.checkCodeColor
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.manager.Status
import com.mivovel.counter.selfservice.model.ServiceList
import com.mivovel.counter.selfservice.selectservicemore.presenter.SelectServiceMoreContractor
import com.thekhaeng.pushdownanim.PushDownAnim

class SelectServiceMoreAdapter(private val mView: SelectServiceMoreContractor.View) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Rows in display order; header and service items share this list and are told apart only by
     * isHerder.
     */
    var items: List<ServiceList> = ArrayList()
    var context: Context? = null
    /**
     * Service codes whose rows are greyed out and whose taps are ignored; each is matched against
     * service_code by equality.
     */
    var dataFilter = arrayListOf<String>()
    private val prefs: Prefs by lazy {
        Prefs(context!!)
    }

    /**
     * Starts false, so no tap is acted on until setClick(true) is called.
     */
    private var isClick = false
    fun setClick(isClick: Boolean) {
        this.isClick = isClick
    }

    /**
     * An isHerder value of Status.serviceTypeHeader selects the header layout; any other value is a service row.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].isHerder
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Both branches store the parent's context, which prefs and the color and drawable lookups
        // during binding depend on.
        return if (viewType != Status.serviceTypeHeader) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_service, parent, false)
            context = parent.context
            ViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_service_header, parent, false)
            context = parent.context
            ViewHolderHeader(view)
        }


    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (holder.itemViewType != Status.serviceTypeHeader) {
            val currentViewHolder = holder as SelectServiceMoreAdapter.ViewHolder
            PushDownAnim.setPushDownAnimTo(currentViewHolder.view.findViewById<RelativeLayout>(R.id.bgRelativeLayout))
                .setScale(PushDownAnim.MODE_SCALE, 0.89f)

            // Colors come from the counter detail cached in Prefs; if no response is stored, the
            // !! throws here, so the list must not be bound before it is saved.
            val checkMainColor = checkCodeColor(prefs.serviceCounterDetailResponse!!.detail.main_color)
            val checkSecondColor = checkCodeColor(prefs.serviceCounterDetailResponse!!.detail.secondary_color)
            // The normal secondary-color border is set first because the filter loop below may
            // replace it; this order matters.
            currentViewHolder.view.findViewById<RelativeLayout>(R.id.bgRelativeLayout).background = setColorBackground(false)

            val drawableNext: Drawable = ContextCompat.getDrawable(context!!, R.drawable.ic_next_icon)!!
            drawableNext.setColorFilter(Color.parseColor(checkSecondColor), PorterDuff.Mode.SRC_IN)
            currentViewHolder.view.findViewById<ImageView>(R.id.isMoreImageView).setImageDrawable(drawableNext)

            currentViewHolder.view.findViewById<TextView>(R.id.nameTextView).text = item.service_name
            currentViewHolder.view.findViewById<TextView>(R.id.nameTextView).setTextColor(Color.parseColor(checkMainColor))


            // The next arrow shows only for services that have child services.
            if (item.lstChildService.isNotEmpty()) {
                currentViewHolder.view.findViewById<ImageView>(R.id.isMoreImageView).visibility = View.VISIBLE
            } else {
                currentViewHolder.view.findViewById<ImageView>(R.id.isMoreImageView).visibility = View.GONE
            }



            // Every code is checked without a break, so a duplicate code in dataFilter only
            // repeats the same grey styling.
            for (serviceCode in dataFilter) {
                if (serviceCode == item.service_code) {
                    currentViewHolder.view.findViewById<RelativeLayout>(R.id.bgRelativeLayout).background = setColorBackground(true)

                    currentViewHolder.view.findViewById<TextView>(R.id.nameTextView).setTextColor(
                        ContextCompat.getColor(
                            context!!, R.color.colorNotSelect
                        )
                    )
                }
            }

            currentViewHolder.view.findViewById<RelativeLayout>(R.id.bgRelativeLayout).setOnClickListener {

                // The flag is cleared before acting so a quick second tap cannot print twice.
                // After showPrintQueue it stays false until the caller resets it.
                if (isClick) {
                    isClick = false
                    var filteredCode: String? = null

                    // filteredCode stays null unless the code is in dataFilter. For an unfiltered
                    // service it therefore differs from service_code, and the print path runs.
                    for (serviceCode in dataFilter) {
                        if (serviceCode == item.service_code) {
                            filteredCode = serviceCode
                            break
                        }
                    }

                    // Filtered services are not printable; re-enable clicks instead
                    if (filteredCode != item.service_code) {
                        mView.showPrintQueue(item)
                    } else {
                        isClick = true

                    }
                }

            }

        } else {
            // Every "@@" in the string resource is replaced with waitingQueue, so a count of 5
            // turns "@@" into "5".
            val currentViewHolderHeader = holder as SelectServiceMoreAdapter.ViewHolderHeader
            currentViewHolderHeader.view.findViewById<TextView>(R.id.waitQueue).text =
                context!!.resources.getString(R.string.select_service_wait_queq).replace("@@", "${item.waitingQueue}")
        }
    }

    /**
     * Builds a new bg_item_service layer drawable on each call and tints its four border layers
     * with SRC_ATOP. This keeps each layer's shape but paints it grey #A8A8A8 for filtered rows
     * and the secondary color otherwise.
     */
    private fun setColorBackground(isFilter: Boolean): LayerDrawable {
        val checkSecondColor = checkCodeColor(prefs.serviceCounterDetailResponse!!.detail.secondary_color)

        val borderColor = if (isFilter) {
            "#A8A8A8"
        } else {
            checkSecondColor
        }

        var drawable: LayerDrawable = ContextCompat.getDrawable(context!!, R.drawable.bg_item_service) as LayerDrawable

        val bg_item_service_border = drawable.findDrawableByLayerId(R.id.bg_item_service_border)
        val bg_item_service_border2 = drawable.findDrawableByLayerId(R.id.bg_item_service_border2)
        val bg_item_service_border3 = drawable.findDrawableByLayerId(R.id.bg_item_service_border3)
        val bg_item_service_border4 = drawable.findDrawableByLayerId(R.id.bg_item_service_border4)

        bg_item_service_border.setColorFilter(Color.parseColor(borderColor), PorterDuff.Mode.SRC_ATOP)
        bg_item_service_border2.setColorFilter(Color.parseColor(borderColor), PorterDuff.Mode.SRC_ATOP)
        bg_item_service_border3.setColorFilter(Color.parseColor(borderColor), PorterDuff.Mode.SRC_ATOP)
        bg_item_service_border4.setColorFilter(Color.parseColor(borderColor), PorterDuff.Mode.SRC_ATOP)

        return drawable
    }


    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    class ViewHolderHeader(val view: View) : RecyclerView.ViewHolder(view)

}
