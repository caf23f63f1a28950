/*
 * Drives the Dropbox settings, the sync screen and DropboxSync against DropboxStandIn, a local
 * server that stores files in a temporary folder and accepts TOKEN as the sign-in. startServer
 * points DropboxSync at that server through an OkHttp interceptor, which rewrites each request to
 * plain http on the server's port and can block on the hold latch to keep a sync in flight while a
 * test cancels it. stopServer releases the latch and restores the default host and client. Tests
 * click views, answer dialogs and read the status and log labels, and use switchApp to run two app
 * instances against the same folder.
 */
package com.lantenex.MoneyControl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.DbxHost;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.OkHttp3Requestor;
import com.lantenex.MoneyControl.Common.Model.DropboxSync;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.UI.Common.DropboxSyncActivity;
import com.lantenex.MoneyControl.UI.Settings.SettingsActivity;
import com.lantenex.stubs.dropbox.DropboxStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import okhttp3.Request;

/** Dropbox sync against the stand-in server (stubs/server): a folder on disk, the sign-in hands out TOKEN. */
public class DropboxSyncTest extends AppTestBase {

  /**
   * The secret the server accepts; connect() stores it directly, and the sign-in test returns it
   * through AuthActivity.result.
   */
  static final String TOKEN = "sign-in-token";

  /**
   * A fresh folder for each test, so an empty folder listing means nothing was uploaded.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  File folder;
  DropboxStandIn server;
  /** While set, the client's requests wait for it: the sync stays in flight. */
  volatile CountDownLatch hold;

  @Before
  public void startServer() throws Exception {
    folder = tmp.newFolder();
    // getPort gives the port the server listens on, which the interceptor puts into every request.
    server = new DropboxStandIn(folder.toPath(), 0, TOKEN);
    int port = server.getPort();
    // All four host names point at loopback, so every endpoint the SDK calls reaches the same
    // local server.
    DropboxSync.setServer(new DbxHost("127.0.0.1", "127.0.0.1", "127.0.0.1", "127.0.0.1"),
        OkHttp3Requestor.defaultOkHttpClient().newBuilder().addInterceptor(chain -> {
          // The field is read once into a local, so a latch cleared or replaced meanwhile does not
          // change what this request waits on.
          CountDownLatch latch = hold;
          try {
            // With no latch set, requests go straight through; with one set, the calling OkHttp
            // thread blocks until it is counted down.
            if (latch != null)
              latch.await();
          } catch (InterruptedException e) {
            // The interrupt is rethrown as IOException, the only checked exception an interceptor
            // may throw, so the request fails rather than going on.
            throw new IOException(e);
          }
          Request request = chain.request(); // the SDK asks for https; the stand-in answers http on its port
          return chain.proceed(request.newBuilder().url(request.url().newBuilder().scheme("http").port(port).build()).build());
        }).build());
  }

  @After
  public void stopServer() {
    // Releasing the latch first lets any request still blocked finish before the server stops.
    if (hold != null)
      hold.countDown();
    server.stop();
    // The default host and client are restored so later tests do not reach the stopped server.
    DropboxSync.setServer(DbxHost.DEFAULT, OkHttp3Requestor.defaultOkHttpClient());
    // Cleared so a later test does not pick up this test's sign-in result.
    AuthActivity.result = null;
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
    waitFor(() -> true);
  }

  /** Settings → "Dropbox" row of the sync section. */
  static ActivityController<SettingsActivity> dropboxSettings() {
    loaded();
    ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
    // clickRow opens the row titled "Dropbox" inside the settings container.
    clickRow(settings.get().findViewById(R.id.settings_fragmentsContainer), "Dropbox");
    waitFor(() -> true);
    return settings;
  }

  /** Opens the sync screen as the Dropbox settings do (autostart), waits for the sync's end; returns the log. */
  static String sync() {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), DropboxSyncActivity.class);
    // The boolean extra makes the screen start the sync as soon as it is set up.
    DropboxSyncActivity screen = Robolectric.buildActivity(DropboxSyncActivity.class,
        intent.putExtra("AUTOSTART_SYNC_EXTAR", true)).setup().get();
    // The label reads "Sync inactive" once the sync has ended, so this waits for the whole sync,
    // including any download and upload.
    waitFor(() -> text(screen, R.id.dropbox_sync_statuslabel).equals("Sync inactive"));
    loaded();
    return text(screen, R.id.dropbox_sync_logTextView);
  }

  /** This app instance has signed in to Dropbox and set its encryption key. */
  static void connect(String key) {
    // Setting the secret and the key directly skips the sign-in flow.
    AppSettings.setDropboxUserSecret(TOKEN);
    AppSettings.setDropboxEncryptionKey(key);
  }

  @Test
  public void connectsThroughTheSignInAndDisconnects() {
    ActivityController<SettingsActivity> controller = dropboxSettings();
    SettingsActivity settings = controller.get();
    assertEquals("Not connected", text(settings, R.id.dropbox_sync_statuslabel));
    // The sync button stays disabled until a connection exists.
    assertFalse(settings.findViewById(R.id.dropbox_sync_syncButton).isEnabled());

    click(settings, R.id.dropbox_sync_connectionButton);
    AlertDialog hint = dialog(); // no Dropbox app here: the sign-in goes through the browser
    assertEquals(settings.getString(R.string.LOC_Dropbox_OAuthRedirectHint), shadowOf(hint).getMessage().toString());
    press(hint, AlertDialog.BUTTON_NEUTRAL);
    // The AuthActivity start is only recorded, not run; the test sets the result itself, and
    // pause/resume lets the settings read it as if returning from the sign-in.
    Intent signIn = shadowOf(settings).getNextStartedActivity();
    assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
    // sign-in stand-in: the SDK's sign-in screen ends with the token where Auth.getOAuth2Token() reads it
    AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", TOKEN).putExtra("UID", "1");
    controller.pause().resume();
    waitFor(() -> true);
    assertEquals("Connected", text(settings, R.id.dropbox_sync_statuslabel));
    assertEquals("Disconnect", text(settings, R.id.dropbox_sync_connectionButton));
    assertTrue(settings.findViewById(R.id.dropbox_sync_syncButton).isEnabled());
    assertEquals(TOKEN, AppSettings.getDropboxUserSecret());

    // A second click on the connection button disconnects and clears the stored secret.
    click(settings, R.id.dropbox_sync_connectionButton);
    assertEquals("Not connected", text(settings, R.id.dropbox_sync_statuslabel));
    assertEquals("Connect", text(settings, R.id.dropbox_sync_connectionButton));
    assertFalse(DropboxSync.getInstance().isConnected());
    assertNull(AppSettings.getDropboxUserSecret());
  }

  @Test
  public void connectingIsRefusedWhileTheWebAppIsConnected() {
    // With this flag set, the connect click only shows the private cloud hint and starts no
    // sign-in activity.
    AppSettings.setAuthenticationTested(true);
    SettingsActivity settings = dropboxSettings().get();
    click(settings, R.id.dropbox_sync_connectionButton);
    assertEquals(settings.getString(R.string.LOC_Sync_Msg_PrivateCloudHint), shadowOf(dialog()).getMessage().toString());
    press(dialog(), AlertDialog.BUTTON_NEUTRAL);
    assertNull(shadowOf(settings).getNextStartedActivity());
    assertFalse(DropboxSync.getInstance().isConnected());
  }

  @Test
  public void encryptionKeyNeedsEightCharacters() {
    SettingsActivity settings = dropboxSettings().get();
    EditText key = settings.findViewById(R.id.dropbox_settings_encryptionKeyEdit);
    View save = settings.findViewById(R.id.dropbox_sync_savePasswordButton);
    // Save is enabled only once the text changes; the 5-character "short" is refused, the field is
    // cleared and nothing is stored.
    assertFalse(save.isEnabled());
    key.setText("short");
    assertTrue(save.isEnabled());
    click(settings, R.id.dropbox_sync_savePasswordButton);
    assertEquals("The encryption key must have at least 8 characters.", shadowOf(dialog()).getMessage().toString());
    assertEquals("", key.getText().toString());
    assertEquals("", AppSettings.getDropboxEncryptionKey());

    key.setText("long enough");
    click(settings, R.id.dropbox_sync_savePasswordButton);
    assertEquals("long enough", AppSettings.getDropboxEncryptionKey());
    // After a successful save the button turns disabled again until the text changes.
    assertFalse(save.isEnabled());
  }

  @Test
  public void settingsStartAndCancelASync() {
    AppSettings.setDropboxUserSecret(TOKEN);
    SettingsActivity settings = dropboxSettings().get();
    Button syncButton = settings.findViewById(R.id.dropbox_sync_syncButton);
    // The latch is set before the click, so the sync's first request blocks and the sync stays
    // running.
    hold = new CountDownLatch(1);
    click(settings, R.id.dropbox_sync_syncButton);
    DropboxSyncActivity screen = Robolectric.buildActivity(DropboxSyncActivity.class,
        shadowOf(settings).getNextStartedActivity()).setup().get();
    waitFor(() -> true);
    assertTrue(DropboxSync.getInstance().isSyncing());
    assertEquals("Cancel", syncButton.getText().toString());
    assertFalse(settings.findViewById(R.id.dropbox_sync_connectionButton).isEnabled());

    // The same button now cancels. Releasing the latch afterwards lets the sync notice the cancel,
    // log it and upload nothing, which leaves the folder empty.
    click(settings, R.id.dropbox_sync_syncButton);
    hold.countDown();
    waitFor(() -> syncButton.getText().toString().equals("Sync now"));
    assertTrue(text(screen, R.id.dropbox_sync_logTextView).contains("Sync cancelled."));
    assertEquals(0, folder.list().length);
  }

  @Test
  public void syncScreenFromTheDrawerCancelsOnlyWhenConfirmed() {
    AppSettings.setDropboxUserSecret(TOKEN);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    loaded();
    ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
    DropboxSyncActivity screen = Robolectric.buildActivity(DropboxSyncActivity.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
    assertEquals("Sync inactive", text(screen, R.id.dropbox_sync_statuslabel));

    hold = new CountDownLatch(1);
    click(screen, R.id.dropbox_sync_syncButton);
    // The status changes at the click even though the server requests are held.
    assertEquals("Syncing…", text(screen, R.id.dropbox_sync_statuslabel));
    waitFor(() -> text(screen, R.id.dropbox_sync_logTextView).contains("Sync started.")); // the live log
    click(screen, R.id.dropbox_sync_syncButton);
    // Declining the confirmation leaves the sync running and the button enabled.
    press(dialog(), AlertDialog.BUTTON_NEUTRAL); // declined
    assertTrue(screen.findViewById(R.id.dropbox_sync_syncButton).isEnabled());
    click(screen, R.id.dropbox_sync_syncButton);
    press(dialog(), AlertDialog.BUTTON_NEGATIVE); // confirmed
    // Confirming disables the button and shows the toast, but the sync only stops once the blocked
    // request returns.
    assertFalse(screen.findViewById(R.id.dropbox_sync_syncButton).isEnabled());
    assertEquals("Sync cancelled.", ShadowToast.getTextOfLatestToast());
    assertTrue(DropboxSync.getInstance().isSyncing()); // ends at its next step

    hold.countDown();
    waitFor(() -> text(screen, R.id.dropbox_sync_statuslabel).equals("Sync inactive"));
    assertTrue(text(screen, R.id.dropbox_sync_logTextView).contains("Sync cancelled."));
    assertEquals(0, folder.list().length);
  }

  @Test
  public void twoAppsWithTheSameKeyEndWithTheUnionOfTheirBookings() throws Exception {
    connect("same key");
    book("first app");
    Set<UUID> union = bookings();
    sync();
    // The first sync uploads MoneyControl.sync into the server folder.
    byte[] uploaded = Files.readAllBytes(new File(folder, "MoneyControl.sync").toPath());
    // ISO-8859-1 maps each byte to one char, so this compares the raw header bytes: the upload
    // must not be a plain SQLite file.
    assertFalse(new String(uploaded, "ISO-8859-1").startsWith("SQLite format 3")); // encrypted

    Object[] first = switchApp(null);
    connect("same key");
    book("second app");
    // The second app starts from its own bookings; after its sync it must hold the first app's
    // bookings as well.
    union.addAll(bookings());
    sync();
    assertEquals(union, bookings());

    // Switching back and syncing again brings the second app's booking down into the first app, so
    // both end with the same union.
    switchApp(first);
    sync();
    assertEquals(union, bookings());
  }

  @Test
  public void aWrongKeyGivesTheDecryptionErrorAndChangesNothing() throws Exception {
    connect("right key");
    book("first app");
    sync();
    File file = new File(folder, "MoneyControl.sync");
    byte[] uploaded = Files.readAllBytes(file.toPath());

    switchApp(null);
    connect("wrong key");
    Set<UUID> before = bookings();
    String log = sync();
    // With the wrong key, the log must show the decryption message, and the log text is passed as
    // the failure message.
    assertTrue(log, log.contains("The file could not be decrypted. Check the encryption key."));
    // The local bookings stay as they were, no revision id is stored, and the uploaded file is
    // left byte for byte unchanged.
    assertEquals(before, bookings());
    assertEquals("", AppSettings.getDropboxRevisionId());
    assertArrayEquals(uploaded, Files.readAllBytes(file.toPath()));
  }
}
