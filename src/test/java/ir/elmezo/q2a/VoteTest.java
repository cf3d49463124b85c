/*
 * Votes as sara on the battery post and on its reply 10, checking both the counts on screen and
 * the server rows. A first vote is counted, and a second vote on the same item is refused with
 * REFUSED, leaving the counts unchanged. A reply vote closes and reopens the post screen, so the
 * second part follows the new instance.
 */
package ir.elmezo.q2a;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Vote a post and a reply; the server holds one vote per user and item, a second is refused. */
public class VoteTest extends AppTestBase {
    /**
     * Server message for a second vote by the same user on the same item.
     */
    static final String REFUSED = "شما قبلا به این پست رای داده اید";

    @Test
    public void votePostAndReplyOnceEach() {
        server.setVip("2", true); // only so that sara is shown the replies to vote on
        PostContent post = openPost(login("sara", "sara12345"), "چرا باتری گوشی من خیلی زود خالی می شود؟");
        click(post, R.id.btn_like_post);
        // The like count shows 1 once the server accepts the first vote.
        waitFor(() -> text(post, R.id.like).equals("1"));
        click(post, R.id.btn_dislike_post);
        waitFor(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()));
        // The refused dislike still shows 1, matching the server's stored dislikes for post 3,
        // where like and dislike counts are read back as strings.
        assertEquals("1", text(post, R.id.dislike));
        assertEquals("1", row("posts", 3).get("likes"));
        assertEquals("1", row("posts", 3).get("dislikes"));

        waitFor(() -> replyIds(post).contains("10"));
        replyRow(post, "10").findViewById(R.id.btn_dislike_reply).performClick();
        // Voting on a reply finishes the post screen and opens it again.
        waitFor(post::isFinishing);
        PostContent again = next(post, PostContent.class);
        waitFor(() -> replyIds(again).contains("10")
                && ((TextView) replyRow(again, "10").findViewById(R.id.adislike)).getText().toString().equals("1"));
        replyRow(again, "10").findViewById(R.id.btn_like_reply).performClick();
        waitFor(() -> REFUSED.equals(ShadowToast.getTextOfLatestToast()));
        // The refused like leaves reply 10 at 0 likes and 1 dislike, read back as numbers.
        assertEquals(0, row("replies", 10).get("likes"));
        assertEquals(1, row("replies", 10).get("dislikes"));
    }

    /**
     * Fails with NoSuchElementException when no row has this id; the id must be an Integer to
     * match.
     */
    private Map<String, Object> row(String table, int id) {
        return server.rows(table).stream().filter(r -> r.get("id").equals(id)).findFirst().get();
    }
}
