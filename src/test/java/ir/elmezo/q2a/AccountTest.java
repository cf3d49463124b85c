/*
 * Drives the account screens under Robolectric against the fake server of AppTestBase. Each test
 * starts an activity, types into its fields, clicks, then waits for the dialog, toast or next
 * activity that the callback produces. Assertions check both the UI and server.rows("users"),
 * whose size is expected to stay at three unless a sign-up goes through. answer waits past the
 * progress dialog for the dialog that carries the result, and confirm presses that dialog's
 * button. The login tests rely on users sara and reza existing with the passwords typed here.
 */
package ir.elmezo.q2a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import cn.pedant.SweetAlert.SweetAlertDialog;

/** Sign up, log in and log out, with the field checks of sign-up and login. */
public class AccountTest extends AppTestBase {
    @Test
    public void signUpStoresTheUserAndRefusesATakenName() {
        MainActivity main = start(MainActivity.class, new Intent());
        drawer(main, R.id.nav_register);
        Register form = next(main, Register.class);
        // The name "ali" is expected to be taken, so the server refuses this first attempt.
        fill(form, "ali", "09121234567", "nima@example.com", "nima12345");
        SweetAlertDialog refused = answer(() -> click(form, R.id.email_register_in_button));
        assertEquals(SweetAlertDialog.ERROR_TYPE, refused.getAlertType());
        // Still three rows: the refused sign-up wrote nothing.
        assertEquals(3, server.rows("users").size());
        confirm(refused);
        assertNull(shadowOf(form).getNextStartedActivity());
        // Only the name changes; the other three fields keep their values from fill.
        type(form, R.id.username, "nima");
        SweetAlertDialog done = answer(() -> click(form, R.id.email_register_in_button));
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, done.getAlertType());
        // The new user is the fourth row, at index 3, and each stored value must equal what was
        // typed.
        Map<String, Object> nima = server.rows("users").get(3);
        assertEquals("nima", nima.get("name"));
        assertEquals("09121234567", nima.get("mobile"));
        assertEquals("nima@example.com", nima.get("email"));
        assertEquals("nima12345", nima.get("password"));
        confirm(done);
        // Confirming the success dialog opens LoginActivity and finishes the form.
        next(form, LoginActivity.class);
        assertTrue(form.isFinishing());
    }

    @Test
    public void signUpChecksEachFieldBeforeSending() {
        Register form = start(Register.class, new Intent());
        // Each row breaks one field and lines up by index with fields and errors; the email is
        // empty in every row but the fourth, and each row's first error must be the one expected.
        String[][] mistakes = {{"ni", "09121234567", "", "nima12345"}, {"nima", "0912123", "", "nima12345"},
                {"nima", "19121234567", "", "nima12345"}, {"nima", "09121234567", "nima@", "nima12345"},
                {"nima", "09121234567", "", "nima123"}};
        // The mobile field appears twice: a short number gets the required-field text, a
        // full-length but wrong one gets error_mobile_not_correct.
        int[] fields = {R.id.username, R.id.mobile, R.id.mobile, R.id.email, R.id.password};
        int[] errors = {R.string.error_field_required, R.string.error_field_required, R.string.error_mobile_not_correct,
                R.string.error_email_not_correct, R.string.passlength};
        for (int i = 0; i < mistakes.length; i++) {
            fill(form, mistakes[i][0], mistakes[i][1], mistakes[i][2], mistakes[i][3]);
            click(form, R.id.email_register_in_button);
            assertEquals(form.getString(errors[i]), error(form, fields[i]));
        }
        // After settle, the absence of any dialog and the unchanged count of three users show that
        // none of the five rows reached the server.
        settle();
        assertNull(latestDialog());
        assertEquals(3, server.rows("users").size());
    }

    @Test
    public void aSignUpErrorStatusOrUnreadableAnswerClosesTheProgressWithAToast() {
        Register form = start(Register.class, new Intent());
        // Two rounds, passing 500 and then 200 to failNext; each must close the progress dialog
        // and end in the unknown_error toast.
        int[] codes = {500, 200};
        for (int i = 0; i < codes.length; i++) {
            server.failNext("/api/register", codes[i]);
            fill(form, "nima", "09121234567", "", "nima12345");
            click(form, R.id.email_register_in_button);
            Dialog progress = latestDialog();
            // Toasts add up across rounds, so round i expects i + 1 in all.
            int toasts = i + 1;
            waitFor(() -> !progress.isShowing() && ShadowToast.shownToastCount() == toasts);
            assertEquals(form.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aSignUpAnswerAfterTheFormIsGoneShowsNothing() {
        ActivityController<Register> form = Robolectric.buildActivity(Register.class, new Intent()).setup();
        fill(form.get(), "nima", "09121234567", "", "nima12345");
        click(form.get(), R.id.email_register_in_button);
        // Destroying the form before settle sends the answer back to a dead activity; the one
        // remaining dialog must not be showing.
        form.destroy();
        settle();
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void loginStoresTheSessionAndTheDrawerShowsTheUser() {
        MainActivity guest = start(MainActivity.class, new Intent());
        drawer(guest, R.id.nav_login);
        LoginActivity form = next(guest, LoginActivity.class);
        type(form, R.id.et_username, "sara");
        type(form, R.id.et_password, "sara12345");
        click(form, R.id.btn_login);
        // Waits for the callback's finish() rather than for a dialog.
        waitFor(form::isFinishing);
        SessionStore session = new SessionStore(form);
        // The stored userid is the string "2" and the token equals the one in row index 1, the
        // second user.
        assertEquals("2", session.getUserId());
        assertEquals(server.rows("users").get(1).get("token"), session.getToken());
        // The toast repeats the server's message, which includes the name.
        assertEquals("خوش آمدید sara", ShadowToast.getTextOfLatestToast());
        MainActivity main = next(form, MainActivity.class);
        assertEquals("sara", ((TextView) header(main).findViewById(R.id.nav_username)).getText().toString());
        // With a session stored, the drawer hides login and register and shows the profile item.
        assertFalse(menu(main).findItem(R.id.nav_login).isVisible());
        assertFalse(menu(main).findItem(R.id.nav_register).isVisible());
        assertTrue(menu(main).findItem(R.id.nav_myprofile).isVisible());
    }

    @Test
    public void loginChecksItsFieldsAndRefusesAWrongPassword() {
        LoginActivity form = start(LoginActivity.class, new Intent());
        // The rows follow attemptLogin's three checks in order; the username field still holds
        // "sara" after the last row.
        String[][] mistakes = {{"sa", "sara12345"}, {"sara", ""}, {"sara", "sara123"}};
        int[] fields = {R.id.et_username, R.id.et_password, R.id.et_password};
        int[] errors = {R.string.error_field_required, R.string.error_field_required, R.string.passlength};
        for (int i = 0; i < mistakes.length; i++) {
            type(form, R.id.et_username, mistakes[i][0]);
            type(form, R.id.et_password, mistakes[i][1]);
            click(form, R.id.btn_login);
            assertEquals(form.getString(errors[i]), error(form, fields[i]));
        }
        // No dialog yet: none of the three attempts reached the server.
        assertNull(latestDialog());
        // A password one character off is refused by the server, with its own text and no stored
        // session.
        type(form, R.id.et_password, "sara12346");
        SweetAlertDialog refused = answer(() -> click(form, R.id.btn_login));
        assertEquals("نام کاربری یا رمز عبور اشتباه است", refused.getContentText());
        assertFalse(new SessionStore(form).isLoggedIn());
    }

    @Test
    public void logoutClearsTheSessionAndRestartsAsGuest() {
        // This login is the base class helper, not LoginActivity's; it returns a MainActivity for
        // reza.
        MainActivity main = login("reza", "reza12345");
        // The logout button lives in the drawer header, not in the menu.
        header(main).findViewById(R.id.logout).performClick();
        assertFalse(new SessionStore(main).isLoggedIn());
        assertTrue(main.isFinishing());
        MainActivity guest = next(main, MainActivity.class);
        assertEquals(guest.getString(R.string.wellcome_guest),
                ((TextView) header(guest).findViewById(R.id.nav_username)).getText().toString());
        // A guest's header hides the logout button and greets with wellcome_guest.
        assertEquals(View.GONE, header(guest).findViewById(R.id.logout).getVisibility());
        assertTrue(menu(guest).findItem(R.id.nav_login).isVisible());
    }

    /**
     * Every call passes all four fields, so a round never inherits a value from the one before.
     */
    private static void fill(Register form, String username, String mobile, String email, String password) {
        type(form, R.id.username, username);
        type(form, R.id.mobile, mobile);
        type(form, R.id.email, email);
        type(form, R.id.password, password);
    }


    /** Does the action and returns the dialog that then answers, once the progress dialog is gone. */
    private static SweetAlertDialog answer(Runnable action) {
        // Remembers the dialog from before the action, so a result dialog left over from an
        // earlier step is not taken for the new one.
        Dialog before = latestDialog();
        action.run();
        // Skips the progress dialog that the click itself opens: it is also a SweetAlertDialog,
        // but of PROGRESS_TYPE.
        waitFor(() -> latestDialog() != before && latestDialog() instanceof SweetAlertDialog
                && ((SweetAlertDialog) latestDialog()).getAlertType() != SweetAlertDialog.PROGRESS_TYPE);
        return (SweetAlertDialog) latestDialog();
    }

    private static void confirm(SweetAlertDialog dialog) {
        // Clicks the library's own confirm button view so the dialog's confirm handling runs, then
        // settles whatever that starts.
        dialog.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        settle();
    }

    private static View header(MainActivity main) {
        // Index 0 is the navigation view's first header, which holds the username and logout
        // views.
        return ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    private static Menu menu(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }
}
