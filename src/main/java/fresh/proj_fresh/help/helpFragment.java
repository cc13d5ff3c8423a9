/*
 * Fills a PreferenceFragment with the help entries declared in the activity_help_prefslayout XML
 * resource.
 */
package fresh.proj_fresh.help;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import fresh.proj_fresh.R;

public class helpFragment extends PreferenceFragment {
	
	public helpFragment(){};
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.activity_help_prefslayout);
	}

}
