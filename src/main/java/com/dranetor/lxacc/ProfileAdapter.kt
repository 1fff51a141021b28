/*
 * Shows the stored lines with their delays and lets a tap choose one. setNewInstance swaps in a
 * list and starts one ping per line. Each result is written into its DelayProfile and the whole
 * list is redrawn. The chosen line's delay is also posted as PingChangeEvent. A tap posts
 * ProfileChooseStatusChangeEvent, leaves free mode and calls the OnChangeLineListener. Free mode
 * reads getFastestDelayProfile.
 */
package com.dranetor.lxacc

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dranetor.lxacc.event.PingChangeEvent
import com.dranetor.lxacc.event.ProfileChooseStatusChangeEvent
import com.dranetor.lxacc.intefaces.OnChangeLineListener
import com.dranetor.lxacc.utils.NetUtils
import com.kyle.shadowsocks.core.preference.DataStore
import org.greenrobot.eventbus.EventBus

class ProfileAdapter(private val listener: OnChangeLineListener) : RecyclerView.Adapter<ProfileAdapter.Holder>() {
    private var data = mutableListOf<DelayProfile>()

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Null becomes an empty list. Each ping callback holds its own item, so a result arriving
     * after a newer list is set still writes into that old item, but redraws the current list.
     */
    fun setNewInstance(list: MutableList<DelayProfile>?) {
        data = list ?: mutableListOf()
        notifyDataSetChanged()
        for (item in data) {
            val profile = item.profile ?: continue
            NetUtils.ping(profile) { delay ->
                item.delay = delay
                notifyDataSetChanged()
                // Compared with DataStore.profileId when the result arrives, not when the ping
                // started.
                if (profile.id == DataStore.profileId) {
                    EventBus.getDefault().post(PingChangeEvent(delay))
                }
            }
        }
    }

    /** The measured, reachable line with the smallest delay, or null. */
    fun getFastestDelayProfile() = data.filter { it.delay >= 0 }.minByOrNull { it.delay }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_profile, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = data[position]
        val view = holder.itemView
        // The cast means rows can only be bound inside MainActivity.
        val activity = view.context as MainActivity
        view.findViewById<TextView>(R.id.tvName).text = item.profile?.name
        view.findViewById<TextView>(R.id.tvDelay).apply { text = getDelayStr(item.delay) }.setTextColor(getDelayColor(activity, item.delay))
        // While free mode is on, no row shows the tick, not even the chosen line.
        val chosen = !activity.isInFreeMode && item.profile?.id == DataStore.profileId
        view.findViewById<View>(R.id.imgSelect).visibility = if (chosen) View.VISIBLE else View.GONE
        view.setOnClickListener {
            EventBus.getDefault().post(ProfileChooseStatusChangeEvent(item))
            activity.isInFreeMode = false
            listener.onChangeLine()
        }
    }

    companion object {
        /**
         * Examples: -2 gives 测速中, -1 gives 超时, 120 gives 120ms.
         */
        fun getDelayStr(delay: Int) = when {
            delay == -2 -> "测速中"
            delay < 0 -> "超时"
            else -> "${delay}ms"
        }

        /**
         * Thresholds traced: 150 ms uses the open-status colour, 350 ms uses delay_slow, 600 ms or
         * -1 uses delay_bad, and -2 uses the closed-status colour.
         */
        fun getDelayColor(context: Context, delay: Int) = ContextCompat.getColor(
            context, when {
                delay == -2 -> R.color.vpn_status_close_txt_color
                delay < 0 || delay > 500 -> R.color.delay_bad
                delay > 200 -> R.color.delay_slow
                else -> R.color.vpn_status_open_txt_color
            }
        )
    }
}
