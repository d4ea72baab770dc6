/*
 * Checks the card model and the card network code that sits below the screens: Parcel round trips,
 * the masked copy, Markdown to HTML, HTML to wrapped plain text, and fetchCard. fetchCard combines
 * a card request with a boards request. The network tests first store a login renewed against the
 * test server. The last test serves the card from its own HttpServer so that only the boards call
 * fails.
 */
package com.dranevel.guru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.dranevel.guru.model.ApiResponse;
import com.dranevel.guru.model.Card;
import com.dranevel.guru.model.CardCollection;
import com.dranevel.guru.model.User;
import com.dranevel.guru.network.AuthService;
import com.dranevel.guru.network.CardApi;
import com.dranevel.guru.util.AuthStorage;
import com.dranevel.guru.util.HtmlToText;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class CardRulesTest extends AppTestBase {
    static final User ANN = new User("ACTIVE", "ann@acme.example", "Ann", "Lee", null);

    static Card card(String content, String lastVerified, User verifier) {
        return new Card("c9", "Phrase", "c9-phrase", content, new CardCollection("#1565C0", "col1", "INTERNAL", "Support"),
                SearchRulesTest.BOARDS, SearchRulesTest.TAGS, "TRUSTED", ANN, verifier, lastVerified, null, true);
    }

    @Test
    public void cardsComeBackWholeFromAParcel() {
        Card full = card("**Text**", "2026-11-30T09:15:00.000+0000", ANN);
        // The bare card has null boards and an empty tag list where the full card has values, so
        // the round trip covers both absent and present fields.
        Card bare = new Card("c8", "Bare", "c8-bare", "", new CardCollection(null, null, null, "Misc"),
                null, Collections.emptyList(), null, ANN, null, null, null, false);
        for (Card card : new Card[] {full, bare}) {
            Parcel parcel = Parcel.obtain();
            card.writeToParcel(parcel, 0);
            // Reading starts where writing ended unless the position is reset to 0, so without
            // this createFromParcel would read past the data.
            parcel.setDataPosition(0);
            assertEquals(card, Card.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        }
    }

    @Test
    public void copyTakesTheGivenValuesWhereTheMaskBitIsClear() {
        Card card = card("Text", null, null);
        // 0x1FFC has only its two lowest bits clear. The assertions show those two bits take the
        // first two value arguments, the id and the phrase. Tags come from the source card even
        // though null is passed for them.
        Card copy = Card.copy(card, "c7", "Other", null, null, null, null, null, null, null, null, null, null, false, 0x1FFC);
        assertEquals("c7", copy.getId());
        assertEquals("Other", copy.getPreferredPhrase());
        assertEquals(card.getTags(), copy.getTags());
    }

    @Test
    public void inlineImagesLeavesAnImageThatCannotBeFetched() {
        AuthStorage.saveAuthResult(new AuthService().renewLogin("ann@acme.example", "relogin-ann").getData());
        // The test expects the server to have no f404 file, and inlineImages must then return the
        // img tag unchanged.
        String missing = "<img src=\"" + server.url() + "/files/view/f404\">";
        assertTrue(new CardApi().inlineImages(missing).contains(missing));
    }

    @Test
    public void toHtmlRendersTheMarkdownInAPageAndTheVerifiedDateIsShownAsADay() {
        // The content holds backslash-escaped asterisks, yet the assertion below expects them to
        // come out as emphasis.
        String html = card("Use \\*care\\* and **bold**\n\n- one", null, null).toHtml();
        assertTrue(html.contains("<link rel=\"stylesheet\" type=\"text/css\" href=\"main.css\">"));
        assertTrue(html.contains("<p>Use <em>care</em> and <strong>bold</strong></p>"));
        assertTrue(html.contains("<li>one</li>"));
        // The timestamp with a +0000 offset is shown as the day alone. A missing date gives an
        // empty string, not null.
        assertEquals("Nov 30, 2026", card("", "2026-11-30T09:15:00.000+0000", ANN).getLastVerifiedDate());
        assertEquals("", card("", null, null).getLastVerifiedDate());
    }

    @Test
    public void plainTextKeepsBlocksLinksAndBulletsAndWrapsAt80() {
        String text = new HtmlToText().toPlainText(Jsoup.parse("<h1>Title</h1><p>See <a href=\"https://x.example\">this</a></p>"
                + "<ul><li>one</li><li>two</li></ul><p>" + "word ".repeat(20) + "</p>"));
        // The heading and the paragraphs become blocks separated by blank lines. The link keeps
        // its text with the URL after it in angle brackets, and list items start with " * ". The
        // twenty words wrap as 15 and then 5, and the trailing space after the last word is
        // dropped.
        assertEquals("\nTitle\n\nSee this <https://x.example>\n\n * one\n * two\n"
                + "word ".repeat(15) + "\n" + "word ".repeat(4) + "word\n", text);
    }

    @Test
    public void fetchCardAddsTheBoardsAndFailsWholeWhenTheBoardsFail() throws IOException {
        AuthStorage.saveAuthResult(new AuthService().renewLogin("ann@acme.example", "relogin-ann").getData());
        ApiResponse<Card> fetched = new CardApi().fetchCard("c3-onboarding-checklist");
        assertEquals(Integer.valueOf(200), fetched.getCode());
        // The seeded card's two board names are joined with a comma and a space.
        assertEquals("Onboarding, Billing", fetched.getData().getBoardNames());
        assertEquals(Integer.valueOf(404), new CardApi().fetchCard("no-such-card").getCode());

        byte[] cardJson = new Gson().toJson(card("Text", null, null)).getBytes(StandardCharsets.UTF_8);
        HttpServer boardsFail = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        boardsFail.createContext("/", exchange -> {
            boolean boards = exchange.getRequestURI().getPath().endsWith("/boards");
            // A length of -1 tells HttpServer that no body follows, so boards calls get a bare
            // 503. Every other path gets the card JSON with 200.
            exchange.sendResponseHeaders(boards ? 503 : 200, boards ? -1 : cardJson.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(boards ? new byte[0] : cardJson);
            }
        });
        boardsFail.start();
        try {
            System.setProperty("guru.apiUrl", "http://127.0.0.1:" + boardsFail.getAddress().getPort());
            ApiResponse<Card> failed = new CardApi().fetchCard("c9");
            // A failed boards call fails the whole fetch with 500 and no card, even though the
            // card request itself succeeded.
            assertEquals(Integer.valueOf(500), failed.getCode());
            assertNull(failed.getData());
        } finally {
            // Stopping in finally frees the port even when an assertion fails. AppTestBase clears
            // the URL property afterwards.
            boardsFail.stop(0);
        }
    }
}
