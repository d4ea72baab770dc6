/*
 * Tests three pieces of search logic in isolation under Robolectric: how the card adapter binds a
 * row, how the results diff callback compares lists, and the board and tag name helpers on Card.
 * It builds Card objects directly through card(), which fixes every field except id, boards, tags
 * and state. BOARDS and TAGS are shared read-only fixtures. Each test makes its own adapter or
 * callback, so no state passes between the three tests.
 */
package com.dranevel.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;

import com.dranevel.guru.model.Board;
import com.dranevel.guru.model.Card;
import com.dranevel.guru.model.CardCollection;
import com.dranevel.guru.model.Tag;
import com.dranevel.guru.model.User;
import com.dranevel.guru.search.CardAdapter;
import com.dranevel.guru.search.ResultsDiffCallback;
import com.google.android.material.chip.Chip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

    /**
     * Only id, boards, tags and state vary; every other field is derived or fixed. The phrase is
     * "Phrase " + id, so card("c2", ...) has the phrase "Phrase c2" that the second bind expects
     * in the verification text. Boards, tags and state may be passed as null, as the diff and name
     * tests do.
     */
    static Card card(String id, List<Board> boards, List<Tag> tags, String state) {
        return new Card(id, "Phrase " + id, id + "-slug", "Text of **" + id + "**",
                new CardCollection("#1565C0", "col1", "INTERNAL", "Support"), boards, tags, state,
                new User("ACTIVE", "ann@acme.example", "Ann", "Lee", null), null, null, null, false);
    }

    /**
     * Two boards, so the joined names must show the separator and keep list order: "Billing,
     * Onboarding".
     */
    static final List<Board> BOARDS = List.of(new Board("b1", "Billing", 2), new Board("b2", "Onboarding", 1));
    /**
     * One tag whose last field, "Refunds", is the name expected on the chip and from getTagNames.
     */
    static final List<Tag> TAGS = List.of(new Tag("t1", "Topic", "c1", "Refunds"));

    @Test
    public void rowsShowBoardsTagsAndTheirDotFromTheBoundCard() {
        // Wraps the application in the app theme so the views a row inflates are built under that
        // theme.
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // The callback is a Kotlin function type, so a lambda called from Java has to return
        // Unit.INSTANCE.
        CardAdapter adapter = new CardAdapter(context, null, () -> Unit.INSTANCE);
        Card full = card("c1", BOARDS, TAGS, "TRUSTED");
        Card bare = card("c2", Collections.emptyList(), Collections.emptyList(), "NEEDS_VERIFICATION");
        // Positions follow submit order: 0 is the full card and 1 is the bare one.
        adapter.submitCards(List.of(full, bare));
        // One holder is reused for both binds. The second bind must therefore hide rows and remove
        // chips that the first bind filled, and leftovers from reuse would fail the later
        // assertions.
        CardAdapter.CardViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);

        adapter.onBindViewHolder(holder, 0);
        assertEquals(View.VISIBLE, holder.getCollectionRow().getVisibility());
        // Board names are joined in list order into the card_boards string.
        assertEquals(context.getString(R.string.card_boards, "Billing, Onboarding"), holder.getCollectionText().getText().toString());
        assertEquals(View.VISIBLE, holder.getTagsRow().getVisibility());
        assertEquals("Refunds", ((Chip) holder.getTagsGroup().getChildAt(0)).getText().toString());
        // getCreatedFromResId tells which drawable resource the icon was loaded from, which
        // separates the trusted dot from the untrusted one.
        assertEquals(R.drawable.ic_card_trusted_dot, shadowOf(holder.getVerificationIcon().getDrawable()).getCreatedFromResId());
        // After binding, the row view's tag holds the bound position.
        assertEquals(0, holder.getView().getTag());

        // The bare card has empty lists rather than null ones.
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.GONE, holder.getCollectionRow().getVisibility());
        // The spacer rows above and below collapse together with the collection row.
        assertEquals(View.GONE, holder.getSpaceTopRow().getVisibility());
        assertEquals(View.GONE, holder.getSpaceBottomRow().getVisibility());
        assertEquals(View.GONE, holder.getTagsRow().getVisibility());
        // A child count of zero proves the chip from the first bind was removed, not only hidden.
        assertEquals(0, holder.getTagsGroup().getChildCount());
        assertEquals(R.drawable.ic_card_untrusted_dot, shadowOf(holder.getVerificationIcon().getDrawable()).getCreatedFromResId());
        // The verification text shows the card's phrase, not a status word.
        assertEquals("Phrase c2", holder.getVerificationText().getText().toString());
    }

    @Test
    public void diffTreatsANullListAsEmptyAndMatchesEqualCards() {
        List<Card> cards = List.of(card("c1", BOARDS, TAGS, "TRUSTED"), card("c2", null, null, null));
        // A null old list counts as size 0. Asking areItemsTheSame about position 0 of that empty
        // list returns false instead of failing.
        ResultsDiffCallback fromNothing = new ResultsDiffCallback(null, cards);
        assertEquals(0, fromNothing.getOldListSize());
        assertEquals(2, fromNothing.getNewListSize());
        assertFalse(fromNothing.areItemsTheSame(0, 0));
        // A null new list also counts as size 0.
        assertEquals(0, new ResultsDiffCallback(cards, null).getNewListSize());

        // The first card is rebuilt from the same arguments as cards[0], so it must match as an
        // item and in contents. c3 differs from c2 in id and in every field derived from it, so it
        // is not the same item.
        ResultsDiffCallback same = new ResultsDiffCallback(cards, List.of(card("c1", BOARDS, TAGS, "TRUSTED"), card("c3", null, null, null)));
        assertTrue(same.areItemsTheSame(0, 0));
        assertTrue(same.areContentsTheSame(0, 0));
        assertFalse(same.areItemsTheSame(1, 1));
    }

    @Test
    public void boardAndTagNamesOfACardWithoutBoardsOrTagsAreEmpty() {
        // With null boards and tags, the board names come back as "", the tag names as an empty
        // list, and both has-checks as false.
        Card card = card("c2", null, null, null);
        assertEquals("", card.getBoardNames());
        assertEquals(Collections.emptyList(), card.getTagNames());
        assertFalse(card.hasBoards());
        assertFalse(card.hasTags());
        assertEquals(List.of("Refunds"), card("c1", BOARDS, TAGS, "TRUSTED").getTagNames());
    }
}
