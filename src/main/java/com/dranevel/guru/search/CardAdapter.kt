/*
 * Binds a list of Card objects to recycled card_layout rows in a RecyclerView. submitCards
 * replaces the list, lets DiffUtil work out which rows changed and then runs the supplied scroll
 * callback. onCreateViewHolder wires each new row's click to the optional listener, and
 * onBindViewHolder fills a holder from the card at its position. The list is the only state; it
 * stays null until the first submit, so until then the adapter reports no rows.
 */
package com.dranevel.guru.search

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TableRow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.dranevel.guru.R
import com.dranevel.guru.model.Card
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

class CardAdapter(
    private val context: Context,
    val clickListener: CardClickListener?,
    private val smoothScroller: () -> Unit
    ) : RecyclerView.Adapter<CardAdapter.CardViewHolder>() {

    private var cards: List<Card>? = null

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val card = cards?.get(position)!!
        // parseColor accepts strings such as #FF8800 and throws IllegalArgumentException for
        // anything it cannot parse, so an unparseable collection color makes the bind fail.
        val color = Color.parseColor(card.collection.color)
        // SRC_IN paints the collection color over the icon's opaque pixels and keeps its
        // transparent ones, so the icon's shape stays.
        holder.collectionIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        holder.collectionText.text = context.resources.getString(R.string.card_boards, card.boardNames)
        // DRAWABLE
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below API 23 the dot comes from VectorDrawableCompat, and from API 23 on from
            // Resources.getDrawable; trusted cards get the trusted dot, others the untrusted one.
            holder.verificationIcon.setImageDrawable(
                    if (card.isTrusted)
                        VectorDrawableCompat.create(context.resources, R.drawable.ic_card_trusted_dot, null)
                    else
                        VectorDrawableCompat.create(context.resources, R.drawable.ic_card_untrusted_dot, null)
            )
        } else {
            holder.verificationIcon.setImageDrawable(
                    if (card.isTrusted)
                        context.resources.getDrawable(R.drawable.ic_card_trusted_dot)
                    else
                        context.resources.getDrawable(R.drawable.ic_card_untrusted_dot)
            )
        }
        // COPY
        holder.verificationText.text = card.preferredPhrase
        // TAGS
        // remove chips left from a previous binding
        holder.tagsGroup.removeAllViews()
        // check and add views from dataset
        if (card.tags == null) {
            holder.tagsRow.visibility = View.GONE
        } else {
            for (tag in card.tagNames) {
                // add chip
                val chip = LayoutInflater.from(holder.view.context).inflate(R.layout.custom_thin_chip, null) as Chip
                chip.isClickable = false
                chip.isCheckable = false
                chip.text = tag
                chip.setTextAppearance(chip.context, R.style.ChipTextStyle)
                // Without this, Material pads each chip out to the minimum touch target height,
                // which would space out chips that cannot be tapped.
                chip.setEnsureMinTouchTargetSize(false)
                chip.chipBackgroundColor = ColorStateList.valueOf(ContextCompat.getColor(holder.view.context, R.color.mina_xlight_black))
                holder.tagsGroup.addView(chip)
            }
        }
        // COLLECTION VISIBILITY
        holder.collectionRow.visibility = if (card.hasBoards()) View.VISIBLE else View.GONE
        // SPACE VISIBILITY
        holder.spaceTopRow.visibility = if (card.hasBoards()) View.VISIBLE else View.GONE
        // The top spacer follows boards and the bottom spacer follows tags; a card with boards and
        // no tags shows the collection row and top spacer and hides the bottom spacer and tags
        // row.
        holder.spaceBottomRow.visibility = if (card.hasTags()) View.VISIBLE else View.GONE
        // TAG VISIBILITY
        holder.tagsRow.visibility = if (!card.hasTags()) View.GONE else View.VISIBLE
        // TAG
        holder.view.tag = position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.card_layout, parent, false)
        // forward clicks on a card to the listener
        inflatedView.setOnClickListener { view -> clickListener?.onClick(view) }
        // The click listener is set once per inflated row, not per bind, and passes the row's root
        // view, whose tag the bind sets to the position.
        return CardViewHolder(inflatedView)
    }

    /*
    getItemCount() gets the number of content cards
     */
    override fun getItemCount(): Int {
        // A null list, before the first submit or after submitting null, counts as zero rows.
        return cards?.size ?: 0
    }

    fun getCard(position: Int): Card? {
        // Returns null only while the list is null; a position outside the list throws
        // IndexOutOfBoundsException.
        return cards?.get(position)
    }

    fun submitCards(newCards: List<Card>?) {
        // The diff is computed against the old list before it is replaced, and the new list is
        // stored before dispatch, so rebinds triggered by the updates read the new cards.
        val diffResult = DiffUtil.calculateDiff(ResultsDiffCallback(cards, newCards))
        cards = newCards
        diffResult.dispatchUpdatesTo(this)
        smoothScroller()
    }

    /*
    The ViewHolder keeps references to the views of one card layout.
     */
    class CardViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val collectionRow: TableRow = view.findViewById(R.id.tr_card_collection)
        val collectionIcon: ImageView = view.findViewById(R.id.iv_card_collection)
        val collectionText: TextView = view.findViewById(R.id.tv_card_collection)
        val spaceTopRow: TableRow = view.findViewById(R.id.tr_card_space_top)
        val verificationStatus: TableRow = view.findViewById(R.id.tr_card_verification_status)
        val verificationIcon: ImageView = view.findViewById(R.id.iv_card_verification_status)
        val verificationText: TextView = view.findViewById(R.id.tv_card_verification_status)
        val spaceBottomRow: TableRow = view.findViewById(R.id.tr_card_space_bottom)
        val tagsRow: TableRow = view.findViewById(R.id.tr_card_tags)
        val tagsGroup: ChipGroup = view.findViewById(R.id.cg_card_detail_view_tags)
    }

    interface CardClickListener {
        fun onClick(view: View)
    }
}
