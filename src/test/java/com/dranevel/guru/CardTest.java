/*
 * Screen tests for CardDetailActivity and WebAppPreviewActivity, driven through the real app.
 * openRecentCard signs in and taps one of the two recently viewed cards on the search screen.
 * Robolectric only records the started intent, so the helper builds the detail activity from that
 * intent itself and waits until its WebView has received the card page. The tests then check the
 * header and verifier bar, the HTML given to the WebView, the share bar with its overlay, and
 * where links followed from the page lead. Row 0 is the shipping card and row 1 the refund card.
 */
package com.dranevel.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dranevel.guru.carddetail.CardDetailActivity;
import com.dranevel.guru.main.MainActivity;
import com.dranevel.guru.model.Card;
import com.dranevel.guru.util.ViewAnimations;
import com.dranevel.guru.webapppreview.WebAppPreviewActivity;
import com.google.android.material.chip.ChipGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class CardTest extends AppTestBase {
    static final String REFUND_URL = "https://app.knowledge.example/card/c1-refund-policy";

    /** Signs in as Ann and taps the given row of her recently viewed cards (0 shipping, 1 refund). */
    private ActivityController<CardDetailActivity> openRecentCard(int row) {
        MainActivity activity = signIn("ann@acme.example", "s3cret");
        RecyclerView list = shown(activity).requireView().findViewById(R.id.rv_card_list);
        // The list fills only after the recently viewed request returns. Waiting for exactly two
        // rows keeps the row index meaningful.
        waitUntil("recently viewed", () -> list.getChildCount() == 2);
        list.getChildAt(row).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardDetailActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CardDetailActivity> controller = Robolectric.buildActivity(CardDetailActivity.class, intent).setup();
        waitForPage(controller.get());
        return controller;
    }

    private static ShadowWebView.LoadDataWithBaseURL waitForPage(CardDetailActivity detail) {
        ShadowWebView webView = shadowOf((WebView) detail.findViewById(R.id.wv_card_detail));
        // The card page is handed over through loadDataWithBaseURL, so the shadow's record of that
        // call is what shows the page has arrived.
        waitUntil("card page", () -> webView.getLastLoadDataWithBaseURL() != null);
        return webView.getLastLoadDataWithBaseURL();
    }

    @Test
    public void cardDetailShowsTheCardAndItsPageWithInlinedImages() throws Exception {
        ActivityController<CardDetailActivity> controller = openRecentCard(1);
        CardDetailActivity detail = controller.get();
        assertEquals("Support / Billing", text(detail, R.id.tv_card_detail_breadcrumb));
        assertEquals("Refund policy", text(detail, R.id.tv_card_detail_card_title));
        // The status line puts the card's trust state, in lower case, into
        // carddetail_content_message.
        assertEquals(detail.getString(R.string.carddetail_content_message, "trusted"), text(detail, R.id.tv_card_detail_card_status));
        assertEquals(R.drawable.verified_bar_bg, background(detail));
        assertEquals("Ann Lee", text(detail, R.id.tv_card_detail_verifier_name_data));
        assertEquals("Nov 30, 2026", text(detail, R.id.tv_card_detail_verification_date_data));
        assertEquals(2, ((ChipGroup) detail.findViewById(R.id.cg_card_detail_view_tags)).getChildCount());

        ShadowWebView.LoadDataWithBaseURL page = waitForPage(detail);
        // The asset base URL lets the page's relative main.css link load from the app's assets.
        assertEquals("file:///android_asset/", page.baseUrl);
        assertTrue(page.data.contains("<strong>30 days</strong>"));
        String image = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("stubs/api-server/files/refund-flow.png")));
        // Images are inlined as data URIs built from the bytes of the server's file, with a space
        // after "base64,". The page therefore loads them without a further request.
        assertTrue(page.data.contains("src=\"data:image/png;base64, " + image + "\""));

        controller.pause().resume();
        // Pause and resume load the page again. The identity comparison waits for a new call
        // record, and the count below shows the image was fetched only once across both loads.
        waitUntil("page loaded again", () -> waitForPage(detail) != page);
        assertEquals(1, server.requests().stream().filter(r -> r.startsWith("GET /files/view/f1")).count());

        View bar = detail.findViewById(R.id.ll_card_detail);
        // When expand ends, the bar's height is back to WRAP_CONTENT rather than a fixed height.
        ViewAnimations.expand(bar);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, bar.getLayoutParams().height);

        // Tapping the bar opens the verifier tray and swaps in the background without the bottom
        // bar. A second tap swaps it back.
        detail.findViewById(R.id.ll_card_detail).performClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_card_detail_verifier_tray).getVisibility());
        assertEquals(R.drawable.verified_bar_bg_without_bottom_bar, background(detail));
        detail.findViewById(R.id.ll_card_detail).performClick();
        assertEquals(R.drawable.verified_bar_bg, background(detail));

        detail.findViewById(R.id.fl_card_detail_close).performClick();
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
    }

    @Test
    public void anUntrustedCardWithoutVerifierHidesTheVerifierAndTags() {
        CardDetailActivity detail = openRecentCard(0).get();
        assertEquals("Logistics", text(detail, R.id.tv_card_detail_breadcrumb));
        assertEquals(detail.getString(R.string.carddetail_content_message, "untrusted"), text(detail, R.id.tv_card_detail_card_status));
        assertEquals(R.drawable.unverified_bar_bg, background(detail));
        // The verifier labels become INVISIBLE and keep their space in the layout, while the tags
        // row becomes GONE and takes no space.
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.tv_card_detail_verifier_name).getVisibility());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.tv_card_detail_verification_date).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.ll_card_detail_view_tags).getVisibility());
    }

    @Test
    public void shareBarSharesAndCopiesTheCard() {
        CardDetailActivity detail = openRecentCard(1).get();
        View overlay = detail.findViewById(R.id.translucent_overlay);

        detail.findViewById(R.id.ll_share_bar).performClick();
        // Opening the share bar shows the translucent overlay, and choosing an option hides it
        // again.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        detail.findViewById(R.id.share_via_container).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent as its EXTRA_INTENT, and the shared text is the
        // card's public URL.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(REFUND_URL, send.getStringExtra(Intent.EXTRA_TEXT));

        detail.findViewById(R.id.ll_share_bar).performClick();
        detail.findViewById(R.id.copy_card_content_container).performClick();
        assertEquals("Card copied", ShadowToast.getTextOfLatestToast());
        // The copied text starts with the title, then blank lines, then the content as plain text.
        // Only the start is checked.
        assertTrue(clipboard(detail).startsWith("Refund policy \n\n \nCustomers get a refund within 30 days."));

        detail.findViewById(R.id.ll_share_bar).performClick();
        detail.findViewById(R.id.copy_card_link_container).performClick();
        // For this card the toast names the public link. The shipping card's copy in the next test
        // says "Card link copied" instead.
        assertEquals("Public Card link copied", ShadowToast.getTextOfLatestToast());
        assertEquals(detail.getString(R.string.copy_public_card_link), text(detail, R.id.txt_copy_card_link));
        assertEquals(REFUND_URL, clipboard(detail));
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void theOverlayAndBackCloseTheShareBarBeforeBackLeaves() {
        CardDetailActivity detail = openRecentCard(0).get();
        View overlay = detail.findViewById(R.id.translucent_overlay);
        // Copying the link without opening the share bar first still leaves the overlay showing.
        detail.findViewById(R.id.copy_card_link_container).performClick();
        assertEquals("Card link copied", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, overlay.getVisibility());

        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP touch on the overlay is enough to close it.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(View.GONE, overlay.getVisibility());

        detail.findViewById(R.id.ll_share_bar).performClick();
        // While the share bar is open, the first back only closes the bar and the second one
        // leaves the activity.
        detail.onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(detail.isFinishing());
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void aCardLinkOpensThatCardWithItsBoards() {
        CardDetailActivity detail = openRecentCard(1).get();
        followLink(detail, "https://app.knowledge.example/card/c3-onboarding-checklist");
        // The linked card is looked up in the background, so the started intent appears only after
        // some waiting.
        waitUntil("card opened", () -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent opened = shadowOf(detail).getNextStartedActivity();
        Card card = opened.getParcelableExtra("CARD_KEY");
        assertEquals("Onboarding checklist", card.getPreferredPhrase());
        assertEquals("Onboarding, Billing", card.getBoardNames());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.pb_card_detail).getVisibility());
    }

    @Test
    public void linksToFactsAppHostsAndOtherSitesGoWhereTheyBelong() {
        CardDetailActivity detail = openRecentCard(1).get();
        // A facts path on the knowledge host opens the card in the same way a card path does.
        followLink(detail, "https://app.knowledge.example/facts/c2-shipping-times");
        waitUntil("fact opened", () -> shadowOf(detail).peekNextStartedActivity() != null);
        assertEquals("Shipping times", ((Card) shadowOf(detail).getNextStartedActivity().getParcelableExtra("CARD_KEY")).getPreferredPhrase());

        // Links to the app host open in WebAppPreviewActivity with the URL in URL_KEY. Links to
        // other sites go out as ACTION_VIEW.
        followLink(detail, "https://app.cardbase.example/settings");
        Intent preview = shadowOf(detail).getNextStartedActivity();
        assertEquals(WebAppPreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("https://app.cardbase.example/settings", preview.getStringExtra("URL_KEY"));

        followLink(detail, "https://www.example.org/card-games");
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.org/card-games", view.getDataString());

        followLink(detail, "https://app.knowledge.example/card/no-such-card");
        // The progress bar alone could be hidden before the lookup even starts. Waiting for the
        // request as well makes sure the lookup has run and ended before checking that nothing
        // opened.
        waitUntil("lookup done", () -> detail.findViewById(R.id.pb_card_detail).getVisibility() == View.INVISIBLE
                && server.requests().contains("GET /api/v1/cards/no-such-card"));
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void webPreviewLoadsItsUrlAndBackFinishes() {
        String url = "https://app.cardbase.example/settings";
        ActivityController<WebAppPreviewActivity> controller = Robolectric.buildActivity(WebAppPreviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebAppPreviewActivity.class).putExtra("URL_KEY", url)).setup();
        WebAppPreviewActivity preview = controller.get();
        assertEquals(url, shadowOf((WebView) preview.findViewById(R.id.wv_web_app_preview)).getLastLoadedUrl());
        find(preview.findViewById(R.id.tb_web_app_preview), ImageButton.class).performClick();
        assertTrue(preview.isFinishing());

        try {
            // Without URL_KEY, setup throws while creating the activity, so the AssertionError is
            // reached only if the activity starts anyway.
            Robolectric.buildActivity(WebAppPreviewActivity.class).setup();
            throw new AssertionError("started without a URL");
        } catch (IllegalArgumentException e) {
            assertEquals("No url provided", e.getMessage());
        }
    }

    /** The card's page follows a link, as a tap on it would, and the app takes it over before it loads. */
    private static void followLink(CardDetailActivity detail, String url) {
        WebView webView = detail.findViewById(R.id.wv_card_detail);
        // A true result means the app handles the link itself and the WebView does not navigate.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
    }

    private static int background(CardDetailActivity detail) {
        // getCreatedFromResId gives the drawable resource the background was loaded from, which is
        // how the bar's states are told apart.
        return shadowOf(detail.findViewById(R.id.ll_card_detail).getBackground()).getCreatedFromResId();
    }

    private static String clipboard(Context context) {
        // Reads the first item of the primary clip, which the copy actions set.
        return ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
