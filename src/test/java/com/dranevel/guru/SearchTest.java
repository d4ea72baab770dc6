/*
 * Tests the search screen end to end against the inherited test server. Each test signs in through
 * the app, then drives the toolbar search view, the card list, the empty and error layouts and the
 * navigation drawer, and checks the views, the stored login and the server's request log.
 * Asynchronous results are awaited with waitUntil on a condition. The one exception is a fixed
 * wait on the clock, used where a test must show that a late response changed nothing. The helpers
 * at the end find the toolbar and its search view, the verification dot's drawable resource, and a
 * text view's text.
 */
package com.dranevel.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dranevel.guru.login.LoginFragment;
import com.dranevel.guru.main.MainActivity;
import com.dranevel.guru.model.ApiResponse;
import com.dranevel.guru.model.ResultStatus;
import com.dranevel.guru.network.AuthService;
import com.dranevel.guru.search.SearchFragment;
import com.dranevel.guru.util.AuthStorage;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestBase {

    @Test
    public void recentlyViewedCardsAreListedNewestFirst() {
        MainActivity activity = signIn("ann@acme.example", "s3cret");
        View view = shown(activity).requireView();
        RecyclerView list = view.findViewById(R.id.rv_card_list);
        // Counts laid-out child rows, not adapter items, so the rows can be inspected as views
        // below.
        waitUntil("two rows", () -> list.getChildCount() == 2);
        assertEquals(View.VISIBLE, view.findViewById(R.id.inc_card_list_layout).getVisibility());
        // Before any query, the list title is the recently viewed heading.
        assertEquals(activity.getString(R.string.search_recently_viewed_cards), text(view, R.id.tv_search_card_title));

        // Newest first: row 0 must be "Shipping times" and row 1 "Refund policy".
        View shipping = list.getChildAt(0);
        assertEquals("Shipping times", text(shipping, R.id.tv_card_verification_status));
        // This card has no boards and no tags, so both rows collapse, and its dot is the untrusted
        // one.
        assertEquals(View.GONE, shipping.findViewById(R.id.tr_card_collection).getVisibility());
        assertEquals(View.GONE, shipping.findViewById(R.id.tr_card_tags).getVisibility());
        assertEquals(R.drawable.ic_card_untrusted_dot, dot(shipping));

        View refund = list.getChildAt(1);
        assertEquals("Refund policy", text(refund, R.id.tv_card_verification_status));
        assertEquals(View.VISIBLE, refund.findViewById(R.id.tr_card_collection).getVisibility());
        // One board gives card_boards with a single name. The refund card's two tags give two
        // chips.
        assertEquals(activity.getString(R.string.card_boards, "Billing"), text(refund, R.id.tv_card_collection));
        assertEquals(R.drawable.ic_card_trusted_dot, dot(refund));
        assertEquals(2, ((ChipGroup) refund.findViewById(R.id.cg_card_detail_view_tags)).getChildCount());
    }

    @Test
    public void noRecentlyViewedCardsShowsTheEmptyState() {
        // This user has no recently viewed cards.
        MainActivity activity = signIn("cy@acme.example", "pa55word");
        View empty = shown(activity).requireView().findViewById(R.id.inc_recently_viewed_empty_layout);
        // The empty layout appears only after the recent cards request returns, so the test waits
        // for it.
        waitUntil("empty state", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, shown(activity).requireView().findViewById(R.id.inc_card_list_layout).getVisibility());
    }

    @Test
    public void aRefusedSessionLogsOut() {
        MainActivity activity = signIn("ann@acme.example", "s3cret");
        // The same user signs in again elsewhere: the server issues a new token and refuses the old one
        new AuthService().renewLogin("ann@acme.example", AuthStorage.getAuthResult().getReloginToken());
        // Submitting sends the search at once, and that request carries the refused token.
        searchView(activity).setQuery("refund", true);
        waitUntil("login screen", () -> shown(activity) instanceof LoginFragment);
        // The stored login must be cleared, not just replaced on screen by the login fragment.
        assertNull(AuthStorage.getAuthResult());
    }

    @Test
    public void typingSearchesOnceTheTextStandsStill() {
        MainActivity activity = signIn("ann@acme.example", "s3cret");
        View view = shown(activity).requireView();
        RecyclerView list = view.findViewById(R.id.rv_card_list);
        // Waiting for the recently viewed list first lets the later checks see the list switch
        // from recent cards to search results.
        waitUntil("recently viewed", () -> list.getChildCount() == 2);
        SearchView search = searchView(activity);
        // The three texts are set without submitting and in quick succession. Only the last one
        // may reach the server.
        search.setQuery("r", false);
        search.setQuery("re", false);
        search.setQuery("refund", false);
        waitUntil("search results title", () -> text(view, R.id.tv_search_card_title).equals(activity.getString(R.string.search_search_results)));
        waitUntil("results", () -> list.getAdapter().getItemCount() == 2
                && ((SearchFragment) shown(activity)).cardAdapter.getCard(0).getPreferredPhrase().equals("Refund policy"));
        // This compares the whole list, so any request for "r" or "re", or a second request for
        // "refund", fails the test.
        assertEquals(List.of("POST /api/v1/search/query?title=refund"), searches());

        // "zebra" matches no card, so the empty results layout shows, with the query inside its
        // title.
        search.setQuery("zebra", false);
        View empty = view.findViewById(R.id.inc_search_results_empty_layout);
        waitUntil("empty results", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.searchresults_empty_title, "zebra"), text(view, R.id.tv_search_results_empty_search));

        // The empty state's button must leave the search view expanded, clear the query and bring
        // back the two recently viewed cards.
        view.findViewById(R.id.btn_search_results_empty).performClick();
        assertFalse(search.isIconified());
        waitUntil("recently viewed again", () -> text(view, R.id.tv_search_card_title).equals(activity.getString(R.string.search_recently_viewed_cards))
                && list.getAdapter().getItemCount() == 2);
        assertEquals("", search.getQuery().toString());
    }

    @Test
    public void aSlowEarlierSearchDoesNotReplaceTheLaterResults() {
        MainActivity activity = signIn("ann@acme.example", "s3cret");
        SearchFragment fragment = (SearchFragment) shown(activity);
        CountDownLatch slow = new CountDownLatch(1);
        // The server will answer a search for "refund" only after this latch opens.
        server.holdSearches("refund", slow);
        searchView(activity).setQuery("refund", true);
        // The server logs a request before it holds it, so this wait ends while the refund search
        // is still unanswered.
        waitUntil("refund asked", () -> searches().contains("POST /api/v1/search/query?title=refund"));
        searchView(activity).setQuery("onboarding", true);
        // The later "onboarding" search answers first, with one card.
        waitUntil("onboarding found", () -> fragment.cardAdapter.getItemCount() == 1);
        // Releases the earlier refund answer. The test then waits one second on the clock, because
        // the expected outcome is that nothing changes.
        slow.countDown();
        long answered = System.currentTimeMillis() + 1000;
        waitUntil("refund answered", () -> System.currentTimeMillis() > answered);
        // The late refund results must not replace the onboarding results.
        assertEquals(1, fragment.cardAdapter.getItemCount());
        assertEquals("Onboarding checklist", fragment.cardAdapter.getCard(0).getPreferredPhrase());
    }

    @Test
    public void aFailedSearchShowsTheErrorState() {
        MainActivity activity = signIn("ann@acme.example", "s3cret");
        View view = shown(activity).requireView();
        // With the server stopped, the search fails to connect. This must give the error state
        // rather than empty results or a logout.
        server.stop();
        searchView(activity).setQuery("refund", true);
        waitUntil("error state", () -> text(view, R.id.tv_search_results_empty_search).equals(activity.getString(R.string.searchresults_error_title)));
        // The error message carries the query text, and the button offers to search again.
        assertEquals(activity.getString(R.string.searchresults_error_message, "refund"), text(view, R.id.tv_search_results_empty_label));
        assertEquals(activity.getString(R.string.searchresults_error_search_again), text(view, R.id.btn_search_results_empty));
        assertTrue(shown(activity) instanceof SearchFragment);
    }

    @Test
    public void theDrawerShowsTheUserAndLogoutClearsTheSession() throws JSONException {
        MainActivity activity = signIn("ann@acme.example", "s3cret");
        // Saves a Google sign-in account for the same email, so logout has to clear that account
        // as well.
        Storage.getInstance(activity).saveDefaultGoogleSignInAccount(GoogleSignInAccount.zab("{\"id\":\"42\",\"email\":\"ann@acme.example\","
                + "\"expirationTime\":\"9999999999\",\"obfuscatedIdentifier\":\"o42\",\"grantedScopes\":[]}"), GoogleSignInOptions.DEFAULT_SIGN_IN);
        // Sets a cookie, so logout has to clear cookies too.
        CookieManager.getInstance().setCookie("https://api.knowledgebase.example", "session=1");
        View view = shown(activity).requireView();
        DrawerLayout drawer = view.findViewById(R.id.dl_main);
        // The toolbar's user action opens the drawer.
        toolbar(activity).getMenu().performIdentifierAction(R.id.action_user, 0);
        // settled advances the drawer's slide on each poll, so the animation progresses while
        // waiting. isDrawerOpen takes the drawer's gravity.
        waitUntil("drawer open", () -> settled(drawer) && drawer.isDrawerOpen(8388613));
        View header = ((NavigationView) view.findViewById(R.id.nv_main)).getHeaderView(0);
        // The header shows the signed-in user's name and the team name.
        assertEquals("Ann Lee", text(header, R.id.tv_nav_header_name));
        assertEquals("Acme Support", text(header, R.id.tv_nav_header_tribe));
        // The header's close control must close the drawer again.
        header.findViewById(R.id.fl_nav_header_close).performClick();
        waitUntil("drawer closed", () -> settled(drawer) && !drawer.isDrawerOpen(8388613));

        ((NavigationView) view.findViewById(R.id.nv_main)).getMenu().performIdentifierAction(R.id.action_main_drawer_logout, 0);
        // Logout must return to the login screen and clear the stored login, the cookie and the
        // last Google account.
        waitUntil("login screen", () -> shown(activity) instanceof LoginFragment);
        assertNull(AuthStorage.getAuthResult());
        assertNull(CookieManager.getInstance().getCookie("https://api.knowledgebase.example"));
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
    }

    @Test
    public void onlyA401LogsOut() {
        MainActivity activity = signIn("ann@acme.example", "s3cret");
        SearchFragment fragment = (SearchFragment) shown(activity);
        // Handed directly to handleAuthError, a 500 error and a 200 success must both leave the
        // session in place.
        fragment.handleAuthError(new ApiResponse<>(ResultStatus.ERROR, null, 500));
        fragment.handleAuthError(new ApiResponse<>(ResultStatus.SUCCESS, null, 200));
        waitUntil("nothing to do", () -> true);
        assertTrue(shown(activity) instanceof SearchFragment);
        assertNotNull(AuthStorage.getAuthResult());
        // Only the 401 response leads to the login screen.
        fragment.handleAuthError(new ApiResponse<>(ResultStatus.ERROR, null, 401));
        waitUntil("login screen", () -> shown(activity) instanceof LoginFragment);
    }

    /** Runs the drawer's slide one frame on, as drawing would. */
    private static boolean settled(DrawerLayout drawer) {
        drawer.computeScroll();
        // Always returns true, so in callers' conditions only isDrawerOpen decides. The call sits
        // inside the condition so that the drawer advances on every poll.
        return true;
    }

    private List<String> searches() {
        // Log entries have the form "METHOD uri", query included. The POST prefix keeps only
        // search queries and leaves out the GET for recently viewed cards under the same path.
        return server.requests().stream().filter(r -> r.startsWith("POST /api/v1/search")).collect(Collectors.toList());
    }

    private static Toolbar toolbar(MainActivity activity) {
        // The toolbar belongs to the shown fragment's view, not to the activity's own layout.
        return shown(activity).requireView().findViewById(R.id.tb_search);
    }

    private static SearchView searchView(MainActivity activity) {
        // The search view is the action view of the toolbar's search menu item.
        return (SearchView) toolbar(activity).getMenu().findItem(R.id.sv_search).getActionView();
    }

    private static int dot(View row) {
        // Returns the resource id that the row's verification icon drawable was created from.
        return shadowOf(((android.widget.ImageView) row.findViewById(R.id.iv_card_verification_status)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
