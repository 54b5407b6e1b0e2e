/*
 * Lists language names from a string resource. A tap returns the matching language and country
 * codes to the caller with RESULT_OK, and back returns RESULT_CANCELED. The arrays language_name,
 * language_id and country_id are read at the same position, so they must have the same order and
 * length. The adapter adds a default marker to the row whose codes match the root event's
 * language.
 */
package com.pelvivio.aps.onsite.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvivio.aps.onsite.R;

public class LanguageSelectActivity extends OnSiteBaseActivity implements
        AdapterView.OnItemClickListener {
    private ListView languageListView;

    /**
     * Loaded in onCreate before the adapter is attached; getCount reads its length.
     */
    String[] languageNames;

    @Override
    protected void setupHeader() {
        super.setupHeader();

        TextView title = (TextView) findViewById(R.id.header_title);
        title.setText(R.string.change_language_title);
    }

    @Override
    public void onBackPressed() {
        // No extras are attached on cancel, and the screen closes without a selection.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) return;
        setContentView(R.layout.settings_language_select_layout);
        languageListView = (ListView) findViewById(R.id.languageList);
        languageListView.setOnItemClickListener(this);
        languageNames = getResources().getStringArray(R.array.language_name);
        LanguageAdapter adapter = new LanguageAdapter();
        languageListView.setAdapter(adapter);
        setupHeader();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
    	// The tapped position indexes these arrays in parallel with languageNames, so a row's
    	// codes are found only by position.
    	String[] langArray = this.getResources().getStringArray(R.array.language_id);
    	String[] countryArray = this.getResources().getStringArray(R.array.country_id);
    	// The extras are written onto the intent that launched this screen, and that same intent
    	// is returned as the result; the caller reads LANGUAGE_ID and COUNTRY_ID from it.
    	this.getIntent().putExtra("LANGUAGE_ID", langArray[position]);
    	this.getIntent().putExtra("COUNTRY_ID", countryArray[position]);
    	
        setResult(RESULT_OK, this.getIntent());
        finish();
    }

    final class LanguageAdapter extends BaseAdapter {
    	// the root event language is stored as "<language>_<country>"
    	private boolean isDefaultLanguage(int position){
    		// For example "en_US" splits into "en" and "US". A value without exactly one
    		// underscore, such as "en", marks no row as default. The match is case-insensitive, so
    		// "en_us" also matches.
    		String[] defaulLanguages = getEventModel2().getRootEventLanguage().split("_");
    		if(defaulLanguages.length != 2){
    			return false;
    		}
    		String defaultCountryid = defaulLanguages[1];
    		String defaultLanguageid = defaulLanguages[0];
    		String[] langArray = getResources().getStringArray(R.array.language_id);
    		String languageId = langArray[position];
    		String[] countryArray = getResources().getStringArray(R.array.country_id);
    		String countryId = countryArray[position];
    		if(countryId.equalsIgnoreCase(defaultCountryid) && languageId.equalsIgnoreCase(defaultLanguageid)){
    			return true;
    		}
    		return false;
    	}
        public int getCount() {
            return languageNames.length;
        }

        public Object getItem(int position) {
            return languageNames[position];
        }

        /**
         * Row ids are simply the positions.
         */
        public long getItemId(int arg0) {
            return arg0;
        }

        public View getView(int position, View convertView, ViewGroup arg2) {
            // A new row is inflated on every call and convertView is not reused; isDefaultLanguage
            // also reloads both code arrays for each row.
            View v = getLayoutInflater().inflate(
                    R.layout.v3_list_single_line_cell, null);
            TextView text = (TextView) v
                    .findViewById(R.id.list_item_single_line_text);
            if(!isDefaultLanguage(position)){
            	text.setText(languageNames[position]);
            }else{
              text.setText(languageNames[position] + " - " + getString(R.string.language_default_indicator));	
            }
            return v;
        }
    }
}
