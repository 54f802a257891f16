/*
 * Shows a dialog listing the users held by UserManager through a UsuarioListAdapter.
 * onCreateDialog sets the title and onCreateView builds the list. Tapping a row hands that Usuario
 * to the hosting activity when it implements OnSelectionUser, and then closes the dialog.
 */
package org.ixdetix.weightcontrol;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import org.ixdetix.weightcontrol.data.Usuario;

public class UserSelectionDialogFragment extends DialogFragment {
	
	private UsuarioListAdapter m_cUserListAdapter = null;
	
	public UserSelectionDialogFragment() {
		super();
	}
	
	public static UserSelectionDialogFragment newInstance() {
		UserSelectionDialogFragment frag = new UserSelectionDialogFragment();
        Bundle args = new Bundle();
        // The arguments Bundle is empty; the dialog needs no input, because the list comes from
        // the singleton.
        frag.setArguments(args);
        return frag;
    }
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Create a Dialog using default theme
        Dialog dialog = super.onCreateDialog(savedInstanceState);
 
        // Set title
        dialog.setTitle(getString(R.string.strChooseUser));

        return dialog;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.user_selector, null);
		 
		// The adapter reads UserManager's list on every call, so the rows show whatever the last
		// update() loaded.
		m_cUserListAdapter = new UsuarioListAdapter(getActivity());
    	
    	ListView userLstView = (ListView) rootView.findViewById(R.id.lstUsuariosId);
    	userLstView.setAdapter(m_cUserListAdapter );
    	userLstView.setOnItemClickListener(new ListView.OnItemClickListener() {
    		
    		@Override
    		public void onItemClick(AdapterView<?> parent, View v, int position	, long id) 
    		{
    			// The position indexes UserManager's list directly, because the adapter's getItem
    			// uses it as the index.
    			Usuario usuario 	= (Usuario)m_cUserListAdapter.getItem(position);
    			
    			// When the activity does not implement the interface, the choice is dropped, but
    			// the dialog still closes.
    			if( getActivity() instanceof OnSelectionUser )
    				((OnSelectionUser)getActivity()).onSelectUser( usuario );
    			
    			// Cerramos el dialog
    			dismiss();
    		}
    	});
    	
		
		return rootView;
	}
	 
	/**
	 * Interface para notificar el usuario seleccionado en el dialogo
	 */
	 public interface OnSelectionUser 
	 {
		public void onSelectUser(Usuario u);
	 }
}
