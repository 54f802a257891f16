/*
 * Backs a list view with the singleton UserManager's user list. The list is read again on every
 * count, item and view call instead of being copied, so the rows follow the last update(). Each
 * row shows the user's name, their last weight with the unit of the current system and their fat
 * percentage. It also marks the user whose id matches "UserId" in the "Preferences" shared
 * preferences.
 */
package org.ixdetix.weightcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

import org.ixdetix.weightcontrol.data.Usuario;

public class UsuarioListAdapter extends BaseAdapter {

	  private LayoutInflater	m_cInflater;
	  /**
	   * Kept so that getView can read the preferences and the string resources.
	   */
	  private Context m_cContext = null;
	  
	  public UsuarioListAdapter(Context context)  {
		  super();
		  m_cInflater 	= null;
		  m_cContext = context;

		  m_cInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	  }
	  
	  @Override
	  public int getCount() {
	    return UserManager.getInstance().getUsuarios().size();
	  }

	  @Override
	  public Object getItem(int position) 	{
	    return UserManager.getInstance().getUsuarios().get(position);
	  }

	  @Override
	  public long getItemId(int position) {
	    // The row id is the position, not the user's database id.
	    return position;
	  }

	  
      
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    View vi;
	    
	    SharedPreferences prefs = m_cContext.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		// The default of 0 means that, when no "UserId" was ever saved, the mark goes to a user
		// whose id is 0, if there is one.
		long userId = prefs.getLong("UserId", 0);

		Usuario usuario = UserManager.getInstance().getUsuarios().get(position);
  
		// convertView is ignored, so a new row view is inflated on every call.
		vi = m_cInflater.inflate(R.layout.usuario_list_row, null);
		ImageView imgView = (ImageView) vi.findViewById(R.id.imgUserLogged);
		imgView.setVisibility( (usuario.getId() == userId) ? ImageView.VISIBLE : ImageView.INVISIBLE );
		
		TextView text 		 = (TextView) vi.findViewById(R.id.txtUserName);
		TextView txtPesoView = (TextView) vi.findViewById(R.id.txtUserPeso);
		TextView	txtPorcView  = (TextView) vi.findViewById(R.id.txtUserPorc);
		
		// Both value fields stay hidden unless the user is non-null.
		txtPesoView.setVisibility(View.INVISIBLE);
		txtPorcView.setVisibility(View.INVISIBLE);
	
		if( usuario != null ) {
			txtPesoView.setVisibility(View.VISIBLE);
			txtPorcView.setVisibility(View.VISIBLE);
			
			text.setText( usuario.getNombre() );
						
			// Always one decimal in the default locale's format, e.g. 72.46 gives "72.5" and 70
			// gives "70.0".
			DecimalFormat df = new DecimalFormat();
			df.setMaximumFractionDigits(1);
			df.setMinimumFractionDigits(1);
			
			String strPesoUnit = UnitUtils.IsUseMetrics() ? m_cContext.getResources().getString(R.string.strMetricUnitPeso) : 
				m_cContext.getResources().getString(R.string.strImperialUnitPeso);

			// Valores Peso y grasa
			String	strPorc 	= "";
			String	strPeso 	= "";
			
			// A user with no loaded weight or percentage gets an empty text rather than a number.
			strPeso = (usuario.m_fPesoValue!=null ) ? df.format(usuario.m_fPesoValue) + " " + strPesoUnit : "";
			
			strPorc = (usuario.m_fPorcValue!=null ) ? df.format(usuario.m_fPorcValue)+" %" : "";
			
			txtPesoView.setText(strPeso);
			txtPorcView.setText(strPorc);
		}
	    
		return vi;
	  }

}
