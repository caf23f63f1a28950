package com.lantenex.MoneyControl.Common.Model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.util.ActivityAction;
import com.lantenex.util.DateJsonObject;
import com.lantenex.util.DateUtils;
import com.lantenex.util.ServiceError;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Syncs the database with the web app server named by the server-host setting (AppSettings.getWebAppServer;
 * "host[:port]" means https, a value with a scheme such as "http://127.0.0.1:8080" is used as it is).
 *
 * Protocol, JSON over HTTP POST (UTF-8); answers come with HTTP 200 and may instead be {"error": code}, another
 * HTTP status counts as a failed request:
 * - /api/salt          {"username"} -> {"salt"}
 * - /api/authenticate  {"username", "password": hex SHA-256 of salt + password, "client_id", "client_time": ms}
 *                      -> {"ok": true}
 * - /api/sync          {"username", "password", "client_id", "changes": DatabaseManager.getChangesSince(last sync date)}
 *                      -> the server's changes since changes.start_date in the shape applyRemoteChanges reads
 *                      ("end_date", "applied_changes", "deleted", "bookings", "categories", ...)
 * Codes: 1001 salt request failed, 1002 unknown user, 2001 request failed, 2002/2005 wrong credentials,
 * 2003 unreadable answer, 2004 clock difference, 2006 no subscription, 2008 local changes could not be applied.
 */
public class WebAppSyncManager
{
    public interface SyncCallback
    {
        void onResult(boolean success, ServiceError error);
    }

    /**
     * Posted when the automatic sync schedule changes (connection, auto sync, last sync).
     */
    public static class ScheduleStateTask extends ActivityAction
    {
        public ScheduleStateTask(Object source)
        {
            super(source);
        }
    }

    /**
     * Posted when a sync starts or ends and when the log changes.
     */
    public static class SyncStateTask extends ActivityAction
    {
        public SyncStateTask(Object source)
        {
            super(source);
        }
    }

    private static final int SYNC_INTERVAL_HOURS = 4;

    private static WebAppSyncManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable scheduledSync = new Runnable()
    {
        @Override
        public void run()
        {
            synchronize(true, null);
        }
    };

    private boolean scheduled;
    private Date lastAttempt;
    private boolean syncing;
    private boolean canceled;
    private String status = "";
    private SimpleDateFormat dateFormat;

    /**
     * With schedule true the automatic sync timer is started (once); false only gets the manager.
     */
    public static synchronized WebAppSyncManager getInstance(boolean schedule)
    {
        if(instance == null)
        {
            instance = new WebAppSyncManager();
        }

        if(schedule && !instance.scheduled)
        {
            instance.schedule();
        }

        return instance;
    }

    public static WebAppSyncManager getInstance()
    {
        return getInstance(true);
    }

    private Context getContext()
    {
        return DatabaseManager.peekInstance().getContext();
    }

    // Settings

    public boolean isConnected()
    {
        return AppSettings.isAuthenticationTested();
    }

    public String getServerHost()
    {
        return AppSettings.getWebAppServer();
    }

    public void setServerHost(String host)
    {
        AppSettings.setWebAppServer(host);
    }

    public String getUsername()
    {
        return AppSettings.getWebAppUsername();
    }

    public void setUsername(String username)
    {
        AppSettings.setWebAppUsername(username);
    }

    public String getPassword()
    {
        return AppSettings.getWebAppPassword();
    }

    public void setPassword(String password)
    {
        AppSettings.setWebAppPassword(password);
    }

    public boolean isAutoSync()
    {
        return AppSettings.isAutoSyncEnabled();
    }

    public void setAutoSync(boolean autoSync)
    {
        AppSettings.setWebAppAutoSync(autoSync);
        schedule();
    }

    public boolean isWifiOnly()
    {
        return AppSettings.isWifiAutoSyncOnly();
    }

    public void setWifiOnly(boolean wifiOnly)
    {
        AppSettings.setWifiAutoSyncOnly(wifiOnly);
    }

    /**
     * The receipt (attachment) sync setting.
     */
    public boolean isSyncAttachments()
    {
        return AppSettings.isSyncAttachments();
    }

    public int getSyncIntervalHours()
    {
        return SYNC_INTERVAL_HOURS;
    }

    /**
     * The time of the next automatic sync: one interval after the last sync attempt (of this run, else the last
     * sync date), now if there was none.
     * Null while not connected or auto sync is off.
     */
    public Date getNextSyncTime()
    {
        if(!isConnected() || !isAutoSync())
        {
            return null;
        }

        Date base = lastAttempt != null ? lastAttempt : AppSettings.getLastDbSyncDate();

        return base == null ? DateUtils.now() : new Date(base.getTime() + SYNC_INTERVAL_HOURS * 3600000L);
    }

    private void schedule()
    {
        scheduled = true;
        mainHandler.removeCallbacks(scheduledSync);

        Date next = getNextSyncTime();
        if(next != null)
        {
            mainHandler.postDelayed(scheduledSync, Math.max(0, next.getTime() - DateUtils.now().getTime()));
        }

        new ScheduleStateTask(this).post();
    }

    /**
     * Resets the sync date, so the next sync sends all local data.
     */
    public void clearLocalData()
    {
        AppSettings.clearLastDbSyncDate();
        lastAttempt = null;
    }

    /**
     * Disconnects: forgets the authentication and the sync date.
     */
    public void resetSyncState()
    {
        AppSettings.setAuthenticationTested(false);
        AppSettings.setWebAppUserSalt(null);
        AppSettings.setWebAppEncryptedPassword(null);
        clearLocalData();
        schedule();
    }

    // Sync state and log

    public boolean isSyncing()
    {
        return syncing;
    }

    public String getStatus()
    {
        return status;
    }

    public void cancelSync()
    {
        if(syncing)
        {
            canceled = true;
        }
    }

    private void setSyncing(boolean syncing)
    {
        this.syncing = syncing;
        new SyncStateTask(this).post();
    }

    private void logMessage(String item)
    {
        if(dateFormat == null)
        {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        }

        // the newest entry comes first, as in the Dropbox log
        status = dateFormat.format(DateUtils.now()) + "\n\t" + item.replace("\n", "\n\t") + (status.length() > 0 ? "\n\n" + status : "");
        new SyncStateTask(this).post();
    }

    private void logResource(int resourceId)
    {
        logMessage(getContext().getString(resourceId));
    }

    private void logChanges(int titleResId, RecordSet changes)
    {
        logMessage(getContext().getString(titleResId) + ":\n" + String.format(getContext().getString(R.string.LOC_Sync_Log_SyncResultSummary),
                changes.bookings, changes.templates, changes.categories, changes.accounts,
                changes.persons, changes.groups, changes.shortcuts, changes.deleted));
    }

    private void logError(ServiceError error)
    {
        logMessage(String.format(Locale.US, "%s\nCode %d/%d", getContext().getString(R.string.LOC_Sync_Msg_ConnectionError),
                error.getCode(), error.getInnerError() != null ? error.getInnerError().getCode() : -1));
    }

    // Server calls

    private static class SyncFailure extends Exception
    {
        final ServiceError error;

        SyncFailure(ServiceError error)
        {
            this.error = error;
        }
    }

    private String getBaseUrl()
    {
        String host = getServerHost().trim();
        if(!host.contains("://"))
        {
            host = "https://" + host;
        }

        return host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
    }

    /**
     * Posts the request and returns the answer; a failed request gives httpErrorCode, an error answer its code.
     */
    private DateJsonObject post(String path, JSONObject request, int httpErrorCode) throws SyncFailure
    {
        String body;
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(getBaseUrl() + path).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");

            OutputStream out = connection.getOutputStream();
            out.write(request.toString().getBytes("UTF-8"));
            out.close();

            int responseCode = connection.getResponseCode();
            if(responseCode != HttpURLConnection.HTTP_OK)
            {
                throw new IOException("HTTP " + responseCode);
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while((n = in.read(chunk)) != -1)
            {
                buffer.write(chunk, 0, n);
            }
            in.close();
            body = buffer.toString("UTF-8");
        }
        catch(Exception e)
        {
            throw new SyncFailure(new ServiceError(httpErrorCode, e));
        }
        finally
        {
            if(connection != null)
            {
                connection.disconnect();
            }
        }

        DateJsonObject response;
        try
        {
            response = new DateJsonObject(body);
        }
        catch(Exception e)
        {
            throw new SyncFailure(new ServiceError(2003, e));
        }

        if(response.has("error"))
        {
            throw new SyncFailure(new ServiceError(response.optInt("error", 2003)));
        }

        return response;
    }

    private static String sha256Hex(String text) throws Exception
    {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
        StringBuilder result = new StringBuilder();
        for(byte b : hash)
        {
            result.append(String.format(Locale.US, "%02x", b));
        }

        return result.toString();
    }

    private JSONObject credentials() throws Exception
    {
        JSONObject request = new JSONObject();
        request.put("username", getUsername());
        request.put("password", AppSettings.getEncryptedPassword());
        request.put("client_id", AppSettings.getOrCreateClientId());

        return request;
    }

    /**
     * Checks user and password with the server. On success the salt and the hashed password are stored and the
     * manager counts as connected. The callback runs on the main thread.
     */
    public void authenticate(final SyncCallback callback)
    {
        new AsyncTask<Void, Void, ServiceError>()
        {
            @Override
            protected ServiceError doInBackground(Void... params)
            {
                try
                {
                    JSONObject saltRequest = new JSONObject();
                    saltRequest.put("username", getUsername());
                    String salt = post("/api/salt", saltRequest, 1001).optString("salt", null);
                    if(salt == null)
                    {
                        return new ServiceError(2003);
                    }

                    String hash = sha256Hex(salt + getPassword());

                    JSONObject request = new JSONObject();
                    request.put("username", getUsername());
                    request.put("password", hash);
                    request.put("client_id", AppSettings.getOrCreateClientId());
                    request.put("client_time", System.currentTimeMillis());
                    post("/api/authenticate", request, 2001);

                    AppSettings.setWebAppUserSalt(salt);
                    AppSettings.setWebAppEncryptedPassword(hash);
                    AppSettings.setAuthenticationTested(true);
                    return null;
                }
                catch(SyncFailure failure)
                {
                    return failure.error;
                }
                catch(Exception e)
                {
                    return new ServiceError(2003, e);
                }
            }

            @Override
            protected void onPostExecute(ServiceError error)
            {
                schedule();

                if(callback != null)
                {
                    callback.onResult(error == null, error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void synchronizeManually()
    {
        synchronize(false, null);
    }

    private boolean isOnWifi()
    {
        ConnectivityManager manager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;

        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Sends the local changes since the last sync date, applies the server's changes and stores the new sync date.
     * An automatic sync only runs with auto sync on (and on Wi-Fi when so set). Runs in the background; the
     * callback runs on the main thread, at once with (false, null) when no sync is started.
     */
    public synchronized void synchronize(final boolean automatic, final SyncCallback callback)
    {
        lastAttempt = DateUtils.now();

        if(syncing || !isConnected() || (automatic && (!isAutoSync() || (isWifiOnly() && !isOnWifi()))))
        {
            if(automatic)
            {
                schedule();
            }

            if(callback != null)
            {
                callback.onResult(false, null);
            }
            return;
        }

        canceled = false;
        setSyncing(true);

        new AsyncTask<Void, Void, ServiceError>()
        {
            @Override
            protected ServiceError doInBackground(Void... params)
            {
                return performSync();
            }

            @Override
            protected void onPostExecute(ServiceError error)
            {
                setSyncing(false);
                schedule();

                if(callback != null)
                {
                    callback.onResult(error == null && !canceled, error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private ServiceError performSync()
    {
        logResource(R.string.LOC_Sync_Log_SyncStarted);

        ServiceError error = null;
        try
        {
            DateJsonObject changes = new DateJsonObject(DatabaseManager.peekInstance().getChangesSince(AppSettings.getLastDbSyncDate()));
            JSONObject request = credentials();
            request.put("changes", changes);

            if(!canceled)
            {
                DateJsonObject response = post("/api/sync", request, 2001);

                if(!canceled)
                {
                    ReportState report = DatabaseManager.peekInstance().applyRemoteChanges(response);

                    if(report.getError() != null)
                    {
                        error = new ServiceError(2008, report.getError());
                    }
                    else
                    {
                        AppSettings.setLastDbSyncDate(report.getDate());

                        if(report.getForeignChanges().getTotal() == 0)
                        {
                            logResource(R.string.LOC_Sync_Log_LocalDataUnchanged);
                        }
                        else
                        {
                            logChanges(R.string.LOC_Sync_Log_SyncLocalToCloud, report.getForeignChanges());
                        }

                        if(report.getLocalChanges().getTotal() > 0)
                        {
                            logChanges(R.string.LOC_Sync_Log_SyncCloudToLocal, report.getLocalChanges());
                        }
                    }
                }
            }
        }
        catch(SyncFailure failure)
        {
            error = failure.error;
        }
        catch(Exception e)
        {
            error = new ServiceError(2008, e);
        }

        if(error != null)
        {
            logError(error);
        }
        else if(canceled)
        {
            logResource(R.string.LOC_Sync_Log_SyncCanceled);
        }

        logResource(R.string.LOC_Sync_Log_SyncCompleted);

        return error;
    }

    // Background sync through WebAppSyncService

    /**
     * Binds WebAppSyncService, which keeps the process alive while it runs an automatic sync, and unbinds it when
     * the sync is over. Does nothing while not connected or auto sync is off.
     */
    public void bindSyncService()
    {
        if(!isConnected() || !isAutoSync())
        {
            return;
        }

        final Context context = getContext().getApplicationContext();

        context.bindService(new Intent(context, WebAppSyncService.class), new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                final ServiceConnection connection = this;

                ((WebAppSyncService.LocalBinder)service).getService().startSync(new SyncCallback()
                {
                    @Override
                    public void onResult(boolean success, ServiceError error)
                    {
                        context.unbindService(connection);
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
