/*
 * Robolectric tests of web-app sync that drive the real screens (main drawer, settings page, sync
 * screen, sync service) against a local WebAppServer, which is created before each test and
 * stopped after it. The helpers chain the user's path. drawerSync opens the main screen and
 * returns the Intent its first drawer item starts. connectFromDrawer builds the settings page from
 * that Intent, saves the server URL and connects as "ann", and sync opens the sync screen and
 * waits until the manager is idle. WebAppSyncManager and AppSettings are shared singletons, so
 * tests check both views and stored state.
 */
package com.lantenex.MoneyControl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lantenex.MoneyControl.Common.Model.DropboxSync;
import com.lantenex.MoneyControl.Common.Model.WebAppSyncManager;
import com.lantenex.MoneyControl.Common.Model.WebAppSyncService;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.UI.Common.WebAppSyncActivity;
import com.lantenex.MoneyControl.UI.Settings.SettingsActivity;
import com.lantenex.stubs.webapp.WebAppServer;
import com.lantenex.util.CommonUtils;
import com.lantenex.util.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Web-app sync against the stand-in server (stubs/server), user "ann" without a subscription until a test pays. */
public class WebAppSyncTest extends AppTestBase {

  WebAppServer server;

  @Before
  public void startServer() throws Exception {
    // setServer saves this server's getUrl, so the app talks to whatever address this object
    // reports.
    server = new WebAppServer(0, "ann:secret");
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** Starts the main screen and taps Sync in its left drawer; returns the screen that opens. */
  static Intent drawerSync() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    loaded();
    ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
    // Position 0 of the left drawer is the Sync item. The Intent it starts is returned without
    // being launched, so each caller builds the activity it names.
    return shadowOf(main).getNextStartedActivity();
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  static String dialogMessage() {
    // Only the most recent dialog is read, so callers use this right after the step that shows
    // one.
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  /** Web app settings page: five taps on the server line open the server setting, the stand-in's URL is saved. */
  void setServer(Activity settings) {
    // Five taps unhide the server field; the waitFor after them lets the edit view appear before
    // it is looked up.
    for (int i = 0; i < 5; i++)
      settings.findViewById(R.id.webapp_settings_serverLabel).performClick();
    waitFor(() -> true);
    ((EditText) settings.findViewById(R.id.webapp_settings_serverEdit)).setText(server.getUrl());
    settings.findViewById(R.id.webapp_settings_serverSaveButton).performClick();
    waitFor(() -> true);
  }

  /** Web app settings page: types user and password, taps Connect and returns the message shown. */
  static String connect(Activity settings, String password) {
    ((EditText) settings.findViewById(R.id.webapp_settings_usernameEdit)).setText("ann");
    ((EditText) settings.findViewById(R.id.webapp_settings_passwordEdit)).setText(password);
    settings.findViewById(R.id.webapp_settings_connectionButton).performClick();
    // The wait ends once the connection button is enabled again, which marks the end of the
    // connection attempt before its dialog is read.
    waitFor(() -> settings.findViewById(R.id.webapp_settings_connectionButton).isEnabled());
    return dialogMessage();
  }

  /** Drawer → Sync while not connected: the web app settings open; the server is set and "ann" connects. */
  ActivityController<SettingsActivity> connectFromDrawer() {
    ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, drawerSync()).setup();
    setServer(settings.get());
    // "Connection" is the dialog message of a successful connect when no DropboxSync token is
    // stored.
    assertEquals("Connection", connect(settings.get(), "secret"));
    return settings;
  }

  /** Opens the sync screen, starts a sync unless one runs and waits for its end; returns the log. */
  static String sync(Intent syncScreen) {
    assertEquals(WebAppSyncActivity.class.getName(), syncScreen.getComponent().getClassName());
    WebAppSyncActivity screen = Robolectric.buildActivity(WebAppSyncActivity.class, syncScreen).setup().get();
    // The tap is skipped when a sync already runs, for example one the screen started from its
    // intent; the wait below covers both cases.
    if (!WebAppSyncManager.getInstance().isSyncing())
      screen.findViewById(R.id.webapp_sync_syncButton).performClick();
    waitFor(() -> !WebAppSyncManager.getInstance().isSyncing());
    loaded();
    // The status label must be back to inactive, so the log read next belongs to a finished sync.
    assertEquals("Sync inactive", text(screen, R.id.webapp_sync_statuslabel));
    return text(screen, R.id.webapp_sync_logTextView);
  }

  /** Waits for the next second: timestamps have whole seconds, a change in the second the last sync ended counts as synced. */
  static void nextSecond() throws InterruptedException {
    // The sleep ends on the next whole second. At 12.300 s it sleeps 1000 - 300 = 700 ms; at
    // exactly a whole second it sleeps a full 1000 ms.
    Thread.sleep(1000 - System.currentTimeMillis() % 1000);
  }

  /** Settings → "Web app" row of the sync section. */
  static SettingsActivity webAppSettings() {
    loaded();
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    // The row is found by its localized title, so the lookup follows the app's strings.
    clickRow(settings.findViewById(R.id.settings_fragmentsContainer), settings.getString(R.string.LOC_Common_WebApp));
    waitFor(() -> true);
    return settings;
  }

  @Test
  public void connectingChecksCredentialsSubscriptionAndDropbox() {
    // A stored DropboxSync token makes a successful connect show the Dropbox hint instead of
    // "Connection"; it is disconnected before the later connects.
    AppSettings.setDropboxUserSecret("dropbox-token");
    SettingsActivity settings = webAppSettings();
    setServer(settings);
    assertEquals("Server: " + server.getUrl(), text(settings, R.id.webapp_settings_serverLabel));
    assertEquals(settings.getString(R.string.LOC_Sync_Msg_DropboxHint), connect(settings, "secret"));

    DropboxSync.getInstance().disconnect();
    // A wrong password fails with code 2002 and a missing subscription with 2006, and neither
    // failed connect leaves the manager connected.
    assertEquals("User name or password is wrong.\n\nCode 2002/-1", connect(settings, "wrong"));
    assertEquals("This account has no web app subscription.\n\nCode 2006/-1", connect(settings, "secret"));
    assertFalse(WebAppSyncManager.getInstance().isConnected());

    server.setPaid("ann", true);
    assertEquals("Connection", connect(settings, "secret"));
    assertEquals("Connected", text(settings, R.id.webapp_settings_statuslabel));
    assertFalse(settings.findViewById(R.id.webapp_settings_passwordEdit).isEnabled());
    assertTrue(settings.findViewById(R.id.webapp_settings_syncButton).isEnabled());
    for (int i = 0; i < 5; i++) // the server setting stays closed while connected
      settings.findViewById(R.id.webapp_settings_serverLabel).performClick();
    waitFor(() -> true);
    // The server edit is absent from the view tree rather than hidden, so the lookup returns null.
    assertNull(settings.findViewById(R.id.webapp_settings_serverEdit));

    // While connected, the same button disconnects, which clears the tested flag and the stored
    // password.
    settings.findViewById(R.id.webapp_settings_connectionButton).performClick();
    assertEquals("Not connected", text(settings, R.id.webapp_settings_statuslabel));
    assertFalse(AppSettings.isAuthenticationTested());
    assertNull(AppSettings.getEncryptedPassword());
  }

  @Test
  public void passwordWithAnUmlautIsKeptAndConnects() throws Exception {
    server.stop();
    // A password with a non-ASCII letter must reach this server unchanged; the plain "Connection"
    // result shows this user needs no setPaid.
    server = new WebAppServer(0, "ann:gëheim:paid");
    SettingsActivity settings = webAppSettings();
    setServer(settings);
    assertEquals("Connection", connect(settings, "gëheim"));
  }

  @Test
  public void connectResultAfterTheScreenTurnedShowsNothing() {
    ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, drawerSync()).setup();
    setServer(settings.get());
    ((EditText) settings.get().findViewById(R.id.webapp_settings_usernameEdit)).setText("ann");
    ((EditText) settings.get().findViewById(R.id.webapp_settings_passwordEdit)).setText("secret");
    List<Runnable> held = new ArrayList<>();
    // AsyncTask work is queued instead of run, so the activity can be recreated while the connect
    // task is still pending.
    ShadowPausedAsyncTask.overrideExecutor(held::add);
    settings.get().findViewById(R.id.webapp_settings_connectionButton).performClick();
    settings.recreate();
    // The default executor is restored before the held tasks run, so any work they schedule runs
    // normally.
    ShadowPausedAsyncTask.overrideExecutor(null);
    // The connect result now arrives after the old activity was replaced, and the new screen must
    // still read "Not connected".
    held.forEach(Runnable::run);
    waitFor(() -> true);
    assertEquals("Not connected", text(settings.get(), R.id.webapp_settings_statuslabel));
  }

  @Test
  public void settingsPageKeepsOptionsAndOpensLogAndInfo() {
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, drawerSync()).setup().get();
    CheckBox autoSync = settings.findViewById(R.id.webapp_settings_autoSyncCB);
    CheckBox wifiOnly = settings.findViewById(R.id.webapp_settings_wifiOnlyCB);
    assertEquals("Sync automatically every 4 hours", autoSync.getText().toString());
    // Wi-Fi only stays greyed while auto sync is off.
    assertFalse(wifiOnly.isEnabled());
    autoSync.performClick();
    wifiOnly.performClick();
    assertTrue(AppSettings.isAutoSyncEnabled() && AppSettings.isWifiAutoSyncOnly());
    autoSync.performClick(); // off: wifi only is greyed and cleared, its setting kept
    assertFalse(AppSettings.isAutoSyncEnabled() || wifiOnly.isEnabled() || wifiOnly.isChecked());
    assertTrue(AppSettings.isWifiAutoSyncOnly());

    settings.findViewById(R.id.webapp_settings_syncReceiptsCB).performClick();
    assertTrue(AppSettings.isSyncAttachments());
    // A second, freshly built settings screen shows the box checked, so the option was stored and
    // not only held by the first screen.
    assertTrue(((CheckBox) Robolectric.buildActivity(SettingsActivity.class, drawerSync()).setup().get()
        .findViewById(R.id.webapp_settings_syncReceiptsCB)).isChecked());

    AppSettings.setLastDbSyncDate(DateUtils.now());
    settings.findViewById(R.id.webapp_settings_restSyncDateButton).performClick();
    assertNull(AppSettings.getLastDbSyncDate());

    settings.findViewById(R.id.webapp_settings_showLogButton).performClick();
    Intent log = shadowOf(settings).getNextStartedActivity();
    // The default of true makes the assertion fail when the extra is missing; the log button must
    // open the sync screen without starting a sync.
    assertFalse(log.getBooleanExtra("AUTOSTART_SYNC_EXTAR", true));
    WebAppSyncActivity screen = Robolectric.buildActivity(WebAppSyncActivity.class, log).setup().get();
    assertEquals("Not connected", text(screen, R.id.webapp_sync_statuslabel));
    // While not connected, the sync screen disables its sync button.
    assertFalse(screen.findViewById(R.id.webapp_sync_syncButton).isEnabled());

    settings.findViewById(R.id.webapp_settings_infoButton).performClick();
    waitFor(() -> true);
    assertEquals("About the web app", text(settings, R.id.webapp_settings_info_text));
    assertTrue(settings.findViewById(R.id.webapp_settings_info_public).isShown());
  }

  @Test
  public void wifiCountsAsConnectedOnlyWhileItIs() {
    Context app = RuntimeEnvironment.getApplication();
    // The network starts disconnected and available, with subtype 0.
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
    ReflectionHelpers.setField(wifi, "mTypeName", "WIFI"); // the name Android gives a Wi-Fi network
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    assertFalse(CommonUtils.isWifiConnected(app));
    // Only the connection state of the same NetworkInfo changes between the two checks.
    shadowOf(wifi).setConnectionStatus(NetworkInfo.State.CONNECTED);
    assertTrue(CommonUtils.isWifiConnected(app));
  }

  @Test
  public void deepLinkOpensSettingsWithTheUserName() {
    // In the query, %40 decodes to @, and both the field and the stored username must hold the
    // decoded name.
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("primoco://webapp/user?name=bob%40example.com"));
    MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
    loaded();
    // The main screen itself starts the settings activity from the link.
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    assertEquals("bob@example.com", text(settings, R.id.webapp_settings_usernameEdit));
    assertEquals("bob@example.com", AppSettings.getWebAppUsername());
  }

  @Test
  public void twoAppsShareTheirBookingsAndDeletesThroughTheServer() throws Exception {
    server.setPaid("ann", true);
    // first app: its own booking, connected from drawer → Sync, synced from drawer → Sync (now the sync screen)
    UUID fromA = book("from A");
    connectFromDrawer();
    sync(drawerSync());
    // After this call, the first app's booking is gone from bookings(); passing the returned value
    // back later restores the first app.
    Object[] appA = switchApp(null);

    // second app: its own booking, connected and synced from the settings page's sync button
    UUID fromB = book("from B");
    assertFalse(bookings().contains(fromA));
    SettingsActivity settings = connectFromDrawer().get();
    settings.findViewById(R.id.webapp_settings_syncButton).performClick();
    // The second app pulls A's booking from the server, as the "Cloud to device" log section and
    // the booking set show.
    assertTrue(sync(shadowOf(settings).getNextStartedActivity()).contains("Cloud to device"));
    assertTrue(bookings().containsAll(java.util.Arrays.asList(fromA, fromB)));

    // The deletion must fall in a later second than the end of the last sync; with whole-second
    // timestamps, a change in that same second would count as synced.
    nextSecond();
    assertTrue(loaded().getTransactionLedger().removeTransaction(loaded().getTransactionLedger().getTransaction(fromA)));
    waitFor(() -> true);
    // The deletion is pushed to the server as exactly one deletion.
    assertTrue(sync(drawerSync()).contains("deletions: 1"));
    Set<UUID> inB = bookings();

    switchApp(appA);
    assertTrue(bookings().contains(fromA));
    sync(drawerSync());
    // After syncing, A holds exactly B's bookings: fromA is removed through the server and fromB
    // has arrived.
    assertEquals(inB, bookings());
    assertFalse(inB.contains(fromA));
    assertTrue(inB.contains(fromB));
  }

  @Test
  public void goingToTheBackgroundSyncsThroughTheSyncService() throws Exception {
    server.setPaid("ann", true);
    ActivityController<SettingsActivity> controller = connectFromDrawer();
    SettingsActivity settings = controller.get();
    settings.findViewById(R.id.webapp_settings_syncButton).performClick();
    waitFor(() -> !WebAppSyncManager.getInstance().isSyncing());
    CheckBox autoSync = settings.findViewById(R.id.webapp_settings_autoSyncCB);
    autoSync.performClick(); // the next automatic sync is due in 4 hours
    // The countdown shows minutes and seconds left of 240 minutes, so a few seconds after the tap
    // it reads 239 and some seconds.
    assertTrue(autoSync.getText().toString().startsWith("Sync automatically every 4 hours (239:"));
    nextSecond();
    // The booking is made after nextSecond, so it counts as a change after the last sync.
    book("while open");

    // the app leaves the foreground: Android reports no foreground process, the sync service is at hand
    Context app = RuntimeEnvironment.getApplication();
    // An empty process list means Android reports no foreground process for the app.
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
    WebAppSyncService service = Robolectric.setupService(WebAppSyncService.class);
    // Binding to the sync service for this Intent returns the binder of the service built above.
    shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent(app, WebAppSyncService.class), new ComponentName(app, WebAppSyncService.class), service.onBind(null));
    // Pausing and stopping the settings page is the step that starts the background sync.
    controller.pause().stop();
    // The test waits until one service connection has been unbound before it reads the status.
    waitFor(() -> shadowOf((android.app.Application) app).getUnboundServiceConnections().size() == 1);
    // The status is split into sections at blank lines; the second section must report the one
    // booking sent from device to cloud.
    assertTrue(WebAppSyncManager.getInstance().getStatus().split("\n\n")[1].contains("Device to cloud:\n\tEntries: 1,"));
    controller.destroy(); // ends the page's countdown timer
  }
}
