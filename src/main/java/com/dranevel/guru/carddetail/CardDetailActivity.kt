/*
 * Shows one card passed in the launching intent: its trust status, verifier, tags, breadcrumb and
 * title, plus its HTML body in a WebView. onCreate wires the views, listeners and WebView
 * settings, and onResume shows the spinner and starts LoadHtmlCoroutine, which can reach the card
 * through getCard; onPageFinished hides the spinner again. Two flags record whether the verifier
 * tray and the share bar are open, and each toggle reads its flag to choose an animation and then
 * flips it, so every change must go through the toggles. Links tapped in the WebView go to
 * HandleCardsLinkCoroutine for card or fact paths, to WebAppPreviewActivity for listed hosts, or
 * to an external viewer.
 */
package com.dranevel.guru.carddetail

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.dranevel.guru.R
import com.dranevel.guru.base.BaseActivity
import com.dranevel.guru.model.Card
import com.dranevel.guru.util.HtmlToText
import com.dranevel.guru.util.ViewAnimations
import com.dranevel.guru.webapppreview.WebAppPreviewActivity
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

import java.net.URI
import java.net.URISyntaxException

import kotlinx.coroutines.launch

import org.jsoup.Jsoup
import timber.log.Timber

class CardDetailActivity : BaseActivity() {

    /**
     * Set in onCreate before any listener or onResume can run; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var card: Card
    /**
     * Both flags start false to match collapsed layouts; the toggles read the old value while
     * deciding what to animate and flip it afterwards.
     */
    private var verifierTrayExpanded: Boolean = false
    private var shareBarExpanded: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("onCreate()")
        setContentView(R.layout.card_detail_activity)

        // A missing intent or missing extra throws, so the activity fails at once instead of
        // showing an empty card.
        card = intent?.getParcelableExtra("CARD_KEY")
            ?: throw IllegalArgumentException("No card provided")

        // Tint progressbars
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Fix progressbar color
            var progressDrawable = findViewById<ProgressBar>(R.id.pb_card_detail).indeterminateDrawable
            // Below Lollipop the drawable is wrapped so DrawableCompat can tint it white, then
            // unwrapped and assigned back.
            progressDrawable = DrawableCompat.wrap(progressDrawable)
            DrawableCompat.setTint(progressDrawable, ContextCompat.getColor(applicationContext, android.R.color.white))
            findViewById<ProgressBar>(R.id.pb_card_detail).indeterminateDrawable =
                DrawableCompat.unwrap(progressDrawable)
        } else {
            // SRC_IN replaces every drawn pixel's color with white while keeping its alpha.
            findViewById<ProgressBar>(R.id.pb_card_detail).indeterminateDrawable
                .setColorFilter(
                    ContextCompat.getColor(applicationContext, android.R.color.white), PorterDuff.Mode.SRC_IN
                )
        }

        // Listeners
        findViewById<FrameLayout>(R.id.fl_card_detail_close).setOnClickListener {
            // User canceled
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        // Tapping the status bar opens or closes the verifier tray.
        findViewById<LinearLayout>(R.id.ll_card_detail).setOnClickListener {
            toggleVerifierTray()
        }

        findViewById<LinearLayout>(R.id.ll_share_bar).setOnClickListener {
            toggleShareBar()
        }

        findViewById<LinearLayout>(R.id.share_via_container).setOnClickListener {
            shareCard()
        }

        findViewById<LinearLayout>(R.id.copy_card_content_container).setOnClickListener {
            copyCardContent()
        }

        findViewById<LinearLayout>(R.id.copy_card_link_container).setOnClickListener {
            copyCardLink()
        }

        // Fill view with card data
        findViewById<ImageView>(R.id.iv_card_collection).setColorFilter(
            Color.parseColor(card.collection.color), PorterDuff.Mode.SRC_IN
        )

        // The overlay consumes every touch so nothing behind it reacts while the share bar is
        // open; only ACTION_UP toggles, so a tap produces one toggle rather than one per event.
        findViewById<View>(R.id.translucent_overlay).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                when (motionEvent.action) {
                    MotionEvent.ACTION_UP -> {
                        toggleShareBar()
                        return true
                    }
                }
                return true
            }
        })

        // Cards with a public link get a different icon and label; the icon swap is limited to
        // Lollipop and later, where Context.getDrawable(int) exists.
        if (card.isPublicLinkAllowed) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                findViewById<ImageView>(R.id.ic_copy_card_link).setImageDrawable(getDrawable(R.drawable.ic_publiclink))
            }

            findViewById<TextView>(R.id.txt_copy_card_link).apply {
                text = getString(R.string.copy_public_card_link)
            }
        }

        // Set trustible state correctly
        findViewById<LinearLayout>(R.id.ll_card_detail).background = resources
            .getDrawable(if (card.isTrusted) R.drawable.verified_bar_bg else R.drawable.unverified_bar_bg)

        // Show appropriate dot
        findViewById<ImageView>(R.id.iv_card_detail_card_status).setImageDrawable(
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // Below Marshmallow the vector dot is inflated through VectorDrawableCompat
                // instead of Resources.getDrawable.
                if (card.isTrusted) VectorDrawableCompat.create(resources, R.drawable.ic_card_trusted_dot, null)
                else VectorDrawableCompat.create(resources, R.drawable.ic_card_untrusted_dot, null)
            } else {
                if (card.isTrusted) resources.getDrawable(R.drawable.ic_card_trusted_dot)
                else resources.getDrawable(R.drawable.ic_card_untrusted_dot)
            }
        )

        // The literal word trusted or untrusted is inserted into the formatted status message.
        findViewById<TextView>(R.id.tv_card_detail_card_status).setText(
            getString(R.string.carddetail_content_message, if (card.isTrusted) "trusted" else "untrusted")
        )

        // INVISIBLE rather than GONE keeps the space these rows take in the tray.
        if (card.lastVerifiedBy == null) {
            // Hide verifier info when the card has no verifier
            findViewById<TextView>(R.id.tv_card_detail_verifier_name).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tv_card_detail_verification_date).visibility = View.INVISIBLE
        } else {
            // The property is read again here, so the safe call and empty fallback are still
            // needed.
            findViewById<TextView>(R.id.tv_card_detail_verifier_name_data).text = card.lastVerifiedBy?.fullName ?: ""
            findViewById<TextView>(R.id.tv_card_detail_verification_date_data).text = card.lastVerifiedDate
        }

        // Add tags
        if (card.tags == null) {
            // A null tag list hides the whole tag row; otherwise one chip is added per tag name.
            findViewById<LinearLayout>(R.id.ll_card_detail_view_tags).visibility = View.GONE
        } else {
            card.tagNames.forEach {
                // Chips are display only: not clickable, and without the minimum touch target
                // padding, so they stay compact.
                val chip = Chip(this, null).apply {
                    isClickable = false
                    setEnsureMinTouchTargetSize(false)
                    text = it
                    setTextAppearance(context, R.style.ChipTextStyle)
                    chipBackgroundColor = ColorStateList.valueOf(ContextCompat.getColor(this@CardDetailActivity, R.color.mina_xlight_black))
                }
                findViewById<ChipGroup>(R.id.cg_card_detail_view_tags).addView(chip)
            }
        }

        findViewById<TextView>(R.id.tv_card_detail_breadcrumb).text = card.buildCollectionLabel()
        findViewById<TextView>(R.id.tv_card_detail_card_title).text = card.preferredPhrase

        // The test is strictly greater, so API 21 itself takes the else branch, which only turns
        // on cookies in general.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().setAcceptThirdPartyCookies(findViewById<WebView>(R.id.wv_card_detail), true)
        else
            CookieManager.getInstance().setAcceptCookie(true)

        findViewById<WebView>(R.id.wv_card_detail).apply {
            webChromeClient = WebChromeClient()

            settings.domStorageEnabled = true
            // JavaScript, DOM storage, automatic images and script opened windows are all enabled
            // for the card page.
            settings.javaScriptEnabled = true
            settings.loadsImagesAutomatically = true
            settings.javaScriptCanOpenWindowsAutomatically = true
            // SINGLE_COLUMN lays content out to fit the view width.
            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

            // A transparent background lets the activity's own background show behind the card
            // content.
            setBackgroundColor(Color.TRANSPARENT)

            webViewClient = object : WebViewClient() {

                // Every http or https navigation is intercepted here. Card and fact links load
                // inside the app, and other links open elsewhere. In both cases the WebView never
                // starts the load, so the card page stays shown. Other schemes fall through and
                // load normally. An unparseable URL is logged and also loads normally.
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    try {
                        val uri = URI(url)
                        if (uri.scheme == "http" || uri.scheme == "https") {
                            if (isCardUri(uri)) {
                                loadCardFromUri(uri)
                            } else {
                                val intent = if (uri.host in arrayOf("app.cardbase.example", "stageapp.cardbase.example", "qaapp.cardbase.example", "api.cardbase.example", "qaapi.cardbase.example")) {
                                    Intent(this@CardDetailActivity, WebAppPreviewActivity::class.java).apply {
                                        this.putExtra("URL_KEY", url)
                                    }
                                } else {
                                    Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                }

                                startActivity(intent)
                            }
                            // Returning true tells the WebView the navigation was handled, so it
                            // does not load the page itself.
                            return true
                        }
                    } catch (e: URISyntaxException) {
                        Timber.e(e)
                    }

                    return super.shouldOverrideUrlLoading(view, url)
                }

                // Hides the spinner that onResume shows before each load.
                override fun onPageFinished(view: WebView, url: String) {
                    this@CardDetailActivity.findViewById<ProgressBar>(R.id.pb_card_detail).visibility = View.INVISIBLE
                    super.onPageFinished(view, url)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Timber.d("loadHtml()")
        findViewById<ProgressBar>(R.id.pb_card_detail).visibility = View.VISIBLE
        // Runs on every resume, so returning to this screen reloads the card HTML and shows the
        // spinner again.
        launch { LoadHtmlCoroutine(this@CardDetailActivity)() }
    }

    /**
     * Lets the coroutines given this activity read the current card.
     */
    fun getCard() = card

    private fun loadCardFromUri(uri: URI) {
        val cardId = getCardIdFromUri(uri)
        val factId = getFactIdFromUri(uri)
        // A card id wins over a fact id. The empty fallback is never reached from
        // shouldOverrideUrlLoading, because that path only calls this after isCardUri.
        val cardOrFactId = cardId ?: factId ?: ""

        // The chosen id is handed to HandleCardsLinkCoroutine, which is started in the same way as
        // the HTML load.
        launch { HandleCardsLinkCoroutine(this@CardDetailActivity, cardOrFactId)() }
    }

    /**
     * A link counts as a card link when its path matches either the card or the facts pattern.
     */
    private fun isCardUri(uri: URI): Boolean = getCardIdFromUri(uri) != null || getFactIdFromUri(uri) != null

    private fun copyCardContent() {
        // Each share action first closes the share bar, which also hides the overlay.
        toggleShareBar()
        showToast("Card copied")
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val termOrQuestion = card.preferredPhrase + " \n\n "
        // The copied text is the preferred phrase, a blank line, then the card HTML parsed by
        // Jsoup and flattened to plain text.
        val answer =
            HtmlToText().toPlainText(Jsoup.parse(card.toHtml()))
        val clip = ClipData.newPlainText("HTML", termOrQuestion + answer)
        clipboard.setPrimaryClip(clip)
    }

    private fun copyCardLink() {
        toggleShareBar()
        // Only the toast wording depends on public link access; cardUrl is copied in both cases.
        showToast(if (card.isPublicLinkAllowed) "Public Card link copied" else "Card link copied")
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("URI", card.cardUrl)
        clipboard.setPrimaryClip(clip)
    }

    private fun shareCard() {
        toggleShareBar()
        val sendIntent: Intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, card.cardUrl)
        }

        // A null title gives the system chooser its default heading.
        val shareIntent = Intent.createChooser(sendIntent, null)
        startActivity(shareIntent)
    }

    private fun toggleVerifierTray() {
        val verifierTray = findViewById<LinearLayout>(R.id.ll_card_detail_verifier_tray)
        if (verifierTrayExpanded) {
            ViewAnimations.collapse(verifierTray)
        } else {
            ViewAnimations.expand(verifierTray)
        }

        // Change bg
        findViewById<LinearLayout>(R.id.ll_card_detail).background = resources
            .getDrawable(when {
                // The when reads the flag before it flips: when opening, the background without
                // the bottom bar is used; when closing, the normal background for the trust state
                // returns.
                !verifierTrayExpanded ->
                    if (card.isTrusted) R.drawable.verified_bar_bg_without_bottom_bar
                    else R.drawable.unverified_bar_bg_without_bottom_bar

                card.isTrusted ->
                    R.drawable.verified_bar_bg

                else ->
                    R.drawable.unverified_bar_bg
            })

        // Rotate caret
        findViewById<ImageView>(R.id.iv_card_detail_caret).apply {
            // The caret turns to 180 degrees on opening and back to 0 on closing, over 250 ms.
            animate().setDuration(250).rotation(if (!verifierTrayExpanded) 180f else 0f)
        }

        // Flipped last so the branches above see the state from before this tap.
        verifierTrayExpanded = !verifierTrayExpanded
    }

    private fun getCardIdFromUri(uri: URI): String? {
        val parts = uri.path.split("/")
        // The path is split on slashes, giving a leading empty part. For /card/abc123 the parts
        // are empty, card, abc123, so abc123 is returned. /Card/abc also matches, /card returns
        // null, and /card/ returns an empty string.
        return if (parts.size >= 3 && parts[1].toLowerCase() == "card") parts[2] else null
    }

    private fun getFactIdFromUri(uri: URI): String? {
        val parts = uri.path.split("/")
        // Same rule as getCardIdFromUri with facts as the first segment: /facts/42/more returns
        // 42.
        return if (parts.size >= 3 && parts[1].toLowerCase() == "facts") parts[2] else null
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun toggleShareBar() {
        if (shareBarExpanded) {
            collapseShareBar()
        } else {
            expandShareBar()
        }

        // Flipped after the animation, so the branch above chose from the previous state.
        shareBarExpanded = !shareBarExpanded
    }

    private fun collapseShareBar() {
        // Closing swaps the expanded panel for the compact bar and hides the overlay that blocks
        // touches.
        ViewAnimations.collapse(findViewById(R.id.ll_share_bar_expanded))
        ViewAnimations.expand(findViewById(R.id.ll_share_bar))
        findViewById<View>(R.id.translucent_overlay).visibility = View.GONE
    }

    private fun expandShareBar() {
        // Opening does the reverse and shows the overlay, whose tap closes the bar again.
        ViewAnimations.expand(findViewById(R.id.ll_share_bar_expanded))
        ViewAnimations.collapse(findViewById(R.id.ll_share_bar))
        findViewById<View>(R.id.translucent_overlay).visibility = View.VISIBLE
    }

    override fun onBackPressed() {
        // Back first closes an open share bar; only with the bar closed does it leave the screen.
        if (shareBarExpanded) toggleShareBar() else super.onBackPressed()
    }
}
