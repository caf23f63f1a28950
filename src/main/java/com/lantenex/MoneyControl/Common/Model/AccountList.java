/*
 * Keeps the shortcuts in memory in a map keyed by guid, loaded from the database when constructed
 * and kept in step with it afterwards. save either updates the stored instance or inserts a new
 * one, writes it to the database and then re-sorts the map by sort order. delete removes an entry
 * only after the database delete succeeds. Inserts, deletes and updates made from a different
 * instance post a matching notifier.
 */
package com.lantenex.MoneyControl.Common.Model;

import com.lantenex.util.ActivityAction;
import com.lantenex.util.OrderedMap;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class AccountList
{
    /**
     * Lookups by guid go through this map, while getByIndex follows its current order, which save
     * re-sorts by sort order.
     */
    private OrderedMap<UUID, Account> accounts;

    private DatabaseManager database;

    public int size()
    {
        return accounts.size();
    }

    public Account getByIndex(int index)
    {
        return accounts.valueAt(index);
    }

    public Account getById(UUID guid)
    {
        return accounts.get(guid);
    }

    /**
     * Posted after a shortcut has been removed from the map.
     */
    public final class DeleteNotifier extends ActivityAction
    {
        private Account account;

        public DeleteNotifier(Object sender, Account account)
        {
            super(sender);

            this.account = account;
        }
    }

    /**
     * Posted after a shortcut with a new guid has been added.
     */
    public final class InsertNotifier extends ActivityAction
    {
        private Account account;

        public InsertNotifier(Object sender, Account account)
        {
            super(sender);

            this.account = account;
        }
    }

    /**
     * Posted after field values have been copied into a stored shortcut.
     */
    public final class UpdateNotifier extends ActivityAction
    {
        private Account account;

        public UpdateNotifier(Object sender, Account account)
        {
            super(sender);

            this.account = account;
        }
    }

    public AccountList(DatabaseManager database)
    {
        this.database = database;

        List<Account> shortcuts = this.database.getShortcuts();

        this.accounts = new OrderedMap<UUID, Account>();

        for (Account account : shortcuts)
            this.accounts.put(account.getGuid(), account);
    }

    public void save(Account account)
    {
        if (account != null)
        {
            // Lookup is by guid, so a copy made with Account.copy finds the stored instance.
            Account set = accounts.get(account.getGuid());

            if (set != null)
            {
                // Values are copied into the stored instance so objects that already hold it see
                // the change. When the caller passes the stored instance itself, nothing is copied
                // and no notifier is posted, but it is still written to the database.
                if (set != account)
                {
                    set.setName        (account.getName        ());
                    set.setBalance     (account.getBalance     ());
                    set.setAccountType(account.getAccountType());
                    set.setNote        (account.getNote        ());
                    set.setAccount     (account.getAccount     ());
                    set.setCategory    (account.getCategory    ());
                    set.setCounterparty(account.getCounterparty());
                    set.setGroup       (account.getGroup       ());
                    set.setPerson      (account.getPerson      ());
                    set.setSortOrder   (account.getSortOrder   ());

                    new UpdateNotifier(this, account).post();
                }
            }
            else
            {
                // An unknown guid stores the caller's own object, so later edits to it change this
                // list's entry directly.
                set = account;

                accounts.put(set.getGuid(), set);

                new InsertNotifier(this, set).post();
            }

            database.saveShortcut(set);
        }

        // The sort runs on every call, even when account is null; for example, sort orders 3, 1, 2
        // come back by index as 1, 2, 3.
        accounts.sortByValue(new Comparator()
        {
            private int compareBySortOrder(Account l, Account r)
            {
                // Explicit comparisons are used instead of subtraction, so very large or very
                // small sort orders cannot overflow int.
                return l.getSortOrder() == r.getSortOrder() ? 0 : l.getSortOrder() < r.getSortOrder() ? -1  : 1;
            }

            @Override
            public int compare(Object lhs, Object rhs) {
                return compareBySortOrder((Account) lhs, (Account) rhs);
            }
        });
    }

    public boolean delete(Account account)
    {
        if (account != null)
        {
            Account set = accounts.get(account.getGuid());

            if (set != null)
            {
                // The map and the notifier change only when the database delete succeeds. On
                // failure false is returned, as it is for a null or unknown account.
                if (database.deleteShortcut(set))
                {
                    accounts.remove(set.getGuid());

                    new DeleteNotifier(this, set).post();

                    return true;
                }
            }
        }

        return false;
    }
}
