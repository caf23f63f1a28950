/*
 * Runs as a single-choice list dialog for a detail picker. newInstance packs every option into the
 * fragment arguments, turning types into int codes and the selected detail into its id string.
 * onCreateDialog rebuilds the dialog from those arguments alone: it builds the None and Any rows
 * and the cached details into one list, finds the row to check and renders each row with its title
 * and icon. A tap sends the row's DetailSelection to the listener. The listener lives only in a
 * field and is not stored in the arguments.
 */
package com.lantenex.MoneyControl.UI.Auxillary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lantenex.MoneyControl.Common.Model.Category;
import com.lantenex.MoneyControl.Common.Model.CategoryList;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.enums.GroupingType;
import com.lantenex.MoneyControl.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick a category, account, person or group for a BookingDetailPicker. The list
 * offers None and Any first when they are allowed, then the details of the type from the
 * DatabaseManager caches. With the subset flag in use, only the details whose flag 0 equals the
 * subset value are listed. A tap reports the pick and closes the dialog.
 */
public class BookingDetailDialog extends DialogFragment {

    /**
     * Keys of the arguments Bundle, written by newInstance and read back in onCreateDialog.
     */
    private static final String ARG_DETAIL_TYPE = "detailType";
    private static final String ARG_SELECTION_TYPE = "selectionType";
    private static final String ARG_SELECTION_GUID = "selectionGuid";
    private static final String ARG_ALLOW_NONE = "allowNone";
    private static final String ARG_NONE_TITLE = "noneTitle";
    private static final String ARG_ALLOW_ANY = "allowAny";
    private static final String ARG_ANY_TITLE = "anyTitle";
    private static final String ARG_USE_SUBSET_FLAG = "useSubsetFlag";
    private static final String ARG_SUBSET_FLAG_VALUE = "subsetFlagValue";

    private BookingDetailPicker.OnPickedListener onPickedListener;

    public static BookingDetailDialog newInstance(GroupingType detailType, SelectionType selectionType, Category selectionDetail,
                                                  boolean allowNoneSelection, String noneSelectionTitle,
                                                  boolean allowAnySelection, String anySelectionTitle,
                                                  boolean useSubsetFlag, boolean subsetFlagValue) {
        BookingDetailDialog dialog = new BookingDetailDialog();

        Bundle args = new Bundle();
        // A null detail type is stored as Category, and a null selection type is stored as None.
        args.putInt(ARG_DETAIL_TYPE, (detailType != null ? detailType : GroupingType.Category).getCode());
        args.putInt(ARG_SELECTION_TYPE, (selectionType != null ? selectionType : SelectionType.None).getCode());
        // The detail is stored by its id string. Without it the key is absent, and the check below
        // then looks for a None or Any row instead of a detail.
        if (selectionDetail != null) {
            args.putString(ARG_SELECTION_GUID, selectionDetail.getId().toString());
        }
        args.putBoolean(ARG_ALLOW_NONE, allowNoneSelection);
        args.putString(ARG_NONE_TITLE, noneSelectionTitle);
        args.putBoolean(ARG_ALLOW_ANY, allowAnySelection);
        args.putString(ARG_ANY_TITLE, anySelectionTitle);
        args.putBoolean(ARG_USE_SUBSET_FLAG, useSubsetFlag);
        args.putBoolean(ARG_SUBSET_FLAG_VALUE, subsetFlagValue);
        dialog.setArguments(args);

        return dialog;
    }

    public void setOnPickedListener(BookingDetailPicker.OnPickedListener onPickedListener) {
        this.onPickedListener = onPickedListener;
    }

    /**
     * Picks the DatabaseManager cache for the type. Category and any type not listed fall to the
     * category cache.
     */
    private static CategoryList getCache(GroupingType detailType) {
        DatabaseManager db = DatabaseManager.peekInstance();
        switch (detailType) {
            case Account:
                return db.getAccountCache();
            case Person:
                return db.getPersonCache();
            case Group:
                return db.getGroupCache();
            default:
                return db.getCategoryCache();
        }
    }

    /**
     * Dialog title for the type. As in getCache, any type not listed gets the category title.
     */
    private static int getTitleResId(GroupingType detailType) {
        switch (detailType) {
            case Account:
                return R.string.LOC_Common_Account;
            case Person:
                return R.string.LOC_Common_Person;
            case Group:
                return R.string.LOC_Common_Group;
            default:
                return R.string.LOC_Common_Category;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Missing keys read as code 0. SelectionType.fromCode turns an unknown code into None.
        GroupingType detailType = GroupingType.fromCode(args.getInt(ARG_DETAIL_TYPE, 0));
        SelectionType selectionType = SelectionType.fromCode(args.getInt(ARG_SELECTION_TYPE, 0));
        String selectionGuid = args.getString(ARG_SELECTION_GUID, null);
        final String noneTitle = args.getString(ARG_NONE_TITLE);
        final String anyTitle = args.getString(ARG_ANY_TITLE);

        final List<DetailSelection> entries = new ArrayList<DetailSelection>();
        // None comes first and Any second when allowed, so the details start at index 0, 1 or 2.
        if (args.getBoolean(ARG_ALLOW_NONE, false)) {
            entries.add(new DetailSelection(SelectionType.None, null));
        }
        if (args.getBoolean(ARG_ALLOW_ANY, false)) {
            entries.add(new DetailSelection(SelectionType.Any, null));
        }

        // A null cache leaves only the None and Any rows, which may be an empty list.
        CategoryList cache = getCache(detailType);
        if (cache != null) {
            List<Category> details = args.getBoolean(ARG_USE_SUBSET_FLAG, false)
                    ? cache.getFiltered(args.getBoolean(ARG_SUBSET_FLAG_VALUE, false), 0)
                    : cache.getAll();
            for (Category detail : details) {
                entries.add(new DetailSelection(SelectionType.Detail, detail));
            }
        }

        // The current selection is checked: the detail by its id, otherwise the None or Any row.
        int checkedIndex = -1;
        // Detail rows match by equal id strings. None and Any rows match only when no id was
        // stored and the type is the same. The first match wins, and -1 means no row is checked.
        // For example, with both extra rows allowed, type Any and no id, index 1 is checked. With
        // type None but None not allowed, nothing is.
        for (int i = 0; i < entries.size(); i++) {
            DetailSelection entry = entries.get(i);
            boolean isCurrent = entry.getDetail() != null
                    ? selectionGuid != null && entry.getDetail().getId().toString().equals(selectionGuid)
                    : selectionGuid == null && entry.getType() == selectionType;
            if (isCurrent) {
                checkedIndex = i;
                break;
            }
        }

        // The framework single-choice row is cast to a TextView below, so the layout's root must
        // be one.
        ArrayAdapter<DetailSelection> adapter = new ArrayAdapter<DetailSelection>(getActivity(),
                android.R.layout.select_dialog_singlechoice, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                DetailSelection entry = getItem(position);

                String title;
                int iconResId;
                // None and Any rows use the titles passed to newInstance and fixed icons. Detail
                // rows use the detail's name and the icon looked up from its icon id.
                if (entry.getType() == SelectionType.None) {
                    title = noneTitle;
                    iconResId = R.drawable.image__noselection;
                } else if (entry.getType() == SelectionType.Any) {
                    title = anyTitle;
                    iconResId = R.drawable.image__questionmark;
                } else {
                    title = entry.getDetail().getName();
                    iconResId = DatabaseManager.getIconResId(entry.getDetail().getIconGuid());
                }
                view.setText(title);
                view.setCompoundDrawablesWithIntrinsicBounds(iconResId, 0, 0, 0);
                view.setCompoundDrawablePadding(dpToPx(getContext(), 8));
                return view;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getTitleResId(detailType));
        // Passing -1 as checkedIndex shows the list with no row checked.
        builder.setSingleChoiceItems(adapter, checkedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Here, which indexes the same entries list the adapter shows, so it maps straight
                // to the tapped row.
                DetailSelection picked = entries.get(which);
                if (onPickedListener != null) {
                    // The first listener argument is always null here, since the dialog has no
                    // picker to pass.
                    onPickedListener.onPicked(null, picked);
                }
                dialog.dismiss();
            }
        });
        // Cancel has no listener: it only closes the dialog and reports nothing.
        builder.setNegativeButton(R.string.LOC_Common_Cancel, null);

        return builder.create();
    }

    /**
     * The added 0.5 rounds to the nearest pixel instead of cutting down. For example, density 1.33
     * gives 8 × 1.33 = 10.64, which becomes 11 rather than 10.
     */
    private static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
