/*
 * Keeps the picker's settings in fields, filled from XML attributes at construction or through the
 * setters, and none of the setters redraws the button. Every draw pass calls refreshDisplay, which
 * works out the selection to show from the stored type, the chosen Category and the allow flags.
 * It then pushes a new title and icon onto the button only when they differ. A click opens a
 * BookingDetailDialog seeded with the current state; the pick result is written back, shown at
 * once and then passed to any registered OnPickedListener. The hosting Context must be a
 * FragmentActivity.
 */
package com.lantenex.MoneyControl.UI.Auxillary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.widget.Button;

import com.lantenex.MoneyControl.Common.Model.Category;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.enums.GroupingType;
import com.lantenex.MoneyControl.R;
import com.lantenex.util.CommonUtils;

/**
 * This button displays the currently selected booking detail, or the configured title when it is set to Any or None.
 * Clicking it opens a dialog to pick another selection.
 */
public class BookingDetailPicker extends Button {

    /**
     * Title and icon last pushed to the button; refreshDisplay compares against them so it touches
     * the button only on a change. They start as null and 0, so the first refresh that yields a
     * title or a non-zero icon applies it.
     */
    String currentTitle;
    int iconResource;

    private Context context;
    private GroupingType detailType;
    private SelectionType selectionType;
    private boolean allowNoneSelection;
    private String noneSelectionTitle;
    private boolean allowAnySelection;
    private String anySelectionTitle;
    private boolean useSubsetFlag;
    private boolean subsetFlagValue;
    private boolean showTrueSubsetFirst;
    private Category selectionDetail;
    private OnPickedListener onPickedListener;


    public BookingDetailPicker(Context context) {
        super(context);

        readAttributes(context, null);
    }

    public BookingDetailPicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    public BookingDetailPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs);
    }

    /**
     * Resolves the effective type into a local copy and leaves the selectionType field alone, so
     * the requested type still goes to the dialog even when the display falls back.
     */
    private void refreshDisplay() {

        String previousTitle = currentTitle;
        int previousIcon = iconResource;

        SelectionType selectionType = this.selectionType;
        // A concrete detail forces the Detail display whatever type was requested.
        if (selectionDetail != null && selectionType != SelectionType.Detail) {
            selectionType = SelectionType.Detail;
        }

        // With neither None nor Any allowed, only Detail can be shown, even if the field asks for
        // None or Any.
        if (!allowNoneSelection && !allowAnySelection) {
            selectionType = SelectionType.Detail;
        }

        // Without a detail and with None allowed, any type other than None, or than Any while Any
        // is allowed, falls back to None. Example: detail null, allowNone true, allowAny false,
        // field Any gives None.
        if (selectionDetail == null && allowNoneSelection && (selectionType != SelectionType.None && !(selectionType == SelectionType.Any && allowAnySelection))) {
            selectionType = SelectionType.None;
        }

        if (selectionType == SelectionType.None) {
            this.currentTitle = noneSelectionTitle;
            this.iconResource = R.drawable.image__noselection;
            if (this.currentTitle != null) {
                // The none title also marks account transfers: when it matches the draft or
                // deposit string, the outgoing or incoming transfer icon replaces the no-selection
                // icon.
                if (this.currentTitle.equals(this.context.getString(R.string.LOC_AccountTransfer_Draft))) {
                    this.iconResource = R.drawable.image__accounttransfer_out;
                } else if (this.currentTitle.equals(this.context.getString(R.string.LOC_AccountTransfer_Deposit))) {
                    this.iconResource = R.drawable.image__accounttransfer_in;
                }
            }
        } else if (selectionType == SelectionType.Any) {
            this.currentTitle = anySelectionTitle;
            this.iconResource = R.drawable.image__questionmark;
        } else if (selectionDetail != null) {
            this.currentTitle = selectionDetail.getName();
            this.iconResource = DatabaseManager.peekInstance().getIconResId(selectionDetail.getIconGuid());
        } else if (detailType == GroupingType.Category) {
            this.currentTitle = this.context.getString(R.string.LOC_Category_General);
            this.iconResource = R.drawable.image__pricetag;
        }

        // onDraw calls this on every pass, so these guards keep an unchanged state from setting
        // the drawable or text again.
        if (this.iconResource != previousIcon) {
            this.setCompoundDrawablesWithIntrinsicBounds(iconResource, 0, 0, 0);
        }

        if (!CommonUtils.equalsNullSafe(currentTitle, previousTitle)) {
            this.setText(currentTitle);
        }
    }

    /**
     * With attrs null, as from the single-argument constructor, every option keeps its Java
     * default: null types and all flags false. refreshDisplay then forces Detail and, with no
     * detail and a null detailType, shows nothing.
     */
    private void readAttributes(Context context, AttributeSet attrs) {

        this.context = context;

        if (attrs != null) {
            TypedArray t = context.obtainStyledAttributes(attrs, R.styleable.BookingDetailPicker);

            this.detailType = GroupingType.fromCode(t.getInt(R.styleable.BookingDetailPicker_detailType, 0));
            this.selectionType = SelectionType.fromCode(t.getInt(R.styleable.BookingDetailPicker_selectionType, 0));
            this.allowNoneSelection = t.getBoolean(R.styleable.BookingDetailPicker_allowNoneSelection, false);
            this.noneSelectionTitle = t.getString(R.styleable.BookingDetailPicker_noneSelectionTitle);
            this.allowAnySelection = t.getBoolean(R.styleable.BookingDetailPicker_allowAnySelection, false);
            this.anySelectionTitle = t.getString(R.styleable.BookingDetailPicker_anySelectionTitle);
            this.useSubsetFlag = t.getBoolean(R.styleable.BookingDetailPicker_useSubsetFlag, false);
            this.subsetFlagValue = t.getBoolean(R.styleable.BookingDetailPicker_subsetFlagValue, false);
            this.showTrueSubsetFirst = t.getBoolean(R.styleable.BookingDetailPicker_showTrueSubsetFirst, false);

            t.recycle();
        }
    }

    public boolean getAllowAnySelection() {
        return allowAnySelection;
    }

    public boolean getAllowNoneSelection() {
        return allowNoneSelection;
    }

    public String getAnySelectionTitle() {
        return anySelectionTitle;
    }

    public GroupingType getDetailType() {
        return detailType;
    }

    public String getNoneSelectionTitle() {
        return noneSelectionTitle;
    }

    public Category getSelectionDetail() {
        return selectionDetail;
    }

    public SelectionType getSelectionType() {
        return selectionType;
    }

    public boolean getShowTrueSubsetFirst() {
        return showTrueSubsetFirst;
    }

    public boolean getSubsetFlagValue() {
        return subsetFlagValue;
    }

    public boolean getUseSubsetFlag() {
        return useSubsetFlag;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Refreshing here means setter changes appear on the next draw, not at once.
        refreshDisplay();
        super.onDraw(canvas);
    }

    @Override
    public boolean performClick() {
        super.performClick();

        FragmentActivity activity = (FragmentActivity) context;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();

        // The dialog gets the stored selectionType field, not the type resolved for display, plus
        // the current detail, allow and subset settings.
        BookingDetailDialog dialog = BookingDetailDialog.newInstance(detailType, selectionType, selectionDetail, allowNoneSelection, noneSelectionTitle, allowAnySelection, anySelectionTitle, useSubsetFlag, subsetFlagValue);
        // The inner listener ignores its source argument; it stores and displays the pick first,
        // then reports this picker as the source to the outer listener.
        dialog.setOnPickedListener(new OnPickedListener() {
            @Override
            public void onPicked(BookingDetailPicker source, DetailSelection selection) {

                selectionType = selection.getSelectionType();
                selectionDetail = selection.getDetail();

                refreshDisplay();

                if (onPickedListener != null) {
                    onPickedListener.onPicked(BookingDetailPicker.this, selection);
                }
            }
        });
        dialog.show(transaction, "picker");

        return false;
    }

    public void setAllowAnySelection(boolean allowAnySelection) {
        this.allowAnySelection = allowAnySelection;
    }

    public void setAllowNoneSelection(boolean allowNoneSelection) {
        this.allowNoneSelection = allowNoneSelection;
    }

    public void setAnySelectionTitle(String anySelectionTitle) {
        this.anySelectionTitle = anySelectionTitle;
    }

    public void setDetailType(GroupingType type) {
        this.detailType = type;
    }

    public void setNoneSelectionTitle(String noneSelectionTitle) {
        this.noneSelectionTitle = noneSelectionTitle;
    }

    public void setOnPickedListener(OnPickedListener onPickedListener) {
        this.onPickedListener = onPickedListener;
    }

    public void setSelectionDetail(Category selectionDetail) {
        this.selectionDetail = selectionDetail;
    }

    public void setSelectionType(SelectionType selectionType) {
        this.selectionType = selectionType;
    }

    public void setShowTrueSubsetFirst(boolean showTrueSubsetFirst) {
        this.showTrueSubsetFirst = showTrueSubsetFirst;
    }

    public void setSubsetFlagValue(boolean subsetFlagValue) {
        this.subsetFlagValue = subsetFlagValue;
    }

    public void setUseSubsetFlag(boolean useSubsetFlag) {
        this.useSubsetFlag = useSubsetFlag;
    }

    /**
     * Called after the picker has already stored and displayed the new selection.
     */
    public interface OnPickedListener {
        void onPicked(BookingDetailPicker source, DetailSelection selection);
    }
}
