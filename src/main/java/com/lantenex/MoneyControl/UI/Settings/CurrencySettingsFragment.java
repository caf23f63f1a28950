/*
 * Lets the user choose the default currency from the currency registry's list, and keeps the
 * list's check marks and a label naming the default in step with the registry. onCreateView fills
 * the list and marks the current default. Each valid tap stores the new default, rechecks the rows
 * and refreshes the label.
 */
package com.lantenex.MoneyControl.UI.Settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.Model.AccountType;
import com.lantenex.MoneyControl.Common.Model.DatabaseManager;
import com.lantenex.MoneyControl.UI.Auxillary.IndexedArrayAdapter;

import java.util.List;
import java.util.Locale;

public class CurrencySettingsFragment extends BaseSettingsFragment {
	
    /**
     * Set in onCreateView and read by updateCurrencyLabel, which therefore can run only after the
     * view exists.
     */
    private TextView currencyInfo;
    
    private ListView listView;
    
    /**
     * Shows the default currency's German name when the device language code is de, and its
     * English name for every other language.
     */
    private void updateCurrencyLabel(){
    	if( Locale.getDefault().getLanguage().equals("de")){
                currencyInfo.setText(DatabaseManager.peekInstance().getCurrencyRegistry().getDefaultCurrency().getGermanName());
            } else {
                currencyInfo.setText(DatabaseManager.peekInstance().getCurrencyRegistry().getDefaultCurrency().getEnglishName());
            }
    }
	
	public CurrencySettingsFragment(){
		this.titleResId = R.string.LOC_Common_Currencies;
	}

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        final View result = inflater.inflate( R.layout.fragment__settings__currency, container, false );
        
        listView = (ListView)result.findViewById(R.id.autobackupAutoListView);
        currencyInfo = (TextView)result.findViewById(R.id.currenySettingsInfoTextView);

    	final List<AccountType> currencies = DatabaseManager.peekInstance().getCurrencyRegistry().getCurrencies();
    	IndexedArrayAdapter<AccountType> adapter = new IndexedArrayAdapter<AccountType>( getActivity(), R.layout.listitem__bookingdetail, currencies );
        listView.setAdapter(adapter);
        
       
        // Checks, and scrolls to, each currency flagged as default.
        for( int i=0; i<currencies.size(); i++){
        	if( currencies.get(i).isDefault ){
        		listView.setItemChecked(i, true);
        		listView.setSelection(i);
        	}
        }
        
        updateCurrencyLabel();
      
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores positions outside the list's range.
				if( position >= 0 && position < currencies.size()){
	                DatabaseManager.peekInstance().getCurrencyRegistry().setDefaultCurrency(currencies.get(position));
	                
	                // Unchecks every other row explicitly, so only the tapped row stays checked.
	                for (int i=0; i < currencies.size(); i++ ) {
	                    listView.setItemChecked(i, i == position );
	                }
	                
                    // Refreshed after the registry change, since the label reads the default back
                    // from the registry.
                    updateCurrencyLabel();
				}
			}        	
        });
        
        return result;
    }
}
