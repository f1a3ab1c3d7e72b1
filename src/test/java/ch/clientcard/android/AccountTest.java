/*
 * Robolectric tests that drive the sign-up, profile, phone, email and log-out screens through
 * their real activities and fragments against the test server in mServer. The helpers type, click,
 * press and pickPhoto act on views of the top fragment of mAct and then idle the main looper so
 * posted work runs; post sends JSON straight to the server to set up or check its state. mAct is
 * the state every helper shares, so verifyPhone and the email test swap it to a second activity
 * and back. Results are read from view texts, started intents, dialog texts and the stored User
 * and Settings.
 */
package ch.clientcard.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ch.clientcard.android.dao.db.models.User;
import ch.clientcard.android.fragment.CreateAccountFragment;
import ch.clientcard.android.fragment.profile.CreateProfileFragment;
import ch.clientcard.android.fragment.profile.EditProfileFragment;
import ch.clientcard.android.fragment.profile.ProfileFragment;
import ch.clientcard.android.fragment.profile.VerifyPhoneFragment;
import ch.clientcard.android.service.robospice.data.UpdateUserProfileRequestData;
import ch.clientcard.android.utils.Constants;
import ch.clientcard.android.utils.PathUtil;
import ch.clientcard.android.utils.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;

/** Create account, create profile, phone verification, profile, edit, email, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    /**
     * The number the server sends codes to; lastSmsCode(PHONE) reads the code last sent for it.
     */
    private static final String PHONE = "+41791234567";
    /**
     * The activity all view lookups read from; tests reassign it when another activity takes over.
     */
    private FragmentActivity mAct;

    // Create account

    @Test
    public void signUpOpensTermsAndThenTheProfileScreenWithEmailAndToken() throws Exception {
        signUp();
        click(R.id.conditionsTextView);
        // The terms page is loaded in the screen's WebView with exactly this query.
        assertEquals("https://loyalty-app.example/pages/terms?token=1&locale=en",
                shadowOf((WebView) v(R.id.wvMain)).getLastLoadedUrl());
        // Back returns from the terms page to the sign-up form.
        mAct.onBackPressed();
        idle();
        createAccount("anna@example.com");
        waitUntil(() -> top(mAct) instanceof CreateProfileFragment);
        assertEquals("anna@example.com", text(R.id.profileEmail));
        // The token handed to CreateProfileFragment is checked by sending it to /All: status 200
        // here, against 400 for a logged-out token in the log-out test.
        String token = top(mAct).getArguments().getString(CreateProfileFragment.KEY_TOKEN);
        assertEquals(200, post("/All", "{\"token\":\"" + token + "\"}").get("status").getAsInt());
    }

    @Test
    public void signUpListsEveryFailureThenShowsTheServersAnswer() throws Exception {
        // Registers the address first so the later send is refused as taken.
        register("anna@example.com");
        signUp();
        click(R.id.createAccountBtn);
        // All three failures show at once in one message, in this order.
        assertEquals("Please accept the terms and conditions. \nPlease enter your email address.\n"
                + "Please enter a password.", message());
        ((CheckBox) v(R.id.conditionsCheckbox)).setChecked(true);
        type(R.id.email, "anna@example.com");
        type(R.id.password, "1234");
        click(R.id.createAccountBtn);
        // "1234" has 4 characters, under the minimum of 5, so only "secret1" reaches the server.
        assertEquals("The password must be at least 5 characters long.", message());
        type(R.id.password, "secret1");
        click(R.id.createAccountBtn);
        waitUntil(() -> message().contains("already registered"));
        // A refused sign-up leaves the form on top.
        assertTrue(top(mAct) instanceof CreateAccountFragment);
    }

    // Create profile

    @Test
    public void profileWithPhotoAndVerifiedPhoneRegistersAndRestartsIntoMain() throws Exception {
        signUp();
        createAccount("anna@example.com");
        waitUntil(() -> top(mAct) instanceof CreateProfileFragment);
        type(R.id.userName, "Anna");
        type(R.id.surname, "Meier");
        click(R.id.birthdayContainer);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so (1990, 3, 7) is 7 April, shown as 07.04.1990.
        date.updateDate(1990, 3, 7);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("07.04.1990", text(R.id.birthday));
        // Row 1 of the gender dialog is Female and row 0 is Male, as the edit test shows.
        pickGender(1);
        assertEquals("Female", text(R.id.gender));
        Intent camera = pickPhoto(R.id.takePhotoBtn);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The test writes the picture into the file PathUtil last created, then answers the camera
        // intent with no data, so the screen has to read it from that path.
        png(new File(PathUtil.getLastPath()));
        shadowOf(mAct).receiveResult(camera, Activity.RESULT_OK, null);
        // The test PNG is 80 pixels wide, so a width of 500 shows the screen has processed it.
        waitUntil(this::hasAvatar);
        click(R.id.phoneContainer);
        Intent phone = shadowOf(mAct).getNextStartedActivity();
        // verifyPhone runs the phone screen itself; its result intent is fed back as the answer.
        shadowOf(mAct).receiveResult(phone, Activity.RESULT_OK, verifyPhone(phone));
        assertEquals(PHONE, text(R.id.phone));
        assertEquals(View.VISIBLE, v(R.id.phoneVerified).getVisibility());

        // Persian formats numbers with its own digits; the default is set only around the click,
        // and the saved birthday must still read 1990-04-07.
        Locale.setDefault(new Locale("fa")); // a locale with its own digits
        click(R.id.createAccountBtn);
        Locale.setDefault(Locale.US);
        // Creating the profile finishes this activity.
        waitUntil(mAct::isFinishing);
        User user = user();
        assertEquals("Anna Meier 1990-04-07 FEMALE true", user.getFirstName() + " " + user.getLastName() + " "
                + user.getBirthday() + " " + user.getGender() + " " + user.getPhoneVerified());
        // The avatar sent comes back as a link on the local test server.
        assertTrue(user.getProfileImage().startsWith("http://127.0.0.1"));
        // Waits until the device's Firebase token is the one the server holds for this user.
        waitUntil(() -> FirebaseInstanceId.getInstance().getToken().equals(mServer.firebaseToken("anna@example.com")));
        Intent splash = shadowOf(mAct).getNextStartedActivity();
        mAct = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // Letting the logo delay pass makes the splash move on; with a stored token it opens
        // MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.LOGO_DELAY));
        assertEquals(MainActivity.class.getName(), shadowOf(mAct).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileNeedsBothNamesButNoPhoneAndTakesAGalleryPicture() throws Exception {
        signUp();
        createAccount("anna@example.com");
        waitUntil(() -> top(mAct) instanceof CreateProfileFragment);
        // Both missing names are listed in one message; once the first name is set only the last
        // remains.
        click(R.id.createAccountBtn);
        assertEquals("Please enter your first name. Please enter your last name.", message());
        type(R.id.userName, "Anna");
        click(R.id.createAccountBtn);
        assertEquals("Please enter your last name.", message());

        Intent missing = pickPhoto(R.id.galleryBtn);
        // A file uri to a file that does not exist gives the not-found toast.
        shadowOf(mAct).receiveResult(missing, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(mAct.getCacheDir(), "none.png"))));
        assertEquals("The file could not be found.", ShadowToast.getTextOfLatestToast());
        Intent gallery = pickPhoto(R.id.galleryBtn);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        ContentValues image = new ContentValues(); // a picture in the gallery
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "pic.png");
        // Inserting a MediaStore row gives a content uri; its DATA column names the file behind
        // it, where the PNG is written so the uri can be read.
        Uri picked = mAct.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        try (Cursor row = mAct.getContentResolver().query(picked, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            row.moveToFirst();
            File file = new File(row.getString(0));
            file.getParentFile().mkdirs();
            png(file);
        }
        shadowOf(mAct).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        waitUntil(this::hasAvatar);
    }

    // Phone entry and verification

    @Test
    public void smsCodeCountsDownIsResentAndTheRightOneVerifies() throws Exception {
        // Must run before the screen starts so the countdown lasts 2 s.
        fastResend();
        mAct = phoneScreen();
        type(R.id.phoneNumber, PHONE);
        click(R.id.continueButton);
        waitUntil(() -> top(mAct) instanceof VerifyPhoneFragment && mServer.lastSmsCode(PHONE) != null);
        // One second of the 2 s countdown is left.
        waitUntil(() -> text(R.id.newCodeTimerText).equals("You can request a new code in 00:01"));
        waitUntil(() -> v(R.id.resendButton).getVisibility() == View.VISIBLE);
        // When the countdown ends the resend button shows and the timer text hides.
        assertEquals(View.GONE, v(R.id.newCodeTimerText).getVisibility());
        click(R.id.resendButton);
        // Resending starts the countdown again.
        waitUntil(() -> v(R.id.newCodeTimerText).getVisibility() == View.VISIBLE);
        // Entering the full code verifies without pressing a button.
        type(R.id.verificationCode, mServer.lastSmsCode(PHONE));
        waitUntil(mAct::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(mAct).getResultCode());
        assertEquals(PHONE, shadowOf(mAct).getResultIntent().getStringExtra("PHONE_NUMBER"));
        assertTrue(shadowOf(mAct).getResultIntent().getBooleanExtra("IS_VERIFIED", false));
    }

    @Test
    public void wrongCodeShowsErrorAndAFailedSendOffersTheNumberUnverified() throws Exception {
        fastResend();
        mAct = phoneScreen();
        click(R.id.continueButton);
        // An empty number is refused before anything is sent.
        assertEquals("Please enter your phone number.", message());
        type(R.id.phoneNumber, PHONE);
        click(R.id.continueButton);
        waitUntil(() -> top(mAct) instanceof VerifyPhoneFragment && mServer.lastSmsCode(PHONE) != null);
        String code = mServer.lastSmsCode(PHONE);
        waitUntil(() -> v(R.id.newCodeTimerText).getVisibility() == View.VISIBLE);
        // Chooses a code that differs from the one sent: 1111 when the sent code is 0000, else
        // 0000.
        type(R.id.verificationCode, code.equals("0000") ? "1111" : "0000");
        waitUntil(() -> dialog("TRY_AGAIN_DIALOG") != null);
        // dialog() gives the message and then the button text, each ending in a line break.
        assertEquals("The code is not correct.\nOK\n", dialog("TRY_AGAIN_DIALOG"));
        press("TRY_AGAIN_DIALOG");
        // A wrong code keeps the screen open.
        assertFalse(mAct.isFinishing());
        waitUntil(() -> v(R.id.resendButton).getVisibility() == View.VISIBLE); // the countdown went on

        // Logging out on the server makes the token invalid, so the next resend fails.
        post("/logout", token(""));
        click(R.id.resendButton);
        waitUntil(() -> dialog("TRY_AGAIN_DIALOG") != null);
        assertEquals("Something went wrong. Please try again.\nOK\n", dialog("TRY_AGAIN_DIALOG"));
        press("TRY_AGAIN_DIALOG");
        // A failed send ends the screen with the number but without IS_VERIFIED.
        assertTrue(mAct.isFinishing());
        assertEquals(PHONE, shadowOf(mAct).getResultIntent().getStringExtra("PHONE_NUMBER"));
        assertFalse(shadowOf(mAct).getResultIntent().hasExtra("IS_VERIFIED"));
    }

    // Profile

    @Test
    public void profileShowsTheStoredUser() throws Exception {
        mAct = startSignedIn("anna@example.com");
        // The profile is set and the phone verified straight on the server; sync then brings the
        // user into the app.
        post("/SetProfile", token(",\"firstName\":\"Anna\",\"lastName\":\"Meier\",\"birthday\":\"1990-04-07\","
                + "\"gender\":\"FEMALE\",\"phone\":\"" + PHONE + "\""));
        post("/SendSmsVerifyPhoneCode", token(""));
        post("/ValidatePhoneCode", token(",\"code\":\"" + mServer.lastSmsCode(PHONE) + "\""));
        sync((MainActivity) mAct);
        openProfile();
        // AM is made of the first letters of the first and last names.
        assertEquals("AM|Anna Meier|anna@example.com|" + PHONE + "|07.04.1990|Female", texts(R.id.initialsTextView,
                R.id.myProfileTextView, R.id.profileEmail, R.id.phone, R.id.birthday, R.id.gender));
        assertEquals(View.VISIBLE, v(R.id.phoneVerified).getVisibility());
    }

    @Test
    public void profileHidesAnUnverifiedPhoneAndShowsTheAvatarInsteadOfInitials() throws Exception {
        mAct = startSignedIn("anna@example.com");
        // The PNG bytes go to the server as profileImage in Base64.
        String image = Base64.getEncoder().encodeToString(Files.readAllBytes(png(new File(mAct.getCacheDir(), "a.png")).toPath()));
        setProfile("\"lastName\":\"Meier\",\"phone\":\"" + PHONE + "\",\"profileImage\":\"" + image + "\"");
        openProfile();
        // Only a last name shows, and an unverified phone is left empty although the server has
        // one.
        assertEquals("Meier||", texts(R.id.myProfileTextView, R.id.phone, R.id.birthday));
        assertEquals(View.GONE, v(R.id.phoneVerified).getVisibility());
        // With an avatar the initials are hidden.
        assertEquals(View.GONE, v(R.id.initialsTextView).getVisibility());
        waitUntil(() -> ((ImageView) v(R.id.avatarImageView)).getDrawable() instanceof BitmapDrawable);
    }

    // Edit profile

    @Test
    public void editedProfileWithNewPhoneIsSavedAndShown() throws Exception {
        mAct = startSignedIn("anna@example.com");
        setProfile("\"firstName\":\"Anna\",\"lastName\":\"Meier\",\"birthday\":\"1990-04-07\"");
        openProfile();
        click(R.id.editAccountBtn);
        type(R.id.userName, "Berta");
        pickGender(0);
        click(R.id.phoneContainer);
        Intent phone = shadowOf(mAct).getNextStartedActivity();
        // EDIT_PROFILE marks the phone screen as started from editing.
        assertTrue(phone.hasExtra("EDIT_PROFILE"));
        shadowOf(mAct).receiveResult(phone, Activity.RESULT_OK, verifyPhone(phone));
        assertEquals(View.VISIBLE, v(R.id.phoneVerified).getVisibility());
        shadowOf(mAct).receiveResult(pickPhoto(R.id.galleryBtn), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(png(new File(mAct.getCacheDir(), "pic.png")))));
        waitUntil(this::hasAvatar);
        // The Persian default is set again around the save, as in the create-profile test.
        Locale.setDefault(new Locale("fa"));
        click(R.id.saveAccountButton);
        Locale.setDefault(Locale.US);
        waitUntil(() -> top(mAct) instanceof ProfileFragment);
        assertEquals("Berta Meier|" + PHONE + "|Male", texts(R.id.myProfileTextView, R.id.phone, R.id.gender));
        assertEquals(View.GONE, v(R.id.initialsTextView).getVisibility());
        assertTrue(user().getFirstName().equals("Berta") && user().getProfileImage().startsWith("http"));
        // The server's copy shows the edit, the verified phone and the birthday that was not
        // touched.
        JsonObject saved = post("/All", token("")).getAsJsonObject("data").getAsJsonObject("user");
        assertEquals("Berta MALE true 1990-04-07", saved.get("firstName").getAsString() + " " + saved.get("gender").getAsString()
                + " " + saved.get("phoneVerified").getAsBoolean() + " " + saved.get("birthday").getAsString());
    }

    @Test
    public void profileSaveRefusedByTheServerKeepsTheStoredUser() throws Exception {
        mAct = startSignedIn("anna@example.com");
        openProfile();
        click(R.id.editAccountBtn);
        type(R.id.userName, "Berta");
        // The server drops the token before the save, so the save is refused.
        post("/logout", token(""));
        click(R.id.saveAccountButton);
        waitUntil(() -> message().equals("Invalid token, please sign in again"));
        assertTrue(top(mAct) instanceof EditProfileFragment);
        // The stored first name keeps its old empty value.
        assertEquals("", user().getFirstName());
    }

    // Change email

    @Test
    public void changedEmailIsConfirmedSavedAndReturned() throws Exception {
        Intent start = emailScreen();
        FragmentActivity main = mAct;
        // EditEmailActivity runs on the intent the profile started; its result is later fed back
        // to main.
        mAct = Robolectric.buildActivity(EditEmailActivity.class, start).setup().get();
        assertEquals("anna@example.com", text(R.id.email));
        type(R.id.email, "anna.meier@example.com");
        confirmEmail();
        waitUntil(() -> "Your email address has been changed.\nOK\n".equals(dialog("CHANGE_EMAIL_SUCCESS_DIALOG")));
        press("CHANGE_EMAIL_SUCCESS_DIALOG");
        assertTrue(mAct.isFinishing());
        Intent result = shadowOf(mAct).getResultIntent();
        // The stored user already has the new address before main gets the result.
        assertEquals("anna.meier@example.com", user().getEmail());
        mAct = main;
        shadowOf(mAct).receiveResult(start, Activity.RESULT_OK, result);
        // main shows the new address once it handles the result.
        assertEquals("anna.meier@example.com", text(R.id.profileEmail));
    }

    @Test
    public void emailChangeNeedsAnAddressNotTaken() throws Exception {
        // Takes the second address so the change to it is refused.
        register("berta@example.com");
        mAct = Robolectric.buildActivity(EditEmailActivity.class, emailScreen()).setup().get();
        type(R.id.email, "");
        confirmEmail();
        // An empty address is refused before anything is sent.
        assertEquals("Please enter your email address.", message());
        type(R.id.email, "berta@example.com");
        confirmEmail();
        waitUntil(() -> message().equals("This email address is already registered"));
        // A refused change keeps the screen open and the stored address unchanged.
        assertFalse(mAct.isFinishing());
        assertEquals("anna@example.com", user().getEmail());
    }

    // Log out

    @Test
    public void logoutEndsTheSessionClearsTheDataAndShowsSignUp() throws Exception {
        mAct = startSignedIn("anna@example.com");
        // Kept before logging out because token() reads the current token, which log-out clears.
        String body = token("");
        mAct.findViewById(R.id.tabMore).performClick();
        click(R.id.logOut);
        waitUntil(mAct::isFinishing);
        // 400 shows the old token no longer works on the server.
        assertEquals(400, post("/All", body).get("status").getAsInt());
        assertEquals("", Settings.getInstance().getUserToken());
        assertNull(user());
        mAct = Robolectric.buildActivity(SplashActivity.class, shadowOf(mAct).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.LOGO_DELAY));
        // With the token gone the splash leads to the sign-up form.
        assertTrue(top(mAct) instanceof CreateAccountFragment);
    }

    @Test
    public void logoutSignsOutEvenWhenTheServerIsUnreachable() throws Exception {
        mAct = startSignedIn("anna@example.com");
        // With the server stopped, log-out still clears the token and the stored user.
        mServer.stop();
        mAct.findViewById(R.id.tabMore).performClick();
        click(R.id.logOut);
        waitUntil(mAct::isFinishing);
        assertEquals("", Settings.getInstance().getUserToken());
        assertNull(user());
    }

    // helpers

    /** A JSON body with the user's token and these further members. */
    private static String token(String more) {
        // more must be empty or begin with a comma; e.g. with token T, token(",\"code\":\"1234\"")
        // gives {"token":"T","code":"1234"}.
        return "{\"token\":\"" + Settings.getInstance().getUserToken() + "\"" + more + "}";
    }

    /** Changes the profile on the server, then syncs MainActivity (startUpdate). */
    private void setProfile(String members) throws Exception {
        // The comma is added here, so members starts with a member.
        post("/SetProfile", token("," + members));
        sync((MainActivity) mAct);
    }

    /** More tab, then the profile row. */
    private void openProfile() {
        mAct.findViewById(R.id.tabMore).performClick();
        click(R.id.layoutProfileMore);
    }

    /** Signed in: more, profile, edit, email; returns the intent that starts EditEmailActivity. */
    private Intent emailScreen() throws Exception {
        mAct = startSignedIn("anna@example.com");
        openProfile();
        click(R.id.editAccountBtn);
        click(R.id.emailContainer);
        return shadowOf(mAct).getNextStartedActivity();
    }

    private void confirmEmail() {
        click(R.id.continueButton);
        // The change is only sent after the confirm dialog's positive button.
        press("CHANGE_EMAIL_DIALOG");
    }

    private void press(String tag) {
        ((AlertDialog) dlg(tag).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String texts(int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            // Joined with "|" and no leading one; empty fields stay, e.g. "Meier||".
            text.append(text.length() > 0 ? "|" : "").append(text(id));
        }
        return text.toString();
    }

    private void signUp() {
        mAct = Robolectric.setupActivity(SplashActivity.class);
        // The logo delay must pass before the splash shows the sign-up form.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.LOGO_DELAY));
    }

    private void createAccount(String email) {
        ((CheckBox) v(R.id.conditionsCheckbox)).setChecked(true);
        type(R.id.email, email);
        type(R.id.password, "secret1");
        click(R.id.createAccountBtn);
    }

    /** PhoneVerificationActivity in register mode for a new user, as CreateProfileFragment starts it. */
    private PhoneVerificationActivity phoneScreen() throws Exception {
        // register's return value is used as the new user's token.
        Settings.getInstance().setUserToken(register("anna@example.com"));
        UpdateUserProfileRequestData profile = new UpdateUserProfileRequestData();
        profile.setToken(Settings.getInstance().getUserToken());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhoneVerificationActivity.class);
        // USER_PROFILE carries the token the phone screen sends with its requests.
        return Robolectric.buildActivity(PhoneVerificationActivity.class, intent.putExtra("USER_PROFILE", profile))
                .setup().get();
    }

    /** Runs the started phone screen with PHONE and the SMS code; returns its result. */
    private Intent verifyPhone(Intent start) throws Exception {
        FragmentActivity caller = mAct;
        // mAct points at the phone screen so the helpers act on it, then goes back to the caller.
        mAct = Robolectric.buildActivity(PhoneVerificationActivity.class, start).setup().get();
        type(R.id.phoneNumber, PHONE);
        click(R.id.continueButton);
        waitUntil(() -> top(mAct) instanceof VerifyPhoneFragment && mServer.lastSmsCode(PHONE) != null);
        type(R.id.verificationCode, mServer.lastSmsCode(PHONE));
        waitUntil(mAct::isFinishing);
        Intent result = shadowOf(mAct).getResultIntent();
        mAct = caller;
        return result;
    }

    /** Restarts the stub server on its port with a 2 s resend time, so the countdown ends soon. */
    private void fastResend() throws Exception {
        // reseed replaces the first text with the second in the server's settings.
        reseed("\"smsResendSeconds\": 60", "\"smsResendSeconds\": 2");
    }

    private void pickGender(int row) {
        click(R.id.genderContainer);
        AlertDialog dialog = (AlertDialog) dlg("GENDER_DIALOG").getDialog();
        // Row is passed as both position and id.
        dialog.getListView().performItemClick(null, row, row);
        idle();
    }

    /** Taps the avatar and the popup's button; returns the intent started for the photo. */
    private Intent pickPhoto(int button) {
        // Granting both permissions first lets the popup open without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        click(R.id.avatarImageView);
        // The button is found in the app's latest popup window.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(button).performClick();
        return shadowOf(mAct).getNextStartedActivity();
    }

    private static File png(File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 80 x 60 image; its width tells it apart from the 500-wide avatar.
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private boolean hasAvatar() {
        Drawable d = ((ImageView) v(R.id.avatarImageView)).getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getWidth() == 500;
    }

    private <T extends View> T v(int id) {
        // Ids resolve only inside the top fragment of mAct.
        return top(mAct).getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) v(id)).setText(text);
        idle();
    }

    /** Taps after the double-tap guard's time. */
    private void click(int id) {
        // Moves the main looper clock 1000 ms ahead before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        v(id).performClick();
        idle();
    }

    private static void idle() {
        // Runs the tasks that are due without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DialogFragment dlg(String tag) {
        return (DialogFragment) mAct.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The texts of the shown dialog with this tag, one a line; null when none shows. */
    private String dialog(String tag) {
        DialogFragment d = dlg(tag);
        // null when the dialog is absent, has no window dialog or is hidden, so waitUntil can poll
        // it.
        if (d == null || d.getDialog() == null || !d.getDialog().isShowing()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        collect(d.getDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    /** The message of the shown message dialog (DialogUtil.showDialogMessage). */
    private String message() {
        // The tag is matched exactly as written.
        String text = dialog("MASSGE_DIALOG_TAG ");
        // Drops the first line and the trailing button line, e.g. "Title\nPlease enter a
        // password.\nOK\n" gives "Please enter a password."; gives "" when no dialog shows, so
        // callers never get null.
        return text == null ? "" : text.substring(text.indexOf('\n') + 1, text.lastIndexOf("\nOK\n"));
    }
}
