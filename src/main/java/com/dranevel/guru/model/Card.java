/*
 * Holds one card as read from JSON through the Gson field names and derives the text the app shows
 * for it. getLastVerifiedDate, buildCollectionLabel, getBoardNames, getTagNames, getCardUrl and
 * toHtml each work from the stored fields without changing them. buildCollectionLabel calls
 * getBoardNames and needs GuruApp to already have an instance. The class also goes through a
 * Parcel: writeToParcel fixes a field order and a presence-flag layout, and CREATOR must read back
 * in exactly that order. equals and hashCode use all thirteen properties, so any property added
 * here has to be added to both, to toString, and to both parcel methods.
 */
package com.dranevel.guru.model;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableStringBuilder;

import com.dranevel.guru.GuruApp;
import com.dranevel.guru.R;
import com.dranevel.guru.util.SpannableUtils;

import com.google.gson.annotations.SerializedName;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class Card implements Parcelable {
    @SerializedName("id")
    private final String id;
    @SerializedName("preferredPhrase")
    private final String preferredPhrase;
    @SerializedName("slug")
    private final String slug;
    @SerializedName("content")
    private final String content;
    @SerializedName("collection")
    private final CardCollection collection;
    @SerializedName("boards")
    private final List<Board> boards;
    @SerializedName("tags")
    private final List<Tag> tags;
    /**
     * isTrusted compares this against one fixed value, so the comparison is case-sensitive.
     */
    @SerializedName("verificationState")
    private final String verificationState;
    @SerializedName("owner")
    private final User owner;
    @SerializedName("lastVerifiedBy")
    private final User lastVerifiedBy;
    /**
     * Kept as the raw string from JSON; only getLastVerifiedDate parses it, and it does so on
     * every call.
     */
    @SerializedName("lastVerified")
    private final String lastVerified;
    @SerializedName("dateCreated")
    private final String dateCreated;
    @SerializedName("publicLinkAllowed")
    private final boolean publicLinkAllowed;

    /**
     * Both formatters are shared by every Card and are used only by getLastVerifiedDate.
     */
    private static final SimpleDateFormat isoDateFormat;
    private static final SimpleDateFormat displayDateFormat;

    static {
        // The pattern needs milliseconds and a numeric zone offset such as +0100, so a string
        // without the offset fails to parse.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        // The parsed instant comes from the offset written in the string; the day that is shown
        // comes from displayDateFormat, which uses the device's default zone.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("CET"));
        isoDateFormat = simpleDateFormat;

        // With Locale.US the month is an English three-letter abbreviation and the day is padded
        // to two digits.
        displayDateFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
    }

    // Copy helper: properties whose bit is set in mask are taken from card, all others take the
    // given values.
    public static Card copy(final Card card, final String id, final String preferredPhrase, final String slug,
                            final String content, final CardCollection collection, final List<Board> boards,
                            final List<Tag> tags, final String verificationState, final User owner,
                            final User lastVerifiedBy, final String lastVerified, final String dateCreated,
                            final boolean publicLinkAllowed, final int mask) {
        // Bit order follows the constructor parameters, from 0x1 (id) to 0x1000
        // (publicLinkAllowed). For example, mask 0x1001 keeps id and publicLinkAllowed from card
        // and takes every other property from the arguments. card is only dereferenced for bits
        // that are set.
        final String newId = (mask & 0x1) != 0 ? card.id : id;
        final String newPreferredPhrase = (mask & 0x2) != 0 ? card.preferredPhrase : preferredPhrase;
        final String newSlug = (mask & 0x4) != 0 ? card.slug : slug;
        final String newContent = (mask & 0x8) != 0 ? card.content : content;
        final CardCollection newCollection = (mask & 0x10) != 0 ? card.collection : collection;
        final List<Board> newBoards = (mask & 0x20) != 0 ? card.boards : boards;
        final List<Tag> newTags = (mask & 0x40) != 0 ? card.tags : tags;
        final String newVerificationState = (mask & 0x80) != 0 ? card.verificationState : verificationState;
        final User newOwner = (mask & 0x100) != 0 ? card.owner : owner;
        final User newLastVerifiedBy = (mask & 0x200) != 0 ? card.lastVerifiedBy : lastVerifiedBy;
        final String newLastVerified = (mask & 0x400) != 0 ? card.lastVerified : lastVerified;
        final String newDateCreated = (mask & 0x800) != 0 ? card.dateCreated : dateCreated;
        final boolean newPublicLinkAllowed = (mask & 0x1000) != 0 ? card.publicLinkAllowed : publicLinkAllowed;
        return new Card(newId, newPreferredPhrase, newSlug, newContent, newCollection, newBoards, newTags,
                newVerificationState, newOwner, newLastVerifiedBy, newLastVerified, newDateCreated,
                newPublicLinkAllowed);
    }

    /**
     * Each argument is stored by reference; the lists are not copied, so a caller that later
     * changes them also changes this card and its hashCode.
     */
    public Card(final String id, final String preferredPhrase, final String slug, final String content,
                final CardCollection collection, final List<Board> boards, final List<Tag> tags,
                final String verificationState, final User owner, final User lastVerifiedBy,
                final String lastVerified, final String dateCreated, final boolean publicLinkAllowed) {
        this.id = id;
        this.preferredPhrase = preferredPhrase;
        this.slug = slug;
        this.content = content;
        this.collection = collection;
        this.boards = boards;
        this.tags = tags;
        this.verificationState = verificationState;
        this.owner = owner;
        this.lastVerifiedBy = lastVerifiedBy;
        this.lastVerified = lastVerified;
        this.dateCreated = dateCreated;
        this.publicLinkAllowed = publicLinkAllowed;
    }

    public String getId() {
        return id;
    }

    public String getPreferredPhrase() {
        return preferredPhrase;
    }

    public CardCollection getCollection() {
        return collection;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public User getLastVerifiedBy() {
        return lastVerifiedBy;
    }

    /**
     * Returns an empty string when lastVerified is null; otherwise it reformats the stored
     * timestamp into the display form.
     */
    public String getLastVerifiedDate() {
        String lastVerifiedString = "";
        if (lastVerified != null) {
            final String trimmedIsoString = StringsKt.replace(lastVerified, "\\n\\d+", "", false);
            Date date;
            try {
                date = isoDateFormat.parse(trimmedIsoString);
                lastVerifiedString = displayDateFormat.format(date);
            } catch (final ParseException e) {
                // rethrow throws the original ParseException unwrapped; the throw keyword only
                // tells the compiler that this branch ends here.
                throw rethrow(e);
            }
        }
        return lastVerifiedString;
    }

    /**
     * A null verificationState gives false.
     */
    public boolean isTrusted() {
        return Intrinsics.areEqual(verificationState, "TRUSTED");
    }

    public boolean isPublicLinkAllowed() {
        return publicLinkAllowed;
    }

    /**
     * Builds the styled line "collection / board, board". For example, collection "Sales" with
     * boards "Q1" and "Q2" gives "Sales / Q1, Q2", with the name in bold. With no boards, only the
     * collection name is appended. collection must not be null.
     */
    public SpannableStringBuilder buildCollectionLabel() {
        final SpannableStringBuilder builder = new SpannableStringBuilder();
        // The context comes from the application object rather than from a caller, so this works
        // without an Activity but only after GuruApp exists.
        final Context context = GuruApp.requireInstance().getApplicationContext();

        // collection name
        final int collectionNameColor = context.getResources().getColor(R.color.mina_black);
        SpannableUtils.appendStyledText(builder, context, collection.getName(),
                collectionNameColor, R.dimen.card_detail_collection_name_size, Typeface.BOLD);

        // slash & boards
        if (hasBoards()) {
            // slash
            final int slashColor = context.getResources().getColor(R.color.mina_black);
            final String slash = " / ";
            SpannableUtils.appendStyledText(builder, context, slash, slashColor,
                    R.dimen.card_detail_collection_slash_size, Typeface.DEFAULT.getStyle());

            // board names
            final String boardsNames = getBoardNames();
            final int boardNamesColor = context.getResources().getColor(R.color.mina_black);
            SpannableUtils.appendStyledText(builder, context, boardsNames, boardNamesColor,
                    R.dimen.card_detail_collection_board_names_size, Typeface.DEFAULT.getStyle());
        }

        return builder;
    }

    /**
     * A null list and an empty list are both treated as having no boards.
     */
    public boolean hasBoards() {
        return boards != null && !boards.isEmpty();
    }

    public boolean hasTags() {
        return tags != null && !tags.isEmpty();
    }

    /**
     * Joins the board titles with ", " in list order. For example, titles "A", "B" and "C" give
     * "A, B, C", one board gives just its title, and null or empty boards give "".
     */
    public String getBoardNames() {
        final String boardNames;
        if (boards != null) {
            final List<String> titles = new ArrayList<>(boards.size());
            for (Board board : boards) {
                titles.add(board.getTitle());
            }
            final List<String> boardTitles = CollectionsKt.toList(titles);
            // join the titles with ", "
            final StringBuilder builder = new StringBuilder();
            int count = 0;
            for (String title : boardTitles) {
                // count becomes 1 on the first title, so the separator is added only before the
                // second and later titles. A null title is appended as the text "null".
                if (++count > 1) {
                    builder.append(", ");
                }
                builder.append(title);
            }
            boardNames = builder.toString();
        } else {
            boardNames = "";
        }
        return boardNames;
    }

    /**
     * Returns the tag values in list order. When tags is null it returns the shared immutable
     * empty list, which callers cannot add to.
     */
    public List<String> getTagNames() {
        List<String> tagNames = Collections.emptyList();
        if (tags != null) {
            final List<String> values = new ArrayList<>(tags.size());
            for (Tag tag : tags) {
                values.add(tag.getValue());
            }
            tagNames = CollectionsKt.toList(values);
        }
        return tagNames;
    }

    public String getCardUrl() {
        // slug is appended as it is, without encoding; a null slug ends the link with "null".
        return "https://app.knowledge.example/card/" + slug;
    }

    /**
     * Wraps the card's markdown content in a full HTML page. Every backslash is removed first,
     * then CommonMark parses the text and renders it to HTML, and the result is placed inside two
     * divs. A new parser and renderer are built on each call.
     */
    public String toHtml() {
        final String htmlContent = StringsKt.replace(content, "\\", "", false);
        final Node document = Parser.builder().build().parse(htmlContent);
        final String formattedHtmlString = HtmlRenderer.builder().build().render(document);
        final StringBuilder htmlStringBuilder = new StringBuilder();
        htmlStringBuilder.append("<html>");
        htmlStringBuilder.append("<head>");
        htmlStringBuilder.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0 maximum-scale=1.0\">");
        // The stylesheet path is relative, so it resolves against whatever base URL the page is
        // loaded with.
        htmlStringBuilder.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"main.css\">");
        htmlStringBuilder.append("</head>");
        htmlStringBuilder.append("<body>");
        htmlStringBuilder.append("<div class=\"ghq-card-content\">");
        // pre-wrap keeps the line breaks and spacing from the rendered content, and break-word
        // lets long words wrap.
        htmlStringBuilder.append("<div style=\"outline: none; white-space: pre-wrap; overflow-wrap: break-word;\">");
        htmlStringBuilder.append(formattedHtmlString);
        htmlStringBuilder.append("</div>");
        htmlStringBuilder.append("</div>");
        htmlStringBuilder.append("</body>");
        htmlStringBuilder.append("</html>");
        return htmlStringBuilder.toString();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        if (other instanceof Card) {
            Card card = (Card) other;
            // The lists are compared with List.equals, which is element by element and sensitive
            // to order, so the same boards in a different order make the cards unequal.
            return Intrinsics.areEqual(id, card.id)
                    && Intrinsics.areEqual(preferredPhrase, card.preferredPhrase)
                    && Intrinsics.areEqual(slug, card.slug)
                    && Intrinsics.areEqual(content, card.content)
                    && Intrinsics.areEqual(collection, card.collection)
                    && Intrinsics.areEqual(boards, card.boards)
                    && Intrinsics.areEqual(tags, card.tags)
                    && Intrinsics.areEqual(verificationState, card.verificationState)
                    && Intrinsics.areEqual(owner, card.owner)
                    && Intrinsics.areEqual(lastVerifiedBy, card.lastVerifiedBy)
                    && Intrinsics.areEqual(lastVerified, card.lastVerified)
                    && Intrinsics.areEqual(dateCreated, card.dateCreated)
                    && publicLinkAllowed == card.publicLinkAllowed;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals compares, so equal cards get equal hashes. For
        // example, with id "a" the hash starts at 97 and the next step gives 31*97 plus the
        // phrase's hash. Overflow wraps silently, and a null field adds 0.
        int prime = 31;
        int hash = id != null ? id.hashCode() : 0;
        hash = (prime * hash) + (preferredPhrase != null ? preferredPhrase.hashCode() : 0);
        hash = (prime * hash) + (slug != null ? slug.hashCode() : 0);
        hash = (prime * hash) + (content != null ? content.hashCode() : 0);
        hash = (prime * hash) + (collection != null ? collection.hashCode() : 0);
        hash = (prime * hash) + (boards != null ? boards.hashCode() : 0);
        hash = (prime * hash) + (tags != null ? tags.hashCode() : 0);
        hash = (prime * hash) + (verificationState != null ? verificationState.hashCode() : 0);
        hash = (prime * hash) + (owner != null ? owner.hashCode() : 0);
        hash = (prime * hash) + (lastVerifiedBy != null ? lastVerifiedBy.hashCode() : 0);
        hash = (prime * hash) + (lastVerified != null ? lastVerified.hashCode() : 0);
        hash = (prime * hash) + (dateCreated != null ? dateCreated.hashCode() : 0);
        // The boolean adds 1 or 0 in the last step.
        hash = (prime * hash) + (publicLinkAllowed ? 1 : 0);
        return hash;
    }

    @Override
    public String toString() {
        return "GCard(id=" + id + ", preferredPhrase=" + preferredPhrase + ", slug=" + slug + ", content="
                + content + ", collection=" + collection + ", boards=" + boards + ", tags=" + tags
                + ", verificationState=" + verificationState
                + ", owner=" + owner + ", lastVerifiedBy=" + lastVerifiedBy
                + ", lastVerified=" + lastVerified + ", dateCreated=" + dateCreated
                + ", publicLinkAllowed=" + publicLinkAllowed + ")";
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(preferredPhrase);
        parcel.writeString(slug);
        parcel.writeString(content);
        collection.writeToParcel(parcel, 0);
        if (boards != null) {
            parcel.writeInt(1);
            parcel.writeInt(boards.size());
            for (Board board : boards) {
                board.writeToParcel(parcel, 0);
            }
        } else {
            parcel.writeInt(0);
        }

        if (tags != null) {
            parcel.writeInt(1);
            parcel.writeInt(tags.size());
            for (Tag tag : tags) {
                tag.writeToParcel(parcel, 0);
            }
        } else {
            parcel.writeInt(0);
        }
        parcel.writeString(verificationState);
        owner.writeToParcel(parcel, 0);
        // lastVerifiedBy may be null, so it gets its own presence flag, unlike owner.
        if (lastVerifiedBy != null) {
            parcel.writeInt(1);
            lastVerifiedBy.writeToParcel(parcel, 0);
        } else {
            parcel.writeInt(0);
        }
        parcel.writeString(lastVerified);
        parcel.writeString(dateCreated);
        parcel.writeInt(publicLinkAllowed ? 1 : 0);
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    public int describeContents() {
        return 0;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final Creator<Card> CREATOR = new Creator<Card>() {
        // Each read must match the position of its write in writeToParcel; any mismatch shifts
        // every later field.
        public Card createFromParcel(Parcel parcel) {
            String id = parcel.readString();
            String preferredPhrase = parcel.readString();
            String slug = parcel.readString();
            String content = parcel.readString();
            CardCollection collection = CardCollection.CREATOR.createFromParcel(parcel);
            List<Board> boards = null;
            // A 0 flag leaves the list null. A nonzero flag with a count of 0 gives an empty list,
            // so null and empty survive the round trip as different values.
            if (parcel.readInt() != 0) {
                boards = new ArrayList<>();
                int boardsCount = parcel.readInt();
                // The loop counts down from the stored size to zero and reads one Board for each
                // step.
                for (int i = boardsCount; i != 0; i--) {
                    Board board = Board.CREATOR.createFromParcel(parcel);
                    boards.add(board);
                }
            }
            List<Tag> tags = null;
            if (parcel.readInt() != 0) {
                tags = new ArrayList<>();
                int tagsCount = parcel.readInt();
                for (int i = tagsCount; i != 0; i--) {
                    Tag tag = Tag.CREATOR.createFromParcel(parcel);
                    tags.add(tag);
                }
            }
            String verificationState = parcel.readString();
            User owner = User.CREATOR.createFromParcel(parcel);

            User lastVerifiedBy = null;
            if (parcel.readInt() != 0) {
                lastVerifiedBy = User.CREATOR.createFromParcel(parcel);
            }

            String lastVerified = parcel.readString();
            String dateCreated = parcel.readString();
            // Any nonzero int becomes true.
            boolean publicLinkAllowed = parcel.readInt() != 0;

            return new Card(id, preferredPhrase, slug, content, collection, boards, tags,
                    verificationState, owner, lastVerifiedBy, lastVerified, dateCreated, publicLinkAllowed);
        }

        // Returns an array of the given size with every slot null.
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };

}
