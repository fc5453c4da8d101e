/*
 * Lets a user either join someone else's shared screen or share their own. To join, a 12-character
 * code is typed into three 4-character fields. attemptAccess looks the code up on the server and
 * hands the returned registration id to ViewScreenActivity. To share, getLink waits for the app's
 * Firebase token, registers it with the server and turns the returned key into an invite link.
 * After the link is sent or copied, the user is asked for screen-capture consent, and
 * onActivityResult then starts InkwireService under that key. Codes can also arrive by a messaging
 * broadcast or an invitation or deep-link intent; both paths end in parseCode.
 */
package com.koushikdutta.inkwire;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.DoneCallback;
import com.koushikdutta.async.future.FailCallback;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.future.ThenCallback;
import com.koushikdutta.async.future.ThenFutureCallback;
import com.koushikdutta.boilerplate.WindowChromeCompatActivity;
import com.koushikdutta.ion.Ion;

import java.util.Map;

public class AccessingActivity extends WindowChromeCompatActivity {
    private final String LOGTAG = "Inkwire";
    /**
     * Request code that onActivityResult matches to recognise the result of the screen-capture
     * consent screen.
     */
    private final int REQUEST_CAPTURE = 3445;

    /**
     * The channel key travels under the "key" extra. This is called after a server lookup and also
     * directly from a deep link that already carries both values.
     */
    public void access(String registrationId, String channel) {
        startActivity(new Intent(this, ViewScreenActivity.class)
                .putExtra("registrationId", registrationId)
                .putExtra("key", channel));
    }

    /**
     * Looks up the registration bound to the typed code while a cancelable progress dialog shows.
     */
    public void attemptAccess() {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.connecting_dotdotdot)
                .setCancelable(true)
                .create();
        dialog.show();

        // The leading empty string turns this into string concatenation of the three fields, e.g.
        // "abcd" + "efgh" + "ijkl" gives "abcdefghijkl".
        final String key = "" + ((EditText) findViewById(R.id.key1)).getText() + ((EditText) findViewById(R.id.key2)).getText() + ((EditText) findViewById(R.id.key3)).getText();

        Ion.with(this)
        .load("https://api.example/register")
        .addQuery("key", key)
        .asJsonObject()
        .setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject result) {
                // The dialog doubles as a cancel flag: if the user dismissed it, the server's
                // reply is dropped and nothing opens.
                if (!dialog.isShowing())
                    return;
                dialog.cancel();

                if (e != null) {
                    Log.e(LOGTAG, "Error getting registration", e);
                    errorServer();
                    return;
                }

                // A missing or JSON-null "data" member means no session is registered under this
                // key.
                JsonElement dataEl = result.get("data");
                if (dataEl == null || dataEl.isJsonNull()) {
                    new AlertDialog.Builder(AccessingActivity.this)
                            .setMessage(R.string.session_not_found)
                            .setCancelable(true)
                            .create()
                            .show();
                    return;
                }

                // A present "data" value is expected to be a JSON object holding a string
                // "registrationId".
                JsonObject data = (JsonObject)dataEl;

                String registrationId = data.get("registrationId").getAsString();
                // The typed key itself becomes the channel passed to the viewer.
                access(registrationId, key);
            }
        });
    }

    /**
     * Shared error dialog for both the code lookup and the link request.
     */
    void errorServer() {
        new AlertDialog.Builder(AccessingActivity.this)
                .setMessage(R.string.error_contacting_server)
                .setCancelable(true)
                .create()
                .show();
    }


    /**
     * Cached link request, reused across taps on both link buttons.
     */
    Future<String> future;
    /**
     * Key returned by the server for this device's share. It stays null until a link request
     * succeeds and is read later in onActivityResult.
     */
    String shareKey;
    /**
     * Returns the cached future unless it ended in an exception, so repeated taps reuse one
     * request and one link. After a failure, the next call builds a new chain: token, then server
     * registration, then key, then link.
     */
    Future<String> getLink() {
        if (future != null && future.tryGetException() == null)
            return future;

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.creating_invite_link)
                .setCancelable(true)
                .create();
        dialog.show();

        // The token future completes only when InkwireApplication's background thread obtains a
        // token, so this dialog can stay up until then.
        return future = InkwireApplication.getFirebaseToken()
        .then(new ThenFutureCallback<String, String>() {
            @Override
            public Future<String> then(String result) throws Exception {
                JsonObject body = new JsonObject();
                body.addProperty("registrationId", result);
                return Ion.with(AccessingActivity.this)
                .load("https://api.example/register")
                .setJsonObjectBody(body)
                .asJsonObject()
                .thenConvert(new ThenCallback<String, JsonObject>() {
                    @Override
                    public String then(JsonObject result) throws Exception {
                        String key = result.get("key").getAsString();
                        shareKey = key;
                        // The key rides in the URL fragment, which parseIntent on the invited
                        // device reads back as the code. The whole URL is percent-encoded before
                        // being embedded as the link parameter.
                        String param = "https://web.example/access#" + key;
                        return "https://links.example/?ad=0&apn=com.koushikdutta.inkwire&link=" + Uri.encode(param);
                    }
                });
            }
        })
        .done(new DoneCallback<String>() {
            @Override
            public void done(Exception e, String result) throws Exception {
                // done running, dismiss if still active
                if (!dialog.isShowing())
                    return;
                dialog.dismiss();
            }
        })
        .fail(new FailCallback() {
            @Override
            public void fail(Exception e) throws Exception {
                Log.e(LOGTAG, "Error getting access code", e);
                errorServer();
            }
        });
    }

    /**
     * Advances focus to nextId once this field holds exactly four characters, so typing flows from
     * key1 to key2 to key3 to the access button.
     */
    void hookNext(int thisId, final int nextId) {
        EditText et = findViewById(thisId);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.length() == 4) {
                    findViewById(nextId).requestFocus();
                }
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accessing);
        setActionBar(findViewById(R.id.toolbar));

        hookNext(R.id.key1, R.id.key2);
        hookNext(R.id.key2, R.id.key3);
        hookNext(R.id.key3, R.id.access);

        // Reacts to messaging events forwarded as broadcasts with a RemoteMessage extra. An
        // "access_code" payload marks the session as initiated, so parseCode joins without
        // prompting. Any exception, such as from a missing extra, is only logged.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!TextUtils.equals("com.google.firebase.MESSAGING_EVENT", action))
                    return;
                RemoteMessage remoteMessage = intent.getParcelableExtra("remoteMessage");
                try {
                    Map<String, String> data = remoteMessage.getData();
                    String type = data.get("type");
                    if ("access_code".equals(type)) {
                        String code = data.get("access_code");
                        initiatedSession = true;
                        parseCode(code);
                    }
                }
                catch (Exception e) {
                    Log.e(LOGTAG, "Error", e);
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.google.firebase.MESSAGING_EVENT");
        // From API 33 the flag keeps broadcasts from other apps out of this receiver. Older
        // versions have no such parameter, so there only senders holding this app's signature
        // permission reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter, Manifest.permission.C2D_MESSAGE, null);

        // Code-entry section and waiting view; linkMode swaps which one is visible.
        final View codeSection = findViewById(R.id.access_code_section);

        final View waiting = findViewById(R.id.waiting);

        // Run after every successful link from either button. It hides code entry, shows the
        // waiting state and retitles the action bar.
        final Runnable linkMode = new Runnable() {
            @Override
            public void run() {
                // The first time, ask for the screen-capture consent to share under the link's key.
                if (waiting.getVisibility() != View.VISIBLE)
                    startActivityForResult(((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(), REQUEST_CAPTURE);
                codeSection.setVisibility(View.GONE);
                waiting.setVisibility(View.VISIBLE);
                getActionBar().setTitle(R.string.send_link);
            }
        };

        // Errors are ignored here because getLink's fail handler already shows the server error.
        findViewById(R.id.send_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLink()
                        .setCallback(new FutureCallback<String>() {
                            @Override
                            public void onCompleted(Exception e, String url) {
                                if (e != null)
                                    return;
                                linkMode.run();

                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                sendIntent.setType("text/plain");
                                startActivity(sendIntent);
                            }
                        });

            }
        });

        // Same flow as sending, but the link goes to the clipboard with no label and a toast
        // confirms it.
        findViewById(R.id.copy_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getLink()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String url) {
                        if (e != null)
                            return;
                        linkMode.run();
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(null, url);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(AccessingActivity.this, R.string.link_copied, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        findViewById(R.id.access).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptAccess();
            }
        });

        // enableAutoManage ties the client's connection to this activity's lifecycle. Connection
        // failures reach the empty listener and are ignored.
        apiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, apiClientListener)
                .addApi(AppInvite.API)
                .build();

        // Passing false keeps the API from launching the deep link itself. On success the
        // invitation intent is parsed; otherwise the launching intent is parsed instead, so both
        // routes go through parseIntent.
        AppInvite.AppInviteApi.getInvitation(apiClient, this, false)
                .setResultCallback(
                        new ResultCallback<AppInviteInvitationResult>() {
                            @Override
                            public void onResult(@NonNull AppInviteInvitationResult result) {
                                if (result.getStatus().isSuccess()) {
                                    // Extract information from the intent
                                    Intent intent = result.getInvitationIntent();
                                    parseIntent(intent);
                                }
                                else {
                                    Log.d(LOGTAG, "getInvitation: no deep link found.");
                                    parseIntent(getIntent());
                                }
                            }
                        });
    }

    BroadcastReceiver receiver;

    GoogleApiClient apiClient;
    GoogleApiClient.OnConnectionFailedListener apiClientListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        }
    };

    /**
     * Nulling the field after unregistering guards against unregistering the same receiver twice.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With the consent granted, this device shares under the key the invited side joins with.
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK) {
            // shareKey is set here because linkMode, which asks for consent, runs only after
            // getLink's conversion has stored the key. The consent result intent is passed along
            // for the service to build its projection.
            startForegroundService(new Intent(this, InkwireService.class)
                    .putExtra("share", shareKey)
                    .putExtra("requestCapture", data));
        }
    }

    /**
     * Set only by the messaging receiver and never cleared. Once true, later codes join without
     * the invitation prompt.
     */
    boolean initiatedSession;
    /**
     * Accepts only a 12-character code and splits it 0-4, 4-8 and 8-12. For example,
     * "abcd1234wxyz" becomes "abcd", "1234" and "wxyz". Setting the text also fires the hookNext
     * watchers, which move focus along the fields.
     */
    void parseCode(String code) {
        // code matches? prompt then join.
        if (code == null || code.length() != 12)
            return;
        Log.i(LOGTAG, "Automatically opening session: " + code);
        ((EditText)findViewById(R.id.key1)).setText(code.subSequence(0, 4));
        ((EditText)findViewById(R.id.key2)).setText(code.subSequence(4, 8));
        ((EditText)findViewById(R.id.key3)).setText(code.subSequence(8, 12));
        if (initiatedSession) {
            attemptAccess();
            return;
        }
        // For codes from a link, the user must confirm before joining; cancel or back leaves the
        // fields filled and does nothing more.
        new AlertDialog.Builder(AccessingActivity.this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.you_were_invited)
                .setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        attemptAccess();
                    }
                })
                .setCancelable(true)
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * A URI carrying both registrationId and channel query parameters opens the viewer at once and
     * closes this screen. Otherwise the URI fragment is treated as a code, such as the "#key" part
     * of a link made by getLink. A null intent or data does nothing.
     */
    void parseIntent(Intent intent) {
        if (intent == null || intent.getData() == null)
            return;

        String registrationId = intent.getData().getQueryParameter("registrationId");
        String channel = intent.getData().getQueryParameter("channel");
        if (registrationId != null && channel != null) {
            access(registrationId, channel);
            finish();
            return;
        }

        String code = intent.getData().getFragment();
        parseCode(code);
    }
}
