/*
 * Shows call-log rows in a RecyclerView, each with a radio button, so the user can pick at most
 * one row, and reports every pick or un-pick to a SimSelectionListener. bindCallLog fills each
 * row's text and call-type icon. onBindViewHolder attaches the card click handler, which updates
 * selectedPosition, tells the listener, and redraws every row. Redrawing every row is what clears
 * the check and raised elevation from the row that was selected before.
 */
package app.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.call.util.CallFormatUtils
import app.call.util.DateUtils
import app.adapter.SimSelectionAdapter2.SimSelectionListener
import app.model.CallLogDetailsItem
import com.rallevo.callyzerbiz.R

class SimSelectionAdapter(context: Context,
                          list: List<CallLogDetailsItem>,
                          selectionListener: SimSelectionListener) :
    RecyclerView.Adapter<SimSelectionAdapter.ViewHolder>() {

    private var callLogs: List<CallLogDetailsItem> = list
    /**
     * Index of the chosen row, or -1 when nothing is chosen; outside code can read it, but only a
     * card click changes it.
     */
    var selectedPosition = -1
        private set
    /**
     * Declared lateinit, but the init block always assigns it, so it is set before any row is
     * bound.
     */
    private lateinit var selectionListener: SimSelectionListener
    private val context: Context

    init {
        this.context = context
        this.selectionListener = selectionListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_sim_selection, parent, false)
        return ViewHolder(view)
    }

    /**
     * Binds the row data, then sets up the click toggle, and finally applies the radio state and
     * elevation that match selectedPosition.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onBindViewHolder(holder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val callLog = callLogs[position]
        bindCallLog(holder, callLog)
        holder.cardMain.setOnClickListener {
            // Tapping the row that is already selected clears the selection and sends false;
            // tapping any other row makes it the selection and sends true.
            if (holder.selectRadio.isChecked && selectedPosition == position) {
                holder.selectRadio.isChecked = false
                selectedPosition = -1
                selectionListener.onSelectionChanged(false, position)
            } else {
                selectedPosition = position
                holder.selectRadio.isChecked = true
                selectionListener.onSelectionChanged(true, position)
            }
            // A full refresh rebinds every visible row, so the row that was selected before gets
            // its radio unchecked and its elevation lowered by the lines below.
            notifyDataSetChanged()
        }
        // These are set again on every bind because holders are recycled; a reused view would
        // otherwise keep the check from a row it showed earlier.
        holder.selectRadio.isChecked = selectedPosition == position
        // The selected card is raised to the _5dp dimension and every other card sits at _2dp.
        holder.cardMain.elevation = if (selectedPosition == position) context.resources.getDimension(R.dimen._5dp) else context.resources.getDimension(R.dimen._2dp)
    }

    override fun getItemCount(): Int {
        return callLogs.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The !! makes the holder fail at once with an exception if the inflated layout lacks this
         * id.
         */
        val callTypeIcon: ImageView = itemView.findViewById<ImageView>(R.id.imgCallType)!!
        val nameText: TextView = itemView.findViewById<TextView>(R.id.tvName)!!
        val numberText: TextView = itemView.findViewById<TextView>(R.id.tvNumber)!!
        val durationText: TextView = itemView.findViewById<TextView>(R.id.tvDuration)!!
        val timeText: TextView = itemView.findViewById<TextView>(R.id.tvTime)!!
        val dateText: TextView = itemView.findViewById<TextView>(R.id.tvDate)!!
        val selectRadio: RadioButton = itemView.findViewById<RadioButton>(R.id.select_rb)!!
        val cardMain: CardView = itemView.findViewById<CardView>(R.id.cardMain)!!
    }

    // Bind call log data to view
    private fun bindCallLog(
        holder: ViewHolder,
        callLog: CallLogDetailsItem
    ) {
        // The stored dateTime is parsed with the pattern yyyy-MM-dd HH:mm:ss; only its date part
        // is shown here.
        holder.dateText.text =
            DateUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", callLog.dateTime)
        holder.numberText.text = callLog.phoneNumber
        holder.nameText.text = callLog.name
        // Shows the same timestamp in 12-hour form, so a stored time of 14:05:00 appears as 02:05
        // PM.
        holder.timeText.text =
            DateUtils.reformatDate("yyyy-MM-dd HH:mm:ss", "hh:mm aa", callLog.dateTime)
        // The duration is widened to Long before CallFormatUtils formats it.
        holder.durationText.text = CallFormatUtils.formatDuration(callLog.duration.toLong())
        // The call type must match one of these four strings exactly, including case, to get a
        // colour and an icon.
        when (callLog.callType) {
            "Incoming" -> {
                holder.callTypeIcon.setColorFilter(
                    ContextCompat.getColor(
                        context,
                        R.color.incoming_call_green
                    )
                )
                holder.callTypeIcon.setImageResource(R.drawable.ic_received)
            }

            "Outgoing" -> {
                holder.callTypeIcon.setColorFilter(
                    ContextCompat.getColor(
                        context,
                        R.color.outgoing_call_orange
                    )
                )
                holder.callTypeIcon.setImageResource(R.drawable.ic_outgoing)
            }

            "Missed" -> {
                holder.callTypeIcon.setColorFilter(
                    ContextCompat.getColor(
                        context,
                        R.color.missed_call_red
                    )
                )
                holder.callTypeIcon.setImageResource(R.drawable.ic_missed)
            }

            "Rejected" -> {
                holder.callTypeIcon.setColorFilter(
                    ContextCompat.getColor(
                        context,
                        R.color.rejected_call
                    )
                )
                holder.callTypeIcon.setImageResource(R.drawable.ic_rejeceted)
            }

            else -> {
                // Any other type sets image resource 0, so the icon shows no image.
                holder.callTypeIcon.setImageResource(0)
            }
        }
    }
}
