/*
 * Shows the accounts page. A background AccountsLoader reads every account from the database's
 * account cache, asks the transaction ledger for each balance and groups the results into three
 * titled sections, which AccountsAdapter draws as rows with a name, an icon and an amount. The
 * inherited LoadingFragment cycle drives the work: refresh starts a new loader, buildItems
 * replaces the adapter field on the worker thread, and bindData attaches that adapter once the
 * view exists. Category and ledger events request a reload. Sync and backup notices reload only
 * while the page is showing and otherwise mark it stale.
 */
package com.lantenex.MoneyControl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lantenex.MoneyControl.Common.Model.Category;
import com.lantenex.MoneyControl.Common.Model.CategoryList;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.TransactionLedger;
import com.lantenex.MoneyControl.UI.Auxillary.ListSection;
import com.lantenex.MoneyControl.UI.Auxillary.MoneyFormat;
import com.lantenex.MoneyControl.UI.Auxillary.SectionListAdapter;
import com.lantenex.MoneyControl.UI.BookingEditor.BookingEditorLauncher;
import com.lantenex.MoneyControl.UI.BookingEditor.EditorMode;
import com.lantenex.MoneyControl.UI.Settings.SettingsActivity;
import com.lantenex.util.LogHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class AccountsFragment extends LoadingFragment implements MainActivity.PageLifecycle {

    private ListView accountsList;

    private AccountsAdapter adapter;

    private MenuItem settingsItem;
    private MenuItem addTransferItem;
    private MenuItem addEntryItem;
    private Menu optionsMenu;

    /**
     * Registering with EventBus here lets the onEvent methods receive events from construction
     * onwards, even before onCreate or any view exists.
     */
    public AccountsFragment() {
        setHasOptionsMenu(true);
        EventBus.getDefault().register(this);
    }

    @Override
    protected boolean hasContent() {
        return true;
    }

    @Override
    public void deactivate() {
        // Clearing stale after leaving means the next activate reloads only if an event called
        // markStale while the page was hidden.
        super.deactivate();
        markFresh();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        LogHelper.logChunked("AccountsFragment: onCreateOptionsMenu");
        inflater.inflate(R.menu.menu_main__accounts, menu);
        // The found items are kept so that onOptionsItemSelected can compare by identity. Any
        // other item returns false, which leaves it to other handlers.
        optionsMenu = menu;
        if (optionsMenu != null) {
            LogHelper.logChunked("AccountsFragment: onCreateOptionsMenu - optionsMenu != null");
            settingsItem = optionsMenu.findItem(R.id.accounts_action_settings);
            addEntryItem = optionsMenu.findItem(R.id.accounts_action_add_entry);
            addTransferItem = optionsMenu.findItem(R.id.accounts_action_add_transfer);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogHelper.logChunked("AccountsFragment: onOptionsItemSelected");
        boolean handled = true;

        if (item == settingsItem) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            intent.putExtra("ACCOUNT_SETTINGS_ONLY_EXTRA", true);
            startActivity(intent);
        } else if (item == addEntryItem) {
            new BookingEditorLauncher().startEditor(getActivity(), EditorMode.NewExpense, null);
        } else if (item == addTransferItem) {
            new BookingEditorLauncher().startEditor(getActivity(), EditorMode.Transfer, null);
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    protected LoadingFragment.LoadTask createLoadTask() {
        return new AccountsLoader();
    }

    @Override
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment__main__accounts, container, false);
        // With emptyView null, showEmpty changes nothing. Since hasContent is always true, every
        // finished load shows the list.
        progressBar = (ProgressBar) view.findViewById(R.id.activityProgressBar);
        emptyView = null;

        accountsList = (ListView) view.findViewById(R.id.accounts_root_container);
        // Setting the list as container lets showLoading and showContent hide or show it around
        // each load.
        this.container = accountsList;

        return view;
    }

    @Override
    protected void bindData() {
        // A load can finish before the view exists. In that case onCreateView calls bindData again
        // later, because onLoadComplete set dataPending.
        if(viewCreated) {
            accountsList.setAdapter(adapter);
        }
    }

    @Override
    protected void onLoad(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
    }

    /**
     * requestRefresh posts the reload to the UI thread when the page is active, so EventBus may
     * deliver these events on any posting thread.
     */
    public void onEvent(CategoryList.CategoryUpdatedEvent e) {
        requestRefresh();
    }

    public void onEvent(CategoryList.CategoryRemovedEvent e) {
        requestRefresh();
    }

    public void onEvent(CategoryList.CategoryAddedEvent e) {
        requestRefresh();
    }

    public void onEvent(TransactionLedger.UpdateEvent e) {
        requestRefresh();
    }

    public void onEvent(TransactionLedger.DeleteEvent e) {
        requestRefresh();
    }

    public void onEvent(TransactionLedger.InsertEvent e) {
        requestRefresh();
    }

    /**
     * Unlike the handlers above, sync and backup notices call refresh directly on the posting
     * thread, and only while the page is active.
     */
    public void onEvent(DatabaseManager.SyncNotifyTask e) {
        refreshIfVisible();
    }

    public void onEvent(DatabaseManager.BackupNotifyTask e) {
        refreshIfVisible();
    }

    /**
     * createLoadTask builds a new loader for every load, so the lists start empty each time. The
     * fields are written on the worker thread and read by buildItems on the same thread.
     */
    private class AccountsLoader extends LoadingFragment.LoadTask {

        private List<AccountBalance> paymentAccounts;

        private List<AccountBalance> savingsAccounts;

        private double paymentTotal;

        private double savingsTotal;

        private double totalBalance;

        private AccountsLoader() {
            paymentAccounts = new ArrayList<AccountBalance>();
            savingsAccounts = new ArrayList<AccountBalance>();
        }

        /**
         * A null list produces a section that has only a title and a total, with no rows.
         */
        private void addSection(List<AccountBalance> list, int titleResId, double total, List<ListSection<AccountBalance>> items) {
            ListSection<AccountBalance> section = new ListSection<>();
            if(list != null) {
                section.addAll(list);
            }
            section.setTitle(getString(titleResId));
            section.setTotal(total);
            items.add(section);
        }

        @Override
        protected void loadData() {
            // Only the totals are reset. The lists stay correct because each loader instance runs
            // a single time.
            paymentTotal = 0;
            savingsTotal = 0;

            for(Category c : DatabaseManager.peekInstance().getAccountCache().getAll()) {
                double balance = DatabaseManager.peekInstance().getTransactionLedger().getTotal(c.getId());

                // Accounts whose flag bit 0 is clear go to the payment section, and those with it
                // set go to savings. For example, payment balances of 100 and 50 with one savings
                // balance of 200 give paymentTotal 150 and savingsTotal 200.
                if(!c.getFlags().isSet(0)) {
                    paymentAccounts.add(new AccountBalance(c, balance));
                    paymentTotal += balance;
                } else {
                    savingsAccounts.add(new AccountBalance(c, balance));
                    savingsTotal += balance;
                }
            }

            // The first section's total is the ledger total for
            // TransactionLedger.defaultAccountId, not a sum of the two lists.
            totalBalance = DatabaseManager.peekInstance().getTransactionLedger().getTotal(TransactionLedger.defaultAccountId);
        }

        @Override
        protected void buildItems() {
            List<ListSection<AccountBalance>> items = new ArrayList<>();

            addSection(null, R.string.LOC_Common_NoAccount, totalBalance, items);
            addSection(paymentAccounts, R.string.LOC_Common_PaymentAccounts, paymentTotal, items);
            addSection(savingsAccounts, R.string.LOC_Common_SavingsAccounts, savingsTotal, items);

            // The adapter is created on the worker thread and stored in the fragment's field.
            // bindData reads it on the UI thread after onPostExecute.
            adapter = new AccountsAdapter(getActivity(), items);
        }
    }

    /**
     * Follows the holder pattern. newItemView inflates a row, createHolder caches that row's two
     * text views, and bindView fills them for each AccountBalance.
     */
    private static class AccountsAdapter extends SectionListAdapter<AccountsFragment.AccountBalance> {

        public AccountsAdapter(Context context, List<ListSection<AccountsFragment.AccountBalance>> data) {
            super(context, data);
        }

        @Override
        public View newItemView(ViewGroup parent) {
            return inflater.inflate(R.layout.listitem__accountvalue, parent, false);
        }

        @Override
        public Object createHolder(View view) {
            ViewHolder v = new ViewHolder();
            v.detailText = (TextView)view.findViewById(R.id.detailTextView);
            v.valueText = (TextView)view.findViewById(R.id.valueTextView);
            return v;
        }

        @Override
        public void bindView(Object viewHolder, final AccountsFragment.AccountBalance account) {
            ViewHolder v = (ViewHolder)viewHolder;
            v.detailText.setText(account.getAccount().getName());

            // The icon is looked up from the account's icon GUID and drawn at the start of the
            // name. The zeros leave the other three sides without drawables.
            int iconId = DatabaseManager.peekInstance().getIconResId(account.getAccount().getIconGuid());
            v.detailText.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
            MoneyFormat.showAmount(account.getBalance(), v.valueText, false, false);
        }

        static class ViewHolder {
            TextView detailText;
            TextView valueText;
        }
    }

    /**
     * Pairs an account with the balance read during the load, so rows show that snapshot until the
     * next load. toString yields the account name.
     */
    public class AccountBalance {
        private Category account;
        private double balance;

        public AccountBalance(Category item, double balance) {
            this.account = item;
            this.balance = balance;
        }

        public Category getAccount() {
            return account;
        }

        public double getBalance() {
            return balance;
        }

        @Override
        public String toString() {
            return account.getName();
        }
    }
}
