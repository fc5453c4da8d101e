/*
 * Drives the accessing screen with a fresh Device per test. Each test launches AccessingActivity
 * or the launcher activity, acts on its views, and steps the device until the expected screen,
 * dialog or service appears. Keys come from inviteKey: a first screen copies an invite link so the
 * register server knows the key, and the 12-character key is read from that link. tearDown stops
 * the device, which fails the test if any app thread threw.
 */
package com.koushikdutta.inkwire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The accessing screen: launch, joining by key, invite links sent and opened, pushed access codes.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessingTest {
    /**
     * Replaced in setUp for each test, so servers, activities and recorded crashes never carry
     * over from one test to the next.
     */
    Device device;

    @Before
    public void setUp() throws Exception {
        device = new Device();
    }

    @After
    public void tearDown() {
        device.stop();
    }

    /**
     * Null data gives a plain launch, and a Uri mimics the user opening a link. Device.launch runs
     * setup, so the views exist on return.
     */
    AccessingActivity accessing(Uri data) {
        Intent intent = new Intent(Intent.ACTION_VIEW, data).setClass(device.app, AccessingActivity.class);
        return device.launch(intent);
    }

    String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Steps the device until the latest dialog is showing and its message equals the resource's
     * text, then returns that dialog so the caller can click or dismiss it. Fails once
     * Device.until's limit passes.
     */
    AlertDialog dialogSaying(int message) throws Exception {
        String text = device.app.getString(message);
        device.until("a dialog saying " + text, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && text.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Splits a key 4, 4 and the rest: "abcdefghijkl" gives "abcd", "efgh" and "ijkl". A key
     * shorter than 8 throws from substring; anything past 12 characters goes into the third field.
     */
    void type(AccessingActivity activity, String key) {
        ((EditText) activity.findViewById(R.id.key1)).setText(key.substring(0, 4));
        ((EditText) activity.findViewById(R.id.key2)).setText(key.substring(4, 8));
        ((EditText) activity.findViewById(R.id.key3)).setText(key.substring(8));
    }

    /** Copies an invite link on one screen and returns the key that it registered. */
    String inviteKey() throws Exception {
        // With consent refused, Device answers the capture request with RESULT_CANCELED; only the
        // link and the key it carries are needed here.
        device.grantCapture = false;
        AccessingActivity inviting = accessing(null);
        inviting.findViewById(R.id.copy_link).performClick();
        // future stays null, or tryGet returns null, until the link is ready, so this waits for
        // the register server's answer.
        device.until("the invite link", () -> inviting.future != null && inviting.future.tryGet() != null);
        // The copied link holds the deep link in its "link" query parameter, and the deep link's
        // fragment is the key.
        return Uri.parse(Uri.parse(inviting.future.tryGet()).getQueryParameter("link")).getFragment();
    }

    @Test
    public void launchLeadsToTheAccessingScreen() throws Exception {
        device.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(device.app, StartActivity.class));
        // Waiting for AccessingActivity alone is not enough: the extra step lets Device drop the
        // finishing StartActivity.
        device.until("the accessing screen", () -> device.activity(AccessingActivity.class) != null);
        device.step();
        assertNull(device.activity(StartActivity.class));
    }

    @Test
    public void joinByKeyOpensTheSession() throws Exception {
        // The key must be registered first; an unknown typed key gives session_not_found instead,
        // as joinByKeyFailures shows.
        String key = inviteKey();
        AccessingActivity joining = accessing(null);
        type(joining, key);
        joining.findViewById(R.id.access).performClick();
        device.until("the view screen", () -> device.activity(ViewScreenActivity.class) != null);
        Intent intent = device.activity(ViewScreenActivity.class).getIntent();
        // Inviter and joiner run on the same device, so the expected registration id is this
        // device's own token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), intent.getStringExtra("registrationId"));
        assertEquals(key, intent.getStringExtra("key"));
    }

    @Test
    public void joinByKeyFailures() throws Exception {
        AccessingActivity activity = accessing(null);
        // Focus moves on once a field holds 4 characters.
        EditText key1 = activity.findViewById(R.id.key1);
        key1.requestFocus();
        key1.setText("abcd");
        assertTrue(activity.findViewById(R.id.key2).hasFocus());

        // Twelve characters that were never registered.
        type(activity, "abcdefghijkl");
        activity.findViewById(R.id.access).performClick();
        dialogSaying(R.string.session_not_found).dismiss();

        // An empty field leaves a key that the server does not know.
        ((EditText) activity.findViewById(R.id.key3)).setText("");
        activity.findViewById(R.id.access).performClick();
        dialogSaying(R.string.session_not_found).dismiss();

        // With the register server down the request fails, which must show error_contacting_server
        // rather than session_not_found, and open no view screen.
        device.register.stop();
        activity.findViewById(R.id.access).performClick();
        dialogSaying(R.string.error_contacting_server);
        assertNull(device.activity(ViewScreenActivity.class));
    }

    @Test
    public void copyLinkRegistersAndStartsSharing() throws Exception {
        AccessingActivity activity = accessing(null);
        activity.findViewById(R.id.copy_link).performClick();
        // Copying the link also starts sharing, so the clipboard and toast are checked only once
        // the service exists.
        device.until("the share service", () -> device.service(InkwireService.class) != null);

        ClipboardManager clipboard = (ClipboardManager) device.app.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(device.app.getString(R.string.link_copied), ShadowToast.getTextOfLatestToast());
        assertTrue(link.startsWith("https://links.example/?ad=0&apn=com.koushikdutta.inkwire&link="));
        String deepLink = Uri.parse(link).getQueryParameter("link");
        String key = Uri.parse(deepLink).getFragment();
        assertEquals("https://web.example/access#" + key, deepLink);
        assertEquals(12, key.length());
        // While sharing, the key entry section is hidden and the waiting view is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.access_code_section).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.waiting).getVisibility());

        InkwireService service = device.service(InkwireService.class);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertNotNull(service.vdf);

        // A second click gives the same link, and asks for the consent no more.
        int consents = device.outside.size();
        activity.findViewById(R.id.send_link).performClick();
        device.until("the share chooser", () -> device.outside.size() > consents);
        Intent send = device.outside.get(device.outside.size() - 1);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(link, send.getStringExtra(Intent.EXTRA_TEXT));
        // Runs 200 ms more so that a late consent request would push the count past consents + 1.
        device.run(200);
        assertEquals(consents + 1, device.outside.size());
    }

    @Test
    public void openingAnInviteLinkAsksThenConnects() throws Exception {
        // The invite is rebuilt by hand, with the deep link encoded into the "link" parameter, as
        // a receiver of the invite would open it.
        String key = inviteKey();
        String link = "https://links.example/?ad=0&apn=com.koushikdutta.inkwire&link="
                + Uri.encode("https://web.example/access#" + key);
        AccessingActivity invited = accessing(Uri.parse(link));
        // Opening the link fills the three fields and asks first; no view screen may open until
        // the positive button is clicked.
        AlertDialog dialog = dialogSaying(R.string.you_were_invited);
        assertEquals(key, "" + ((EditText) invited.findViewById(R.id.key1)).getText()
                + ((EditText) invited.findViewById(R.id.key2)).getText()
                + ((EditText) invited.findViewById(R.id.key3)).getText());
        assertNull(device.activity(ViewScreenActivity.class));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.until("the view screen", () -> device.activity(ViewScreenActivity.class) != null);
        assertEquals(key, device.activity(ViewScreenActivity.class).getIntent().getStringExtra("key"));
    }

    @Test
    public void openingOtherLinks() throws Exception {
        // A link with registrationId and channel opens the session at once.
        AccessingActivity direct = accessing(Uri.parse("https://web.example/access?registrationId=r1&channel=c1"));
        device.until("the view screen", () -> device.activity(ViewScreenActivity.class) != null);
        Intent intent = device.activity(ViewScreenActivity.class).getIntent();
        assertEquals("r1", intent.getStringExtra("registrationId"));
        assertEquals("c1", intent.getStringExtra("key"));
        // The direct link also closes the accessing screen it came through.
        assertTrue(direct.isFinishing());

        // A fragment that is not 12 characters does nothing.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AccessingActivity other = accessing(Uri.parse("https://web.example/access#abcdefghijk"));
        device.run(300);
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", ((EditText) other.findViewById(R.id.key1)).getText().toString());
    }

    @Test
    public void pushedAccessCodeConnectsWithoutAsking() throws Exception {
        String key = inviteKey();
        AccessingActivity activity = accessing(null);
        Map<String, String> data = new HashMap<>();
        data.put("type", "access_code");
        data.put("access_code", key);
        // Sent through the FCM server to this device's token, as a sharer would send an access
        // code.
        device.push(FirebaseInstanceId.getInstance().getToken(), data);
        device.until("the view screen", () -> device.activity(ViewScreenActivity.class) != null);
        // The pushed key is written into the fields, so the third field holds characters 8 to 11.
        assertEquals(key.substring(8), ((EditText) activity.findViewById(R.id.key3)).getText().toString());
        // The connection happens without the invite question: the latest dialog is not the
        // you_were_invited one.
        assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .equals(device.app.getString(R.string.you_were_invited)));
    }
}
