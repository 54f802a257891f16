/*
 * Base fragment exposing a title string; subclasses assign m_sTitle, empty by default.
 */
package org.ixdetix.weightcontrol.fragments;

import androidx.fragment.app.Fragment;

public class TitledFragment extends Fragment {

	protected String m_sTitle = "";
	public String getTitle(){
		
		return m_sTitle;
	}
	
	
}
