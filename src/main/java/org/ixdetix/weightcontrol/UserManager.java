package org.ixdetix.weightcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.ixdetix.weightcontrol.data.LastValues;
import org.ixdetix.weightcontrol.data.MedidaPeso;
import org.ixdetix.weightcontrol.data.Usuario;

/**
 * Clase Singleton que gestiona los usuarios
 * 
 */
public class UserManager {
	
	/**
	 * Single shared instance, created lazily on first use; the user lists below live only in this
	 * object.
	 */
	private static UserManager m_cInstance = null;
	
	/**
	 * Creation is not synchronized, so the first call is expected to come from one thread, such as
	 * the UI thread.
	 */
	public static UserManager getInstance() {
		if( m_cInstance == null )
			m_cInstance = new UserManager();
		
		return m_cInstance;
	}
	
    /**
     * File-name dates use year first, so backup names sort by date, e.g.
     * backup_Ana_2020-01-31.dat.
     */
    private SimpleDateFormat dateFormatFilename;
	
	/**
	 * Day/month/year format for measurement dates; restoreUser parses with the same pattern, so
	 * the two must stay in step.
	 */
	SimpleDateFormat dateFormat;
	
	/**
	 * The list and both maps hold the same Usuario objects and are only rebuilt together in
	 * update().
	 */
	private ArrayList<Usuario> m_cListaUsuarios = new ArrayList<Usuario>();
	private HashMap<String, Usuario>	m_cMapaUsuarios	= new HashMap<String, Usuario>();
	private HashMap<Long, Usuario>	m_cMapaUsuariosID	= new HashMap<Long, Usuario>();
	
	private Usuario m_cLoggedUser = null;
	
	private UserManager() {
		dateFormatFilename = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault() );
		dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault() );
	}
	
	/**
	 * Returns the live list, not a copy; UsuarioListAdapter reads it directly by position.
	 */
	public ArrayList<Usuario> getUsuarios() {
		return m_cListaUsuarios;
	}
	
	/**
	 * Actualiza la lista de usuarios.
	 * 
	 */
	public void update(Context context) {
		// All three collections are cleared first so a removed user does not remain in any one of
		// them.
		m_cListaUsuarios.clear();
		m_cMapaUsuarios.clear();
		m_cMapaUsuariosID.clear();
		
		DBAdapter dbAdapter = new DBAdapter(context);
		dbAdapter.open();
			
		Cursor c = dbAdapter.getAllUserRowsCursor();
        
		if (c != null ) 
		{
			c.moveToFirst();
	        while (c.isAfterLast() == false) 
	        {
	        	// A bad row is logged and skipped, so one failing user does not stop the rest from
	        	// loading.
	        	try
	        	{
		        	long id = c.getLong( 0 );
		        	String nombre = c.getString( 1 );
		        	Usuario u = new Usuario(id, nombre);
		        	// Valores: estatura, objetivoPeso, objetivoGrasa
		        	if( !c.isNull( 2 ) )
		        		u.m_fEstatura = c.getFloat( 2 );
		        	
		        	if( !c.isNull( 3 ) )
		        		u.m_fTargetPeso = c.getFloat( 3 );
		        	if( !c.isNull( 4 ) )
		        		u.m_fTargetPorcGrasa = c.getFloat( 4 );
		        	if( !c.isNull( 5 ) )
		        		u.m_iSexo = c.getInt( 5 );
		        	if( !c.isNull( 6 ) )
		        		u.m_fPesoValue = c.getFloat( 6);
		        	if( !c.isNull( 7 ) )
		        		u.m_fPesoVar = c.getFloat( 7);
		        	if( !c.isNull( 8 ) )
		        		u.m_fPorcValue = c.getFloat( 8);
		        	if( !c.isNull( 9 ) )
		        		u.m_fPorcVar = c.getFloat( 9);
					
		        	// Anything above 3 is taken as centimetres, e.g. 175 becomes 1.75 m; values of
		        	// 3 or less are left as metres.
		        	if( u.m_fEstatura != null && u.m_fEstatura > 3)
		        		u.m_fEstatura /= 100.0F; // La estatura se guarda en cm, hay que pasarlo a metros
		        	
		        	// Conversion runs after the centimetre fix, so mToft always receives metres.
		        	// Fat percentages need no conversion.
		        	if( !UnitUtils.IsUseMetrics() ) {
		        		if( u.m_fEstatura != null )
		        			u.m_fEstatura = UnitUtils.mToft(u.m_fEstatura);
		 	        	if( u.m_fTargetPeso != null )
				        	u.m_fTargetPeso = UnitUtils.kgTolbs(u.m_fTargetPeso);
		 	        	if( u.m_fPesoValue != null )
				        	u.m_fPesoValue = UnitUtils.kgTolbs(u.m_fPesoValue);
		 	        	if( u.m_fPesoVar != null )
				        	u.m_fPesoVar = UnitUtils.kgTolbs(u.m_fPesoVar);
		        	}
		        	
		        	// The user is registered before its last values are loaded, so a failure in
		        	// getLastValues still leaves it in the list and maps.
		        	m_cListaUsuarios.add(u);
		        	// Names are map keys: two users with the same name leave only the last one
		        	// reachable by name.
		        	m_cMapaUsuarios.put(u.getNombre(), u);
		        	m_cMapaUsuariosID.put(u.getId(), u);
		        	
		        	// Cargamos los ultimos valores
		        	LastValues cMm = dbAdapter.getLastValues(id);
		        	u.setLastValues( cMm );
		        	
	        	}catch( Exception exc ) {
	        		exc.printStackTrace();
	        	}
	        	
	        	c.moveToNext();
	        }
	        
	        c.close();
		}
		        
		dbAdapter.close();
	}
	
	/**
	 * Guarda en las preferencias los datos del usuario pasado por parametro.
	 * Si el usuario es null, se borran las preferencias.
	 * 
	 * @param u 	Usuario
	 */
	public void updateUserPreferences(Usuario u, Context context) {
		// Guardamos la información de preferencias 
		SharedPreferences preferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		
		// Null fields remove their key, so a stale value from an earlier user is not kept.
		if( u == null ) {
			editor.clear();
		} else {
			editor.putString("UserName", u.getNombre());
			
			if( u.m_fEstatura != null )
				editor.putString( "DatosEstatura", Float.toString(u.m_fEstatura) );
			else
				editor.remove( "DatosEstatura" );
			
			if( u.m_fTargetPeso != null )
				editor.putString( "TargetPeso", Float.toString(u.m_fTargetPeso) );
			else
				editor.remove( "TargetPeso" );
			if( u.m_fTargetPorcGrasa != null )
				editor.putString( "TargetPorcGrasa", Float.toString(u.m_fTargetPorcGrasa) );
			else
				editor.remove( "TargetPorcGrasa" );
			// Sex is stored as a string like the other values, e.g. 1 is saved as "1".
			editor.putString( "DatosSex", Integer.toString(u.m_iSexo) );
		}
		
		editor.commit();
	}

	/**
	 * Devuelve el Usuario que tiene el nombre introducido
	 * 
	 * @param nombre String
	 * @return Usuario
	 */
	public Usuario getUser(String nombre) {
		return m_cMapaUsuarios.get(nombre);
	}
	
	/**
	 * Devuelve el Usuario que tiene el ID introducido
	 * 
	 * @param id long
	 * @return Usuario
	 */
	public Usuario getUser(long id) {
		return m_cMapaUsuariosID.get(id);
	}

	
	/**
	 * Indica al manager que el usuario pasado por parametro es el  
	 * actual usuario conectado
	 * 
	 * @param usuario Usuario
	 * @param context Context
	 */
	public void userLogin(Usuario usuario, Context context) {
		m_cLoggedUser = usuario;
			
		// Guardamos la información
		SharedPreferences preferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("UserId", m_cLoggedUser.getId());
		
		editor.commit();
		
		updateUserPreferences( m_cLoggedUser, context );
	}
	
	/**
	 * Obtiene el usuario logado y los configura en este manager
	 * 
	 * @param context Context
	 */
	public Usuario userLogin(Context context) {
		// Restores the user saved by userLogin(Usuario, Context). Call update() first, because the
		// lookup uses the id map.
		SharedPreferences prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		// Id 0 is used when no id was saved, and also for the fallback "Default" user below.
		long userId = prefs.getLong("UserId", 0);
		m_cLoggedUser = m_cMapaUsuariosID.get(userId);
		// Si no habia nada que cargar, creo uno por defecto
		if( m_cLoggedUser == null )
			m_cLoggedUser = new Usuario(0, "Default");
		updateUserPreferences( m_cLoggedUser, context );
		
		return m_cLoggedUser;
	}
	
	/**
	 * Elimina el usuario y sus datos en la BBDD
	 * 
	 * @param usuario Usuario
	 * @param context Context
	 */
	public void eliminaUsuario(Usuario usuario, Context context) {
		DBAdapter dbAdapter = new DBAdapter(context);
		dbAdapter.open();
			
		dbAdapter.deleteUser( usuario.getId() );
		
		dbAdapter.close();
	}
	
	/**
	 * Devuelve el usuario actualmente logado
	 * @return Usuario
	 */
	public Usuario getLoggedUser() {
		return m_cLoggedUser;
	}
	
	/**
	 * Genera un nombre para el fichero
	 * @param user Usuario
	 * @return String
	 */
	public String generateBackupName(Usuario user) {
		final Date currentDate = new Date();                                      
        final String filename   = "backup_" + user.getNombre() + "_" + dateFormatFilename.format   ( currentDate );

        return filename + ".dat";
	}
	
	/**
	 * Genera un fichero de backup con los datos del usuario 
	 * 
	 * @param user		Usuario usuario del que hay que hacer copia de seguridad
	 * @param os 		OutputStream
	 * @param context 	Context
	 */
	public void backupUser(Usuario user, OutputStream os, Context context, boolean bShowToast) {

    	try
    	{
    		StringBuilder	sb = new StringBuilder();
    		// Uses the platform default charset, so files written here should be read back with
    		// the same charset.
    		OutputStreamWriter oswriter = new OutputStreamWriter(os);
    		
    		// Guardamos los datos del usuario
    		String strUserData = "#US=" + user.getNombre() + "," + 
    								((user.m_fEstatura != null )? user.m_fEstatura : "") + "," +
    								((user.m_fTargetPeso != null )? user.m_fTargetPeso : "") + "," +
    								((user.m_fTargetPorcGrasa != null )? user.m_fTargetPorcGrasa : "") + "," +
    								user.m_iSexo + "\n";
    				
    		// Null fields are written as empty text between commas, e.g. "#US=Ana,1.7,,,0".
    		oswriter.write(strUserData);
    		
    		// Copiamos los resultados
    		ArrayList<MedidaPeso> alMedidas 	= MedidasManager.getInstance().getMedidas(context, user.getId());
    		
    		// Escribimos el numero de medidas
    		oswriter.write("#NM=" + alMedidas.size() + "\n" );
    		
    		// Indicamos si se esta en el sistema Metrico o no
    		String strUseMetrics = "#SM=" + ( UnitUtils.IsUseMetrics() ? "1" : "0" ) + "\n";
    		oswriter.write( strUseMetrics );
    		
    		for (MedidaPeso dp : alMedidas) {
    			sb.setLength(0);
    			sb.append(dp.getId()).append(";").append(dateFormat.format(dp.getDate())).append(";")
    				.append(dp.getPeso()).append(";").append(dp.getPorcGrasa()).append("\n");

    			oswriter.write( sb.toString() );
    		}

    		// Closing the writer also closes the given OutputStream and flushes any buffered text.
    		oswriter.close();
    		
    		if( bShowToast )
    			Toast.makeText(context, context.getString(R.string.strExportFile, ""), Toast.LENGTH_SHORT).show();

    	}catch(Exception e)
    	{
    		e.printStackTrace();
    	}
	}

	/**
	 * Genera un fichero de backup, con los datos del usuario proporcionado, en el directorio 'share_data'
	 *  
	 * Bastará compartir el mismo para que otro usuario con esta aplicación pueda restaurar los datos
	 * en su dispositivo
	 * 
	 * @param user 		Usuario
	 * @param context 	Context
	 * @return File 	 Devuelve el fichero generado, NULL si no se ha podido generar
	 */
	public File  createShareFile(Usuario user, Context context) {
		File fInterno = null;
		
		try {
    		SimpleDateFormat dateFormatFilename	= new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault() );
    		final Date currentDate = new Date();                                      
    		final String filename   = "backup_" + user.getNombre() + "_" + dateFormatFilename.format   ( currentDate );
    		final String filenameFull = filename + ".wcu";
    		
    		String strFolder = context.getFilesDir() + File.separator + "share_data";
    		
    		File dirFolder = new File(strFolder);
    		
    		// Creamos la carpeta si no existe
    		if( !dirFolder.exists() )
    			dirFolder.mkdirs();
    		
    		fInterno = new File( dirFolder, filenameFull );
    		
    		// Lo creo si no existe
    		if( !fInterno.exists() )
    			fInterno.createNewFile();
			
    		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault() );
    		StringBuilder	sb = new StringBuilder();
    		FileWriter fwriter = new FileWriter( fInterno );
    		
    		// Guardamos los datos del usuario
    		String strUserData = "#US=" + user.getNombre() + "," + 
    								((user.m_fEstatura != null )? user.m_fEstatura : "") + "," +
    								((user.m_fTargetPeso != null )? user.m_fTargetPeso : "") + "," +
    								((user.m_fTargetPorcGrasa != null )? user.m_fTargetPorcGrasa : "") + "," +
    								user.m_iSexo + "\n";
    		
    		fwriter.write(strUserData);
    		
    		// Copiamos los resultados
    		ArrayList<MedidaPeso> alMedidas 	= MedidasManager.getInstance().getMedidas(context, user.getId());
    		
    		// Escribimos el numero de medidas
    		fwriter.write("#NM=" + alMedidas.size() + "\n" );
    		
    		// Indicamos si se esta en el sistema Metrico o no
    		String strUseMetrics = "#SM=" + ( UnitUtils.IsUseMetrics() ? "1" : "0" ) + "\n";
    		fwriter.write( strUseMetrics );
    		
    		for (MedidaPeso dp : alMedidas) {
    			sb.setLength(0);
    			sb.append(dp.getId()).append(";").append(dateFormat.format(dp.getDate())).append(";")
    				.append(dp.getPeso()).append(";").append(dp.getPorcGrasa()).append("\n");

    			fwriter.write( sb.toString() );
    		}
    		
    		fwriter.close();
    		
    		
    	} catch( Exception exc ) {
    		// Null tells the caller that no usable file exists, even if a partly written one is
    		// left on disk.
    		fInterno = null;
    		exc.printStackTrace();
    	}
		
		
		return fInterno;
	}

	/**
	 * Inserta el usuario en la base de datos, o lo actualiza si ya existe
	 * 
	 * @param user Usuario
	 * @param context Context
	 * 
	 * @return long 	Devuelve el ID del usuario
	 */
	public long saveUser(Usuario user, Context context) {
		long userId = user.getId();
		
		DBAdapter dbAdapter = new DBAdapter(context);
		dbAdapter.open();
		
		if( user.getId() == -1 ) {
			userId = dbAdapter.insertUsuario( user.getNombre(), user.m_fEstatura, user.m_fTargetPeso, 
											  user.m_fTargetPorcGrasa, user.m_iSexo );
		} else {
			dbAdapter.updateUsuario(user.getId(), user.getNombre(), user.m_fEstatura, user.m_fTargetPeso, 
									  user.m_fTargetPorcGrasa, user.m_iSexo);
		}
		
		dbAdapter.close();
		
		return userId;
	}
	
	/**
	 * Extrae el nombre del usuario contenido en los datos a restaurar
	 * 
	 * @param alLines 	List de lineas
	 * @return String   Nombre del usuario guardado en los datos a restaurar
	 */
	public String getBackupUserName(List<String> alLines) {
		String nombreUser = "";
		String [] lineSplit;

		for( String s : alLines ) {                			
			if( s.startsWith("#US=") ) { // Datos del usuario
				lineSplit = s.substring(4).split(",");
				nombreUser = lineSplit[0];
			}
		}
		
		return nombreUser;
	}
	
	/**
	 * Restaura los datos de un usuario a partir de los datos que tenemos en alLine
	 * 
	 * @param alLines		Lineas con los datos a restaurar
	 * @param context Context
	 * @param alistener 	Interface para ir indicando el progreso
	 * @return boolean 		Indica si ha tenido exito la restauracion
	 */
	public boolean restoreUser(List<String> alLines, Context context, OnImportReadUserMedida alistener) {
		boolean bExitoImport = false;
		
		if( alLines == null || alLines.size() <= 0 )
			return false;
		
		// Proceso las lineas
		long USER_ID 	= -1;
		Usuario usuarioActual = null;
		String [] lineSplit;
		boolean bEsSistemaMedidaMetrica = false;
		boolean bValidadSistemaMedida 	= false;
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault() );
		
		DBAdapter dbAdapter = new DBAdapter(context);
		dbAdapter.open();
		
		try {
			// Leemos por linea
			for( String s : alLines ) {                			
				if( s.startsWith("#US=") ) { // Datos del usuario
					lineSplit = s.substring(4).split(",");
					
					// Matches an existing user by name only, using the maps filled by update().
					usuarioActual = getUsuario( lineSplit[0] );
					
					// Si no existe, se crea
					if( usuarioActual == null ) {
						usuarioActual = new Usuario(-1, lineSplit[0]);
					} else {
						// Si existe, se borran los datos
						// Borro TODOS los datos de este usuario
						dbAdapter.deleteUserMedidasAll( usuarioActual.getId() );
					}
					
					// Fields are reset so values missing from the backup do not keep their old
					// ones.
					usuarioActual.m_fEstatura = null;
					usuarioActual.m_fTargetPeso = null;
					usuarioActual.m_fTargetPorcGrasa = null;
					usuarioActual.m_iSexo = 0;
					
					if( !lineSplit[1].equals("") )
						usuarioActual.m_fEstatura = Float.parseFloat( lineSplit[1] );
					if( !lineSplit[2].equals("") )
						usuarioActual.m_fTargetPeso = Float.parseFloat( lineSplit[2] );
					if( !lineSplit[3].equals("") )
						usuarioActual.m_fTargetPorcGrasa = Float.parseFloat( lineSplit[3] );
					// Sex is optional, so a four-field "#US=" line is also accepted.
					if( lineSplit.length == 5 && !lineSplit[4].equals("") )
						usuarioActual.m_iSexo = Integer.parseInt( lineSplit[4] );

					// Insertamos
					USER_ID = saveUser(usuarioActual, context);
				} else {
					if( s.startsWith("#SM") ) {
						// Indicamos si se ha importado con el sistema metrico o no
						bEsSistemaMedidaMetrica = Integer.parseInt( s.substring(4) ) == 1;
						bValidadSistemaMedida = true;
						// The user above was saved as if its height and target weight were in the
						// units in use; a file in the other system has them in its own, so they
						// are converted and saved again.
						if( usuarioActual != null && bEsSistemaMedidaMetrica != UnitUtils.IsUseMetrics() ) {
							usuarioActual.m_fEstatura = bEsSistemaMedidaMetrica ? UnitUtils.mToft(usuarioActual.m_fEstatura) : UnitUtils.ftTom(usuarioActual.m_fEstatura);
							usuarioActual.m_fTargetPeso = bEsSistemaMedidaMetrica ? UnitUtils.kgTolbs(usuarioActual.m_fTargetPeso) : UnitUtils.lbsTokg(usuarioActual.m_fTargetPeso);
							dbAdapter.updateUsuario(USER_ID, usuarioActual.getNombre(), usuarioActual.m_fEstatura,
									usuarioActual.m_fTargetPeso, usuarioActual.m_fTargetPorcGrasa, usuarioActual.m_iSexo);
						}
					} else if ( !s.startsWith("#NM") && !s.equals("") && USER_ID != -1 )
					{
						// Datos de las medidas
						lineSplit 		= s.split(";");
						float pesoMedido = Float.parseFloat(lineSplit[2]);
						// Weights are stored in kilograms: a file in pounds ("#SM=0") is converted.
						// Without an earlier "#SM" line the weight is stored as read.
						if( bValidadSistemaMedida && !bEsSistemaMedidaMetrica )
							pesoMedido = UnitUtils.lbsTokg(pesoMedido);
							
						
					    dbAdapter.insertMedida(	new MedidaPeso( Integer.parseInt(lineSplit[0]), 
					    										dateFormat.parse(lineSplit[1]), 
					    										pesoMedido, 
					    										Float.parseFloat(lineSplit[3])),
					    						USER_ID);
					    
					    // Called once for each inserted measurement, so the listener must not be
					    // null when measurement lines are present.
					    alistener.onImportReadUserMedida();
					} 
				}
			}

			bExitoImport = true;
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}

		dbAdapter.close();
		
		return bExitoImport;
	}
	
	/**
	 * Devuelve el Usuario con el nombre indicado, o null si no existe
	 * 
	 * @param nombre String
	 * 
	 * @return Usuario
	 */
	public Usuario getUsuario(String nombre) {
		return m_cMapaUsuarios.get(nombre);
	}
	
	/**
	 * Interface para mostrar el progreso en la importacion
	 */
	public interface OnImportReadUserMedida {
		public void onImportReadUserMedida();
	}
}
