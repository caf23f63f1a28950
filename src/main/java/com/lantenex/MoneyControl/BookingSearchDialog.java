/*
 * Lets the user build a booking search filter in a dialog, and moves that filter between screens
 * as flat key–value extras. The static write methods flatten a SearchCriteria into an Intent or
 * Bundle under shared string keys. The read methods rebuild it, turning stored UUID strings back
 * into objects through the DatabaseManager caches. newInstance stores the starting criteria in the
 * fragment arguments, onCreate reads them back into one mutable SearchCriteria, and onCreateDialog
 * binds every widget to that object so each edit lands in it at once. OK hands the edited object
 * to the registered SearchListener; Cancel hands it null.
 */
package com.lantenex.MoneyControl;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.lantenex.MoneyControl.Common.Model.Category;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.Common.Model.SearchCriteria;
import com.lantenex.MoneyControl.Common.Model.enums.RecurrenceFilter;
import com.lantenex.MoneyControl.Common.Model.enums.TransactionFilter;
import com.lantenex.MoneyControl.UI.Auxillary.BookingDetailPicker;
import com.lantenex.MoneyControl.UI.Auxillary.CustomDatePicker;
import com.lantenex.MoneyControl.UI.Auxillary.DetailSelection;
import com.lantenex.MoneyControl.UI.Auxillary.SelectionType;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The dialog's state lives in searchParameters rather than in the views, so nothing has to be read
 * from the widgets when a button is pressed.
 */
public class BookingSearchDialog extends android.support.v4.app.DialogFragment
{
	/**
	 * Called from both dialog buttons: with the edited criteria for OK and with null for Cancel,
	 * so implementations must handle a null argument.
	 */
	public interface SearchListener
	{
		public void onSearch(SearchCriteria parameters);
	}

	
	/**
	 * Packs the starting criteria into the arguments Bundle, which onCreate unpacks with
	 * readFromBundle. Passing null stores only a false availability flag, and the dialog then
	 * starts from a fresh SearchCriteria. Reading builds a new SearchCriteria, so the dialog edits
	 * its own object, not the instance passed here.
	 */
	public static BookingSearchDialog newInstance(SearchCriteria initialSearchParameters)
	{
		BookingSearchDialog dialog = new BookingSearchDialog();
		
		Bundle args = new Bundle();
		writeToBundle(initialSearchParameters, args);
		
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * Flattens the criteria into Intent extras under the same keys as writeToBundle, so
	 * readFromIntent can rebuild them. A null intent is left untouched, and null parameters write
	 * only a false availability flag.
	 */
	public static void writeToIntent(SearchCriteria parameters, Intent targetIntent)
	{
		if (targetIntent != null)
		{
			// Readers check this flag first; false or missing makes them return null without
			// looking at any other key.
			targetIntent.putExtra("SEARCH_PARAMETERS_AVAILABLE", parameters != null);
			
			if (parameters != null)
			{
				targetIntent.putExtra("SEARCH_NOTE", parameters.getNote());
				
				// Dates are stored as epoch milliseconds and only when set. An absent key is how
				// an open start or end is expressed, because the readers check for the key before
				// converting.
				if (parameters.getStartDate() != null) { targetIntent.putExtra("SEARCH_START", parameters.getStartDate().getTime()); }
				if (parameters.getEndDate() != null) { targetIntent.putExtra("SEARCH_END", parameters.getEndDate().getTime()); }

				// getRecurringType and getEntryType are dereferenced without a check, so both must
				// be non-null here. Their int codes are stored, and readers fall back to each
				// filter's Both code when a key is missing.
				targetIntent.putExtra("SEARCH_RECURRING_TYPE", parameters.getRecurringType().getCode());
				targetIntent.putExtra("SEARCH_ENTRY_TYPE", parameters.getEntryType().getCode());

				// Each detail filter is a flag plus an optional ID. The flag is always written,
				// but the ID only when the flag is set and an object is chosen. Flag true with no
				// ID is therefore a distinct state: it is how the None selection of the account,
				// person and group pickers is carried.
				targetIntent.putExtra("SEARCH_DO_SEARCH_CATEGORY", parameters.isDoSearchCategory());
				if (parameters.isDoSearchCategory())
				{
					if (parameters.getCategory() != null)
					{
						// Only the UUID string travels; readers look the object up again in a
						// DatabaseManager cache, so none of its other fields are stored.
						targetIntent.putExtra("SEARCH_CATEGORY", parameters.getCategory().getId().toString());
					}	
				}
				
				targetIntent.putExtra("SEARCH_DO_SEARCH_ACCOUNT", parameters.isDoSearchAccount());
				if (parameters.isDoSearchAccount())
				{
					if (parameters.getAccount() != null)
					{
						targetIntent.putExtra("SEARCH_ACCOUNT", parameters.getAccount().getId().toString());
					}
				}

				// Counter account has its own keys, but on reading it resolves through the same
				// account cache as the account.
				targetIntent.putExtra("SEARCH_DO_SEARCH_COUNTERACCOUNT", parameters.isDoSearchCounterAccount());
				if (parameters.isDoSearchCounterAccount())
				{
					if (parameters.getCounterAccount() != null)
					{
						targetIntent.putExtra("SEARCH_COUNTERACCOUNT", parameters.getCounterAccount().getId().toString());
					}
				}

				targetIntent.putExtra("SEARCH_DO_SEARCH_PERSON", parameters.isDoSearchPerson());
				if (parameters.isDoSearchPerson())
				{
					if (parameters.getPerson() != null)
					{
						targetIntent.putExtra("SEARCH_PERSON", parameters.getPerson().getId().toString());
					}
				}
				
				targetIntent.putExtra("SEARCH_DO_SEARCH_GROUP", parameters.isDoSearchGroup());
				if (parameters.isDoSearchGroup())
				{
					if (parameters.getGroup() != null)
					{
						targetIntent.putExtra("SEARCH_GROUP", parameters.getGroup().getId().toString());
					}
				}
			}
		}
	}
	
	/**
	 * Bundle twin of writeToIntent with identical keys and rules; newInstance uses it for the
	 * fragment arguments. Any key change must be made here, in writeToIntent and in both read
	 * methods.
	 */
	public static void writeToBundle(SearchCriteria parameters, Bundle targetBundle)
	{
		if (targetBundle != null)
		{
			targetBundle.putBoolean("SEARCH_PARAMETERS_AVAILABLE", parameters != null);
			
			if (parameters != null)
			{
				targetBundle.putString("SEARCH_NOTE", parameters.getNote());
				
				if (parameters.getStartDate() != null) { targetBundle.putLong("SEARCH_START", parameters.getStartDate().getTime()); }
				if (parameters.getEndDate() != null) { targetBundle.putLong("SEARCH_END", parameters.getEndDate().getTime()); }

				// These codes are also used directly as spinner positions in onCreateDialog.
				targetBundle.putInt("SEARCH_RECURRING_TYPE", parameters.getRecurringType().getCode());
				targetBundle.putInt("SEARCH_ENTRY_TYPE", parameters.getEntryType().getCode());

				targetBundle.putBoolean("SEARCH_DO_SEARCH_CATEGORY", parameters.isDoSearchCategory());
				if (parameters.isDoSearchCategory())
				{
					if (parameters.getCategory() != null)
					{
						targetBundle.putString("SEARCH_CATEGORY", parameters.getCategory().getId().toString());
					}	
				}

				targetBundle.putBoolean("SEARCH_DO_SEARCH_ACCOUNT", parameters.isDoSearchAccount());
				if (parameters.isDoSearchAccount())
				{
					if (parameters.getAccount() != null)
					{
						targetBundle.putString("SEARCH_ACCOUNT", parameters.getAccount().getId().toString());
					}
				}

				targetBundle.putBoolean("SEARCH_DO_SEARCH_COUNTERACCOUNT", parameters.isDoSearchCounterAccount());
				if (parameters.isDoSearchCounterAccount())
				{
					if (parameters.getCounterAccount() != null)
					{
						targetBundle.putString("SEARCH_COUNTERACCOUNT", parameters.getCounterAccount().getId().toString());
					}
				}

				targetBundle.putBoolean("SEARCH_DO_SEARCH_PERSON", parameters.isDoSearchPerson());
				if (parameters.isDoSearchPerson())
				{
					if (parameters.getPerson() != null)
					{
						targetBundle.putString("SEARCH_PERSON", parameters.getPerson().getId().toString());
					}
				}

				targetBundle.putBoolean("SEARCH_DO_SEARCH_GROUP", parameters.isDoSearchGroup());
				if (parameters.isDoSearchGroup())
				{
					if (parameters.getGroup() != null)
					{
						targetBundle.putString("SEARCH_GROUP", parameters.getGroup().getId().toString());
					}
				}
			}
		}
	}

	/**
	 * Rebuilds criteria written by writeToIntent. It returns null for a null intent or when the
	 * availability flag is false or missing. A malformed ID string makes UUID.fromString throw
	 * IllegalArgumentException. A well-formed ID yields whatever the matching cache's getById
	 * returns.
	 */
	public static SearchCriteria readFromIntent(Intent sourceIntent)
	{
		SearchCriteria result = null;
		
		if (sourceIntent != null)
		{
			if (sourceIntent.getBooleanExtra("SEARCH_PARAMETERS_AVAILABLE", false))
			{
				result = new SearchCriteria();
				
				result.setNote(sourceIntent.getStringExtra("SEARCH_NOTE"));
				
				// The hasExtra check keeps an unset date null; without it, the 0 default of
				// getLongExtra would become a real date at the epoch.
				if (sourceIntent.hasExtra("SEARCH_START")) { result.setStartDate(new Date(sourceIntent.getLongExtra("SEARCH_START", 0))); }
				if (sourceIntent.hasExtra("SEARCH_END")) { result.setEndDate(new Date(sourceIntent.getLongExtra("SEARCH_END", 0))); }

				result.setRecurringType(RecurrenceFilter.fromCode(sourceIntent.getIntExtra("SEARCH_RECURRING_TYPE", RecurrenceFilter.Both.getCode())));				
				result.setEntryType(TransactionFilter.fromCode(sourceIntent.getIntExtra("SEARCH_ENTRY_TYPE", TransactionFilter.Both.getCode())));
				
				// The flag defaults to false, so a missing key turns that filter off and its ID
				// key is never read.
				result.setDoSearchCategory(sourceIntent.getBooleanExtra("SEARCH_DO_SEARCH_CATEGORY", false));
				if (result.isDoSearchCategory())
				{
					String hidCategoryString = sourceIntent.getStringExtra("SEARCH_CATEGORY");
					// A missing ID string gives a null UUID and a null object rather than an
					// exception. Flag true with no ID therefore round-trips as a set flag with a
					// null detail.
					UUID categoryId = (hidCategoryString != null ? UUID.fromString(hidCategoryString) : null);
					// IDs are resolved through the DatabaseManager.peekInstance() caches, so those
					// caches must be available whenever criteria are read.
					Category category = (categoryId != null ? DatabaseManager.peekInstance().getCategoryCache().getById(categoryId) : null);
					result.setCategory(category);
				}

				result.setDoSearchAccount(sourceIntent.getBooleanExtra("SEARCH_DO_SEARCH_ACCOUNT", false));
				if (result.isDoSearchAccount())
				{
					String hidAccountString = sourceIntent.getStringExtra("SEARCH_ACCOUNT");
					UUID accountId = (hidAccountString != null ? UUID.fromString(hidAccountString) : null);
					// Accounts resolve through getAccountCache, not the category cache used above.
					Category account = (accountId != null ? DatabaseManager.peekInstance().getAccountCache().getById(accountId) : null);
					result.setAccount(account);
				}

				result.setDoSearchCounterAccount(sourceIntent.getBooleanExtra("SEARCH_DO_SEARCH_COUNTERACCOUNT", false));
				if (result.isDoSearchCounterAccount())
				{
					String hidAccountString = sourceIntent.getStringExtra("SEARCH_COUNTERACCOUNT");
					UUID accountId = (hidAccountString != null ? UUID.fromString(hidAccountString) : null);
					Category account = (accountId != null ? DatabaseManager.peekInstance().getAccountCache().getById(accountId) : null);
					result.setCounterAccount(account);
				}
				
				result.setDoSearchPerson(sourceIntent.getBooleanExtra("SEARCH_DO_SEARCH_PERSON", false));
				if (result.isDoSearchPerson())
				{
					String hidPersonString = sourceIntent.getStringExtra("SEARCH_PERSON");
					UUID personId = (hidPersonString != null ? UUID.fromString(hidPersonString) : null);
					Category person = (personId != null ? DatabaseManager.peekInstance().getPersonCache().getById(personId) : null);
					result.setPerson(person);
				}

				result.setDoSearchGroup(sourceIntent.getBooleanExtra("SEARCH_DO_SEARCH_GROUP", false));
				if (result.isDoSearchGroup())
				{
					String hidGroupString = sourceIntent.getStringExtra("SEARCH_GROUP");
					UUID groupId = (hidGroupString != null ? UUID.fromString(hidGroupString) : null);
					Category group = (groupId != null ? DatabaseManager.peekInstance().getGroupCache().getById(groupId) : null);
					result.setGroup(group);
				}
			}
		}
		
		return result;
	}

	/**
	 * Bundle counterpart of readFromIntent, with the same order and defaults. onCreate gets the
	 * dialog's working object from here, so every detail object comes from
	 * DatabaseManager.peekInstance() at that moment.
	 */
	public static SearchCriteria readFromBundle(Bundle sourceBundle)
	{
		SearchCriteria result = null;
		
		if (sourceBundle != null)
		{
			if (sourceBundle.getBoolean("SEARCH_PARAMETERS_AVAILABLE"))
			{
				result = new SearchCriteria();
				
				result.setNote(sourceBundle.getString("SEARCH_NOTE", null));
				
				// containsKey guards the date for the same reason as hasExtra does in
				// readFromIntent: getLong would otherwise turn an absent date into the epoch.
				if (sourceBundle.containsKey("SEARCH_START")) { result.setStartDate(new Date(sourceBundle.getLong("SEARCH_START"))); }
				if (sourceBundle.containsKey("SEARCH_END")) { result.setEndDate(new Date(sourceBundle.getLong("SEARCH_END"))); }

				result.setRecurringType(RecurrenceFilter.fromCode(sourceBundle.getInt("SEARCH_RECURRING_TYPE", RecurrenceFilter.Both.getCode())));				
				result.setEntryType(TransactionFilter.fromCode(sourceBundle.getInt("SEARCH_ENTRY_TYPE", TransactionFilter.Both.getCode())));
				
				result.setDoSearchCategory(sourceBundle.getBoolean("SEARCH_DO_SEARCH_CATEGORY", false));
				if (result.isDoSearchCategory())
				{
					String hidCategoryString = sourceBundle.getString("SEARCH_CATEGORY", null);
					UUID categoryId = (hidCategoryString != null ? UUID.fromString(hidCategoryString) : null);
					Category category = (categoryId != null ? DatabaseManager.peekInstance().getCategoryCache().getById(categoryId) : null);
					result.setCategory(category);
				}

				result.setDoSearchAccount(sourceBundle.getBoolean("SEARCH_DO_SEARCH_ACCOUNT", false));
				if (result.isDoSearchAccount())
				{
					String hidAccountString = sourceBundle.getString("SEARCH_ACCOUNT", null);
					UUID accountId = (hidAccountString != null ? UUID.fromString(hidAccountString) : null);
					Category account = (accountId != null ? DatabaseManager.peekInstance().getAccountCache().getById(accountId) : null);
					result.setAccount(account);
				}

				result.setDoSearchCounterAccount(sourceBundle.getBoolean("SEARCH_DO_SEARCH_COUNTERACCOUNT", false));
				if (result.isDoSearchCounterAccount())
				{
					String hidAccountString = sourceBundle.getString("SEARCH_COUNTERACCOUNT", null);
					UUID accountId = (hidAccountString != null ? UUID.fromString(hidAccountString) : null);
					Category account = (accountId != null ? DatabaseManager.peekInstance().getAccountCache().getById(accountId) : null);
					result.setCounterAccount(account);
				}

				result.setDoSearchPerson(sourceBundle.getBoolean("SEARCH_DO_SEARCH_PERSON", false));
				if (result.isDoSearchPerson())
				{
					String hidPersonString = sourceBundle.getString("SEARCH_PERSON", null);
					UUID personId = (hidPersonString != null ? UUID.fromString(hidPersonString) : null);
					Category person = (personId != null ? DatabaseManager.peekInstance().getPersonCache().getById(personId) : null);
					result.setPerson(person);
				}

				result.setDoSearchGroup(sourceBundle.getBoolean("SEARCH_DO_SEARCH_GROUP", false));
				if (result.isDoSearchGroup())
				{
					String hidGroupString = sourceBundle.getString("SEARCH_GROUP", null);
					UUID groupId = (hidGroupString != null ? UUID.fromString(hidGroupString) : null);
					Category group = (groupId != null ? DatabaseManager.peekInstance().getGroupCache().getById(groupId) : null);
					result.setGroup(group);
				}
			}
		}
		
		return result;
	}
	

	/**
	 * Runs before onCreateDialog, which dereferences searchParameters everywhere. This method
	 * guarantees the field is non-null even when the arguments are null or carry a false flag.
	 */
	@Override
	public void onCreate(Bundle inState)
	{
		super.onCreate(inState);

		setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
		
		// Edits made in the dialog are kept only in searchParameters and never written back to the
		// arguments. A recreated fragment therefore starts again from the initial criteria.
		this.searchParameters = readFromBundle(getArguments());
		if (this.searchParameters == null)
		{
			this.searchParameters = new SearchCriteria();
		}
	}
	


	
	/**
	 * The listener is held only in this field, not in the arguments, so it must be set on each new
	 * instance. Both button handlers check for null, so an unset listener just lets the buttons
	 * close the dialog without reporting anything.
	 */
	public void setOnSearchListener(SearchListener listener)
	{
		this.searchListener = listener;
	}
	
	
	
	
	/**
	 * Inflates the layout and wires each widget in two steps: first it loads the widget from
	 * searchParameters, then it adds a listener that writes changes straight back. The object
	 * therefore always mirrors what is shown, and the OK handler needs no collection step.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		View dialogView = inflater.inflate(R.layout.fragment__main__bookings_search, null);
		builder.setView(dialogView);
		builder.setTitle(R.string.LOC_Common_DoSearch);
		
		

		this.noteEditText = (EditText) dialogView.findViewById(R.id.searchNoteEditText);
		this.noteEditText.setText(this.searchParameters.getNote());
		// afterTextChanged stores s.toString(), so clearing the field stores an empty string, not
		// null.
		this.noteEditText.addTextChangedListener(new TextWatcher()
		{
			
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				BookingSearchDialog.this.searchParameters.setNote(s.toString());
			}
		});

		this.startPicker = (CustomDatePicker) dialogView.findViewById(R.id.searchStartPicker);
		this.startPicker.setNeverText(getString(R.string.LOC_Report_AnyValue));
		// setDate is called only for a set date; otherwise the picker keeps the any-value text set
		// on the previous line.
		if (this.searchParameters.getStartDate() != null) { this.startPicker.setDate(this.searchParameters.getStartDate()); }
		this.startPicker.setOnDatePickedListener(new CustomDatePicker.OnDatePickedListener()
		{
			@Override public void onDatePicked(Date date)
			{
				searchParameters.setStartDate(date);
			}
		});
		
		this.endPicker = (CustomDatePicker) dialogView.findViewById(R.id.searchEndPicker);
		this.endPicker.setNeverText(getString(R.string.LOC_Report_AnyValue));
		if (this.searchParameters.getEndDate() != null) { this.endPicker.setDate(this.searchParameters.getEndDate()); }
		this.endPicker.setOnDatePickedListener(new CustomDatePicker.OnDatePickedListener()
		{
			@Override public void onDatePicked(Date date) { searchParameters.setEndDate(date); }
		});
		
		this.recurringTypeSpinner = (Spinner) dialogView.findViewById(R.id.searchRecurringTypeSpinner);
		// The list order is tied to RecurrenceFilter codes. setSelection uses getCode() as the
		// position, and the listener turns the position back into a filter through fromCode.
		// Reordering these entries or changing the codes would select the wrong filter.
		List<String> recurringTypeNames = Arrays.asList(
			getString(R.string.LOC_Common_NonRecurring),
			getString(R.string.LOC_Common_Recurring),
			getString(R.string.LOC_Common_All)
		);
		ArrayAdapter<String> recurringTypeNamesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, recurringTypeNames);
		recurringTypeNamesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.recurringTypeSpinner.setAdapter(recurringTypeNamesAdapter);
		this.recurringTypeSpinner.setSelection(searchParameters.getRecurringType().getCode());
		this.recurringTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				searchParameters.setRecurringType(RecurrenceFilter.fromCode(recurringTypeSpinner.getSelectedItemPosition()));
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});

		this.entryTypeSpinner = (Spinner) dialogView.findViewById(R.id.searchEntryTypeSpinner);
		// Same position-to-code rule as above, for TransactionFilter: Payment, Transfer, All.
		List<String> entryTypeNames = Arrays.asList(
			getString(R.string.LOC_Common_Payment),
			getString(R.string.LOC_AccountTransfer_Transfer),
			getString(R.string.LOC_Common_All)
		);
		ArrayAdapter<String> entryTypeNamesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, entryTypeNames);
		entryTypeNamesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.entryTypeSpinner.setAdapter(entryTypeNamesAdapter);
		this.entryTypeSpinner.setSelection(searchParameters.getEntryType().getCode());
		this.entryTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				searchParameters.setEntryType(TransactionFilter.fromCode(entryTypeSpinner.getSelectedItemPosition()));
				// Re-run on every selection so the detail containers follow the chosen entry type.
				updateVisibility();
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});

		
		// These three containers must be looked up before updateVisibility first runs, since it
		// dereferences all of them.
		this.bookingDetailsContainer = dialogView.findViewById(R.id.searchBookingDetailsContainer);
		this.transferDetailsContainer = dialogView.findViewById(R.id.searchTransferDetailsContainer);
		this.sourceAccountContainer = dialogView.findViewById(R.id.searchSourceAccountContainer);
		
		
		this.categoryPicker = (BookingDetailPicker) dialogView.findViewById(R.id.searchCategoryPicker);
		this.categoryPicker.setSelectionDetail(searchParameters.getCategory());
		// The category picker is set only to Detail or Any. On a pick, the flag becomes true only
		// for Detail, so a None pick clears the category filter just as Any does.
		this.categoryPicker.setSelectionType(searchParameters.isDoSearchCategory() ? SelectionType.Detail : SelectionType.Any);
		this.categoryPicker.setOnPickedListener(new BookingDetailPicker.OnPickedListener()
		{
			@Override public void onPicked(BookingDetailPicker sender, DetailSelection detailSelection)
			{
				// Clearing first ensures a previously chosen category does not remain after the
				// user switches to Any or None.
				BookingSearchDialog.this.searchParameters.setCategory(null);
				BookingSearchDialog.this.searchParameters.setDoSearchCategory(detailSelection.getType() == SelectionType.Detail);
				if (searchParameters.isDoSearchCategory())
				{
					BookingSearchDialog.this.searchParameters.setCategory(detailSelection.getDetail());
				}
			}
		});
		
		
		this.accountPicker = (BookingDetailPicker) dialogView.findViewById(R.id.searchAccountPicker);
		this.accountPicker.setSelectionDetail(searchParameters.getAccount());
		// Three-way mapping: flag false gives Any; flag true with no account gives None; flag true
		// with an account gives Detail. For example, criteria read with the account flag true and
		// no account ID show None.
		this.accountPicker.setSelectionType(!searchParameters.isDoSearchAccount() ? SelectionType.Any : (searchParameters.getAccount() == null ? SelectionType.None : SelectionType.Detail));
		this.accountPicker.setOnPickedListener(new BookingDetailPicker.OnPickedListener()
		{
			@Override public void onPicked(BookingDetailPicker sender, DetailSelection detailSelection)
			{
				BookingSearchDialog.this.searchParameters.setAccount(null);
				// Unlike category, None counts as a filter here: the flag becomes true with a null
				// account, which the write methods then store as the flag without an ID.
				BookingSearchDialog.this.searchParameters.setDoSearchAccount(detailSelection.getType() != SelectionType.Any);
				if (searchParameters.isDoSearchAccount())
				{
					BookingSearchDialog.this.searchParameters.setAccount(detailSelection.getDetail());
				}
			}
		});


		// Person follows the same three-way Any/None/Detail rule as the account picker.
		this.personPicker = (BookingDetailPicker) dialogView.findViewById(R.id.searchPersonPicker);
		this.personPicker.setSelectionDetail(searchParameters.getPerson());
		this.personPicker.setSelectionType(!searchParameters.isDoSearchPerson() ? SelectionType.Any : (searchParameters.getPerson() == null ? SelectionType.None : SelectionType.Detail));
		this.personPicker.setOnPickedListener(new BookingDetailPicker.OnPickedListener()
		{
			@Override public void onPicked(BookingDetailPicker sender, DetailSelection detailSelection)
			{
				BookingSearchDialog.this.searchParameters.setPerson(null);
				BookingSearchDialog.this.searchParameters.setDoSearchPerson(detailSelection.getType() != SelectionType.Any);
				if (searchParameters.isDoSearchPerson())
				{
					BookingSearchDialog.this.searchParameters.setPerson(detailSelection.getDetail());
				}
			}
		});
		
		// Group follows the same three-way rule.
		this.groupPicker = (BookingDetailPicker) dialogView.findViewById(R.id.searchGroupPicker);
		this.groupPicker.setSelectionDetail(searchParameters.getGroup());
		this.groupPicker.setSelectionType(!searchParameters.isDoSearchGroup() ? SelectionType.Any : (searchParameters.getGroup() == null ? SelectionType.None : SelectionType.Detail));
		this.groupPicker.setOnPickedListener(new BookingDetailPicker.OnPickedListener()
		{
			@Override public void onPicked(BookingDetailPicker sender, DetailSelection detailSelection)
			{
				BookingSearchDialog.this.searchParameters.setGroup(null);
				BookingSearchDialog.this.searchParameters.setDoSearchGroup(detailSelection.getType() != SelectionType.Any);
				if (searchParameters.isDoSearchGroup())
				{
					BookingSearchDialog.this.searchParameters.setGroup(detailSelection.getDetail());
				}
			}
		});

		
		// A second picker bound to the same account fields as accountPicker. Each writes the
		// shared object, so the last pick wins, but neither refreshes the other's display. It sits
		// in sourceAccountContainer, which updateVisibility hides when the entry type is Both.
		this.sourceAccountPicker = (BookingDetailPicker) dialogView.findViewById(R.id.searchSourceAccountPicker);
		this.sourceAccountPicker.setSelectionDetail(searchParameters.getAccount());
		this.sourceAccountPicker.setSelectionType(!searchParameters.isDoSearchAccount() ? SelectionType.Any : (searchParameters.getAccount() == null ? SelectionType.None : SelectionType.Detail));
		this.sourceAccountPicker.setOnPickedListener(new BookingDetailPicker.OnPickedListener()
		{
			@Override public void onPicked(BookingDetailPicker sender, DetailSelection detailSelection)
			{
				BookingSearchDialog.this.searchParameters.setAccount(null);
				BookingSearchDialog.this.searchParameters.setDoSearchAccount(detailSelection.getType() != SelectionType.Any);
				if (searchParameters.isDoSearchAccount())
				{
					searchParameters.setAccount(detailSelection.getDetail());
				}
			}
		});

		// Counter account has its own fields and uses the same three-way rule.
		this.counterAccountPicker = (BookingDetailPicker) dialogView.findViewById(R.id.searchCounterAccountPicker);
		this.counterAccountPicker.setSelectionDetail(searchParameters.getCounterAccount());
		this.counterAccountPicker.setSelectionType(!searchParameters.isDoSearchCounterAccount() ? SelectionType.Any : (searchParameters.getCounterAccount() == null ? SelectionType.None : SelectionType.Detail));
		this.counterAccountPicker.setOnPickedListener(new BookingDetailPicker.OnPickedListener()
		{
			@Override public void onPicked(BookingDetailPicker sender, DetailSelection detailSelection)
			{
				BookingSearchDialog.this.searchParameters.setCounterAccount(null);
				BookingSearchDialog.this.searchParameters.setDoSearchCounterAccount(detailSelection.getType() != SelectionType.Any);
				if (searchParameters.isDoSearchCounterAccount())
				{
					BookingSearchDialog.this.searchParameters.setCounterAccount(detailSelection.getDetail());
				}
			}
		});
		
		
		// Sets the initial visibility once all containers are bound; after that, only the entry
		// type listener updates it.
		updateVisibility();
		
		
		
		// OK passes the very SearchCriteria instance the widgets edited, not a copy.
		builder.setPositiveButton(R.string.LOC_Common_OK, new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				if (searchListener != null) { searchListener.onSearch(BookingSearchDialog.this.searchParameters); }
			}
		});

		// Cancel is the neutral button and reports null instead of the starting criteria, so a
		// caller that wants to keep its previous search must hold it itself.
		builder.setNeutralButton(R.string.LOC_Common_Cancel, new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				if (searchListener != null) { searchListener.onSearch(null); }
			}
		});
		
		return builder.create();
	}
	


	
	
	
	
	// Shows only the detail containers that apply to the selected entry type.
	private void updateVisibility()
	{
		// Worked cases: Both shows booking and transfer details and hides the source account.
		// PaymentsOnly shows booking details and the source account and hides transfer details.
		// TransfersOnly shows transfer details and the source account and hides booking details.
		this.bookingDetailsContainer.setVisibility(this.searchParameters.getEntryType() == TransactionFilter.TransfersOnly ? View.GONE : View.VISIBLE);
		this.transferDetailsContainer.setVisibility(this.searchParameters.getEntryType() == TransactionFilter.PaymentsOnly ? View.GONE : View.VISIBLE);
		this.sourceAccountContainer.setVisibility(this.searchParameters.getEntryType() == TransactionFilter.Both ? View.GONE : View.VISIBLE);
	}

	
	
	
	/**
	 * May be null; both button handlers check it before calling.
	 */
	private BookingSearchDialog.SearchListener searchListener;

	
	/**
	 * The single working criteria object. It is set in onCreate and non-null afterwards, changed
	 * by every widget listener, and handed out on OK.
	 */
	private SearchCriteria searchParameters;
	
	private EditText noteEditText;
	
	private CustomDatePicker startPicker;
	
	private CustomDatePicker endPicker;

	private Spinner recurringTypeSpinner;
	
	private Spinner entryTypeSpinner;
	


	/**
	 * Hidden only when the entry type is TransfersOnly.
	 */
	private View bookingDetailsContainer;
	
	/**
	 * Hidden only when the entry type is PaymentsOnly.
	 */
	private View transferDetailsContainer;
	

	
	private BookingDetailPicker categoryPicker;

	private BookingDetailPicker accountPicker;

	private BookingDetailPicker personPicker;

	private BookingDetailPicker groupPicker;

	
	/**
	 * Visible for PaymentsOnly and TransfersOnly, hidden for Both.
	 */
	private View sourceAccountContainer;
	
	/**
	 * Writes the same account fields as accountPicker.
	 */
	private BookingDetailPicker sourceAccountPicker;

	private BookingDetailPicker counterAccountPicker;

}
