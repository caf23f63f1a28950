/*
 * Gives each page a shared load cycle. refresh checks that the data is ready, shows the progress
 * bar and starts a new LoadTask on the thread pool. The task runs loadData and then buildItems on
 * a worker thread, and onPostExecute calls onLoadComplete, which binds the data and shows the
 * content or the empty view. The visible and stale flags let a hidden page put off reloading until
 * activate. dataPending and viewCreated cover both orders in which view creation and load
 * completion can happen. Subclasses provide createLoadTask, createView and bindData, and they
 * assign the views that the show methods toggle.
 */
package com.lantenex.MoneyControl;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.enums.DatabaseLoadState;
import com.lantenex.MoneyControl.Common.Model.enums.LoadState;

/**
 * Base page that shows a progress bar while a LoadTask runs in the background, then the content or
 * the empty view. Loading waits until the database, and with requiresModel the transaction ledger,
 * reports Loaded.
 */
public abstract class LoadingFragment extends Fragment implements DatabaseLoadState.StateChangeListener, MainActivity.PageLifecycle {

    /**
     * Each flag allows only one one-shot listener per wait, so repeated refresh calls during a
     * wait do not add more.
     */
    private boolean waitingForModel;
    private boolean waitingForAccounts;

    protected ProgressBar progressBar;
    protected ViewGroup container;
    protected View emptyView;

    protected boolean requiresModel;

    /**
     * Set when a load finishes and cleared by refresh. It lets onCreateView bind data that was
     * built before the view existed.
     */
    protected boolean dataPending = false;
    protected boolean viewCreated = false;

    /**
     * stale starts true, so the first activate always loads. modelLoaded records whether the
     * database last reported Loaded.
     */
    private boolean visible = false;
    private boolean stale = true;
    private boolean modelLoaded;

    /**
     * Holds the most recent task. startLoad replaces it, and cancelLoadTask waits on it.
     */
    LoadTask loadTask;


    /**
     * finished starts true and is set true again in doInBackground's finally block and in
     * onCancelled. A task that never ran, or has already ended, therefore passes the wait at once.
     */
    private void cancelLoadTask() {
        if(loadTask != null) {
            loadTask.cancel(true);

            // block until the running task reports that it has finished
            while(true) {
                if(loadTask.isFinished()) {
                    break;
                }
            }
        }
    }

    /**
     * Subclasses return false to show emptyView instead of the container after a load.
     */
    protected boolean hasContent() {
        return true;
    }

    /**
     * Called from onDestroyView before viewCreated is cleared.
     */
    protected void clearViews() {

    }

    public boolean isActive() {
        return visible;
    }

    protected void markStale() {
        stale = true;
    }

    protected void markFresh() {
        stale = false;
    }

    @Override
    public void activate() {
        // Only markFresh clears stale, so without a subclass calling it, every activate reloads.
        visible = true;

        if(stale) {
            refresh();
        }
    }

    protected void refresh() {
        // While the data is not ready, only the progress bar is shown. The listener that
        // isDataReady registers calls refresh again when the state becomes Loaded.
        if (!isDataReady()) {
            showLoading();
            return;
        }

        // Clearing dataPending keeps a view created during this load from binding the previous
        // result.
        dataPending = false;
        showLoading();
        startLoad();
    }

    /**
     * Calls refresh on the current thread. requestRefresh below posts it to the UI thread instead.
     */
    protected void refreshIfVisible() {
        if (isActive()) {
            refresh();
        } else {
            markStale();
        }
    }

    protected void refreshOnUiThread() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    protected void requestRefresh() {
        if(!isActive()) {
            markStale();
        } else {
            refreshOnUiThread();
        }
    }

    /**
     * Runs on the UI thread through onPostExecute. If no view exists yet, only dataPending
     * matters, and onCreateView binds the data later.
     */
    protected void onLoadComplete() {
        dataPending = true;
        bindData();
        if (viewCreated) {
            if (hasContent()) {
                showContent();
            } else {
                showEmpty();
            }
        }
    }

    // when the data is not available yet, a one-shot listener triggers a refresh once it is
    protected boolean isDataReady() {
        // Readiness is checked in two stages: first the database load state, then, if
        // requiresModel is set, the ledger state. For example, while the database is loading, a
        // listener is registered and false is returned. Later, Loaded removes the listener, clears
        // the flag and calls refresh, which enters this method again and moves on to the ledger
        // check.
        if (DatabaseManager.peekInstance().getLoadState() != DatabaseLoadState.Loaded) {
            if (!waitingForModel) {
                waitingForModel = true;
                DatabaseLoadState.StateChangeListener l = new DatabaseLoadState.StateChangeListener() {
                    @Override
                    public void onStateChanged(DatabaseManager manager, DatabaseLoadState newState, DatabaseLoadState oldState) {
                        if (newState == DatabaseLoadState.Loaded) {
                            // The listener removes itself before calling refresh, so it fires only
                            // once per wait.
                            DatabaseManager.peekInstance().removeLoadStateListener(this);
                            waitingForModel = false;
                            refresh();
                        }
                    }
                };
                DatabaseManager.peekInstance().addLoadStateListener(l);

                // Checking again after registering covers a change to Loaded that came before the
                // listener was added. The recursion then goes on to the transaction ledger check.
                if (DatabaseManager.peekInstance().getLoadState() == DatabaseLoadState.Loaded) {
                    DatabaseManager.peekInstance().removeLoadStateListener(l);
                    waitingForModel = false;
                    return isDataReady();
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else if (requiresModel && DatabaseManager.peekInstance().getTransactionLedger().getState() != LoadState.Loaded) {
            if(!waitingForAccounts) {
                waitingForAccounts = true;
                LoadState.LoadStateListener l = new LoadState.LoadStateListener() {

                    @Override
                    public void onLoadStateChanged(Object caller, LoadState newState) {
                        if (newState == LoadState.Loaded) {
                            DatabaseManager.peekInstance().getTransactionLedger().removeListener(this);
                            waitingForAccounts = false;
                            refresh();
                        }
                    }
                };

                DatabaseManager.peekInstance().getTransactionLedger().addListener(l);

                if(DatabaseManager.peekInstance().getTransactionLedger().getState() == LoadState.Loaded) {
                    DatabaseManager.peekInstance().getTransactionLedger().removeListener(l);
                    waitingForAccounts = false;
                    return isDataReady();
                } else {
                    return false;
                }


            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Each view is checked for null because a subclass may leave one unset, as a page without an
     * empty view does.
     */
    protected void showLoading() {
        if(container != null) {
            container.setVisibility(View.GONE);
        }
        if(emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void showContent() {
        // With no container, nothing changes here, so the progress bar stays visible.
        if(container != null) {
            container.setVisibility(View.VISIBLE);
            if(emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = createView(inflater, container, savedInstanceState);
        // viewCreated is set before binding so that a subclass's bindData guard lets the adapter
        // through.
        viewCreated = true;

        if(dataPending) {
            bindData();
            if(hasContent()) {
                showContent();
            } else {
                showEmpty();
            }
        } else {
            showLoading();
        }

        return view;
    }

    @Override
    public void deactivate() {
        visible = false;

    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The initial state is taken before the listener is added, so onStateChanged sees only
        // later changes. The onLoad hook runs last.
        modelLoaded = DatabaseManager.peekInstance().getLoadState() == DatabaseLoadState.Loaded;
        DatabaseManager.peekInstance().addLoadStateListener(this);
        onLoad(savedInstanceState);
    }

    @Override
    public void onStateChanged(DatabaseManager manager, DatabaseLoadState newState, DatabaseLoadState oldState) {
        if(newState == DatabaseLoadState.Loaded) {
            // A change to Loaded while the page is hidden marks it stale, so the next activate
            // reloads. While the page is visible, any waiting refresh is resumed by isDataReady's
            // own listener instead.
            if(!modelLoaded && !isActive()) {
                markStale();
            }

            modelLoaded = true;
        } else {
            modelLoaded = false;
        }
    }

    protected void showEmpty() {
        // Without emptyView, nothing changes and the progress bar stays visible.
        if(emptyView != null) {

            if(container != null) {
                container.setVisibility(View.GONE);
            }
            emptyView.setVisibility(View.VISIBLE);
            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    protected void onLoad(Bundle savedInstanceState) {

    }

    protected void startLoad() {
        // A new task is created each time because an AsyncTask executes only once.
        // THREAD_POOL_EXECUTOR lets it run alongside other AsyncTasks instead of waiting on the
        // serial default.
        cancelLoadTask();
        loadTask = createLoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected abstract LoadingFragment.LoadTask createLoadTask();

    protected abstract View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected abstract void bindData();

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        clearViews();
        // After this, a finishing load only sets dataPending and shows nothing until a new view is
        // created.
        viewCreated = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the load-state listener that onCreate registered.
        DatabaseManager.peekInstance().removeLoadStateListener(this);
        // A load still running needs the fragment's context, which goes once the fragment detaches.
        cancelLoadTask();
    }

    /**
     * An inner class, so loadData and buildItems can use the fragment's fields and methods. One
     * instance serves one load.
     */
    protected abstract class LoadTask extends AsyncTask<Void, Void, Void> {

        /**
         * volatile because the worker thread writes the flag and the thread running cancelLoadTask
         * reads it.
         */
        protected volatile boolean finished = true;

        @Override
        protected final Void doInBackground(Void... voids) {
            finished = false;
            try {
                loadData();
                buildItems();
            } finally {
                // Setting the flag in finally means a throwing loadData or buildItems still ends
                // the wait in cancelLoadTask.
                finished = true;
            }
            return null;
        }

        protected abstract void loadData();

        @Override
        protected void onPostExecute(Void aVoid) {
            onLoadFinished(aVoid);
        }

        protected void onLoadFinished(Void aVoid) {
            onLoadComplete();
        }

        protected abstract void buildItems();

        public boolean isFinished() {
            return finished;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            finished = true;
        }
    }
}
