package com.lantenex.MoneyControl.Common.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.util.LogHelper;

/**
 * Purchase state and trial limits. The purchases are the encrypted flags AppSettings stores:
 * all-in-one bundle (PAI_AIOB), premium upgrade (PAI_PU), report extension (PAI_RepEX),
 * recurring extension (PAI_RecEX, also granted by PAI_RecEXPromo) and web-app sync (PAI_SW).
 * <ul>
 * <li>full version: bundle or premium upgrade; lifts the booking limit, shortcuts and
 * attachments;</li>
 * <li>pro (reports): bundle or report extension; lifts the 15-row report limit;</li>
 * <li>recurring: full version or recurring extension; lifts the template limit.</li>
 * </ul>
 * Billing is a stand-in: there is no store connection, prices are unknown (null) and every
 * purchase is answered as not paid, so the flags stay as they are.
 */
public class AppSettings2 {
    /** Trial: bookings (without template) per budget month. Not given in the tree; chosen here. */
    public static final int TRIAL_BOOKINGS_PER_MONTH = 25;
    /** Trial: number of recurring templates. Not given in the tree; chosen here. */
    public static final int TRIAL_RECURRING_TEMPLATES = 5;

    private static AppSettings2 instance;
    private Context context;

    public interface IAPListener {
        void onPurchaseStateChanged();
    }

    public static synchronized AppSettings2 getInstance() {
        if (instance == null)
            instance = new AppSettings2();
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    // Purchase state

    public boolean isAllInOneBundlePurchased() {
        return AppSettings.isPaiAiob();
    }

    public boolean isPremiumUpgradePurchased() {
        return AppSettings.isPaiPu();
    }

    public boolean isReportExtensionPurchased() {
        return AppSettings.isPaiRepEx();
    }

    /** The recurring (interval) extension. */
    public boolean isIvPurchased() {
        return AppSettings.isPaiRecEx();
    }

    /** The web-app sync subscription. */
    public boolean isSwPurchased() {
        return AppSettings.isPaiSw();
    }

    public boolean isFullVersion() {
        return isAllInOneBundlePurchased() || isPremiumUpgradePurchased();
    }

    public boolean isPurchased() {
        return isFullVersion();
    }

    public boolean isPro() {
        return isAllInOneBundlePurchased() || isReportExtensionPurchased();
    }

    public boolean isProVersion() {
        return isPro();
    }

    // Trial limits

    /** True without the full version once the current budget month holds the trial number of bookings. */
    public boolean isBookingLimitReached() {
        if (isFullVersion())
            return false;
        DatabaseManager db = DatabaseManager.peekInstance();
        return db != null && db.countMonthlyBookings() >= TRIAL_BOOKINGS_PER_MONTH;
    }

    /** True without full version or recurring extension once the trial number of templates exists. */
    public boolean isRecurringLimitReached() {
        if (isFullVersion() || isIvPurchased() || AppSettings.isPaiRecExPromo())
            return false;
        DatabaseManager db = DatabaseManager.peekInstance();
        return db != null && db.countTemplates() >= TRIAL_RECURRING_TEMPLATES;
    }

    // Store stand-in

    /** Prices come from the store; without one they are unknown. */
    public String getAllInOneBundlePrice() {
        return null;
    }

    public String getPremiumUpgradePrice() {
        return null;
    }

    public String getReportExtensionPrice() {
        return null;
    }

    public String getIvPrice() {
        return null;
    }

    public String getSwPrice() {
        return null;
    }

    public void purchaseAllInOneBundle(Activity activity, IAPListener listener) {
        purchase("AllInOneBundle", listener);
    }

    public void purchasePremiumUpgrade(Activity activity, IAPListener listener) {
        purchase("PremiumUpgrade", listener);
    }

    public void purchaseReportExtension(Activity activity, IAPListener listener) {
        purchase("ReportExtension", listener);
    }

    public void purchaseIv(Activity activity, IAPListener listener) {
        purchase("Iv", listener);
    }

    public void purchaseSw(Activity activity, IAPListener listener) {
        purchase("Sw", listener);
    }

    /** No store flow is started, so no activity result belongs to this class. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** The stand-in store answers "not paid": no flag changes, and the listener re-reads the state. */
    private void purchase(String item, IAPListener listener) {
        LogHelper.logChunked("AppSettings2 - purchase " + item + ": store stand-in, not paid");
        if (listener != null)
            listener.onPurchaseStateChanged();
    }
}
