/*
 * Tests the private message screens with a logged-in user: the inbox and sent tabs, their
 * long-press menus and paging, error handling, sending from a profile, and the length check on new
 * messages. Most tests log in through the login screen, open the messages screen from the drawer,
 * then wait on each tab's fragment and RecyclerView because replies arrive on other threads.
 * Server tables are read back through rows; the messages table starts with two rows, so a new
 * message sits at index 2.
 */
package ir.elmezo.q2a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import api.ApiClient;
import api.ApiService;
import app.fragments.MessageInboxFragment;
import app.fragments.SentMessagesFragment;
import cn.pedant.SweetAlert.SweetAlertDialog;

/** The inbox and sent tabs with the message menu; sending a private message and its length check. */
public class MessagesTest extends AppTestBase {
    @Test
    public void inboxAndSentListTheMessagesWithCopyReplyAndTheAvatarToTheProfile() {
        MainActivity main = login("ali", "ali12345");
        drawer(main, R.id.nav_mymsgs);
        Messages box = next(main, Messages.class);
        RecyclerView inbox = fragment(box, MessageInboxFragment.class).getView().findViewById(R.id.msg_myrecycler);
        waitFor(() -> rows(inbox, R.id.msg_content).equals(Collections.singletonList("سلام، ممنون از راهنمایی شما.")));
        assertEquals(Collections.singletonList("sara"), rows(inbox, R.id.msg_username));
        ((TabLayout) box.findViewById(R.id.tab_layoutprofile)).getTabAt(1).select();
        // fragment waits until the sent tab's fragment exists with its view before its list is
        // read.
        RecyclerView sent = fragment(box, SentMessagesFragment.class).getView().findViewById(R.id.msgs_myrecycler);
        waitFor(() -> rows(sent, R.id.msg_content).equals(Collections.singletonList("خواهش می کنم، موفق باشید.")));
        // A long press on a sent message opens no list menu, so the latest dialog is not an
        // AlertDialog.
        sent.getChildAt(0).performLongClick();
        assertFalse(latestDialog() instanceof AlertDialog);

        inbox.getChildAt(0).performLongClick();
        ListView menu = ((AlertDialog) latestDialog()).getListView();
        assertEquals(Arrays.asList("کپی", "پاسخ"), Arrays.asList(menu.getAdapter().getItem(0), menu.getAdapter().getItem(1)));
        // Position 0 is copy, which puts the message text on the clipboard checked next.
        menu.performItemClick(null, 0, 0);
        ClipboardManager clipboard = (ClipboardManager) box.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("سلام، ممنون از راهنمایی شما.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        inbox.getChildAt(0).performLongClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 1, 1);
        NewMessage reply = next(box, NewMessage.class);
        assertEquals("sara", text(reply, R.id.tousername));
        assertEquals(2, reply.getIntent().getIntExtra("fromuserid", 0));

        // The avatar in a sent row opens the profile of the receiver, user 2.
        sent.getChildAt(0).findViewById(R.id.msg_img).performClick();
        UserPage profile = next(box, UserPage.class);
        assertEquals(2, profile.getIntent().getIntExtra("userid", 0));
        assertEquals("sara", text(profile, R.id.username));
    }

    @Test
    public void nextShowsTheNextTwentyOfTheInboxAndOfTheSentList() throws IOException {
        // Messages are added straight through the app's API client before the screen opens; twenty
        // each way plus the one existing message per side make twenty-one per list, so the first
        // page shows twenty.
        ApiService api = ApiClient.getClient().create(ApiService.class);
        String sara = api.login("sara", "sara12345").execute().body().getToken(), ali = api.login("ali", "ali12345").execute().body().getToken();
        for (int i = 1; i <= 20; i++) {
            api.sendMessage(2, "sara", 1, sara, "پیام سارا " + i).execute();
            api.sendMessage(1, "ali", 2, ali, "پیام علی " + i).execute();
        }
        MainActivity main = login("ali", "ali12345");
        drawer(main, R.id.nav_mymsgs);
        Messages box = next(main, Messages.class);
        View inbox = fragment(box, MessageInboxFragment.class).getView(), sent = fragment(box, SentMessagesFragment.class).getView();
        waitFor(() -> rows(inbox.findViewById(R.id.msg_myrecycler), R.id.msg_content).size() == 20
                && rows(sent.findViewById(R.id.msgs_myrecycler), R.id.msg_content).size() == 20);
        inbox.findViewById(R.id.msg_btnnext).performClick();
        sent.findViewById(R.id.msgs_btnnext).performClick();
        // After next, each second page holds only one message, the one that was there before the
        // twenty were added.
        waitFor(() -> rows(inbox.findViewById(R.id.msg_myrecycler), R.id.msg_content).equals(Collections.singletonList("سلام، ممنون از راهنمایی شما."))
                && rows(sent.findViewById(R.id.msgs_myrecycler), R.id.msg_content).equals(Collections.singletonList("خواهش می کنم، موفق باشید.")));
    }

    @Test
    public void anErrorStatusClosesEachTabsProgressDialogWithAnErrorToast() {
        MainActivity main = login("ali", "ali12345");
        // Both tab requests fail with status 500, so each tab shows one unknown-error toast; the
        // reset clears earlier toasts so the count of two covers only these.
        server.failNext("/api/inbox", 500);
        server.failNext("/api/sent", 500);
        ShadowToast.reset();
        drawer(main, R.id.nav_mymsgs);
        Messages box = next(main, Messages.class);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(box.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        // No progress dialog may still be showing once both errors are handled.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof SweetAlertDialog
                && ((SweetAlertDialog) d).getAlertType() == SweetAlertDialog.PROGRESS_TYPE));
    }

    @Test
    public void theProfilesSendButtonSendsAPrivateMessageTheServerThenHolds() {
        login("ali", "ali12345");
        // User 2 is not the logged-in user, so the change-avatar button is hidden on this profile.
        UserPage page = start(UserPage.class, new Intent().putExtra("userid", 2).putExtra("username", "sara"));
        UserInfoFragment info = fragment(page, UserInfoFragment.class);
        waitFor(() -> text(info, R.id.userinfousername).equals("sara"));
        assertEquals(View.GONE, info.getView().findViewById(R.id.btn_changeavatar).getVisibility());
        info.getView().findViewById(R.id.btn_send_pv_message).performClick();
        NewMessage form = next(page, NewMessage.class);
        assertEquals("sara", text(form, R.id.tousername));
        type(form, R.id.new_message_content, "سلام سارا، سوالت را دیدم.");
        click(form, R.id.btn_new_message);
        waitFor(form::isFinishing);
        assertEquals("پیام ارسال شد", ShadowToast.getTextOfLatestToast());
        // Index 2 is the first message after the two already held; from 1 and to 2 are the
        // logged-in user and the profile's user.
        Map<String, Object> sent = server.rows("messages").get(2);
        assertEquals(Arrays.asList(1, 2, "سلام سارا، سوالت را دیدم."), Arrays.asList(sent.get("from"), sent.get("to"), sent.get("content")));
        // After sending, the form opens the messages screen for the sender's own user id.
        Messages box = next(form, Messages.class);
        assertEquals(1, box.getIntent().getIntExtra("userid", 0));
    }

    @Test
    public void aSendFailingAfterTheFormIsGoneShowsNoRetryDialog() {
        login("ali", "ali12345");
        ActivityController<NewMessage> form = Robolectric.buildActivity(NewMessage.class,
                new Intent().putExtra("fromuserid", 2).putExtra("username", "sara")).setup();
        type(form.get(), R.id.new_message_content, "سلام سارا، سوالت را دیدم.");
        // With the server stopped the send fails; the form is destroyed before settle lets that
        // failure arrive, and the latest dialog must not be left showing.
        server.stop();
        click(form.get(), R.id.btn_new_message);
        form.destroy();
        settle();
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void aMessageShorterThanFiveCharactersIsNotSent() {
        login("ali", "ali12345");
        NewMessage form = start(NewMessage.class, new Intent().putExtra("fromuserid", 2).putExtra("username", "sara"));
        // Both the empty text and a four-character word are refused with the same field error.
        for (String mistake : new String[] {"", "سلام"}) {
            type(form, R.id.new_message_content, mistake);
            click(form, R.id.btn_new_message);
            assertEquals(form.getString(R.string.error_field_full), ((EditText) form.findViewById(R.id.new_message_content)).getError().toString());
        }
        settle();
        // Still two rows, so neither refused attempt reached the server.
        assertEquals(2, server.rows("messages").size());
        // Five characters, the four-character word plus an exclamation mark, is enough to send.
        type(form, R.id.new_message_content, "سلام!");
        click(form, R.id.btn_new_message);
        waitFor(form::isFinishing);
        assertEquals("سلام!", server.rows("messages").get(2).get("content"));
    }
}
