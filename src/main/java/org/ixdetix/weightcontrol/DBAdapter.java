/*
 * Stores a weight-tracking app's data in an SQLite database with three tables: dated weight and
 * body-fat readings, users with height, targets and latest figures, and one row of latest body
 * measurements per user. DBAdapter wraps an SQLiteOpenHelper that creates the schema or upgrades
 * it step by step to version 13. A caller builds the adapter, calls open to get the writable
 * database that every other method uses, and calls close at the end. When UnitUtils.IsUseMetrics()
 * is false, writes pass values through UnitUtils conversions before storing and reads convert them
 * back, so the stored figures stay in one unit system.
 */
package org.ixdetix.weightcontrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.ixdetix.weightcontrol.data.LastValues;
import org.ixdetix.weightcontrol.data.MedidaPeso;
import org.ixdetix.weightcontrol.data.Usuario;

/**
 * The tables are tied together by user id: pesos.usuario and last_Values.usuario both hold a
 * usuarios._id, and id 0 is the "Default" user seeded at creation.
 */
public class DBAdapter {
    public static final String KEY_ROWID = "_id";
    public static final String KEY_FECHA = "fecha";
    public static final String KEY_PESO = "peso";
    public static final String KEY_PORC_GRASA = "porc_grasa";
    public static final String KEY_USUARIO = "usuario";
    /**
     * Holds the same column name as KEY_USUARIO; it is used for the user column of last_Values.
     */
    public static final String KEY_LAST_USUARIO = "usuario";
    
    public static final String KEY_USER_ROWID = "_id";
    public static final String KEY_USER_NAME = "nombre";
    public static final String KEY_USER_ALTURA = "altura";
    public static final String KEY_USER_TARGET_PESO = "target_peso";
    public static final String KEY_USER_TARGET_PORC = "target_porc";
    public static final String KEY_USER_SEXO = "sexo";
    public static final String KEY_USER_PESO_VALUE = "last_peso_val";
    public static final String KEY_USER_PESO_VAR = "last_peso_var";
    public static final String KEY_USER_PORC_VALUE = "last_porc_val";
    public static final String KEY_USER_PORC_VAR = "last_porc_var";
    public static final String KEY_USER_WIDGET = "widget";
    
    public static final String KEY_LAST_ROWID = "_id";
    public static final String KEY_LAST_PESO_VALOR = "peso_valor";
    public static final String KEY_LAST_PORC_VALOR = "porc_valor";
    public static final String KEY_LAST_CUELLO = "cuello";
    public static final String KEY_LAST_CINTURA = "cintura";
    public static final String KEY_LAST_CADERA = "cadera";
    

    private static final String TAG = "DBAdapter";


    private static final String DATABASE_NAME = "control_peso";
    private static final String DATABASE_TABLE = "pesos";
    private static final String DATABASE_TABLE_USERS = "usuarios";
    private static final String DATABASE_TABLE_LAST = "last_Values";
    /**
     * Raising this makes the helper run onUpgrade on existing databases; each block there is keyed
     * to a version at or below this number.
     */
    private static final int DATABASE_VERSION = 13;

    private static final String DATABASE_CREATE =
            "create table pesos (_id integer primary key autoincrement, "
            		+ "fecha date not null, peso float not null, " +
            				"porc_grasa float, usuario integer default 0);";
    private static final String DATABASE_CREATE_USERS =
            "create table usuarios (_id integer primary key autoincrement, "
            + "nombre text not null,altura float default null," +
            		"target_peso float default null," +
            		"target_porc float default null," +
            		"sexo integer default 0, " +
            		"last_peso_val float default null, " +
            		"last_peso_var float default null, " +
            		"last_porc_val float default null, " +
            		"last_porc_var float default null, " +                		
            		"widget integer default null);";
    // The users table as it stood before version 11; an upgrade from below version 7 creates it
    // so, and the steps for versions 11 to 13 then add the newer columns.
    private static final String DATABASE_CREATE_USERS_V10 =
            "create table usuarios (_id integer primary key autoincrement, "
            + "nombre text not null,altura float default null," +
            		"target_peso float default null," +
            		"target_porc float default null);";
    /**
     * Each user has at most one row here in practice, because insertLastValues only inserts when
     * updating by user id changed no row.
     */
    private static final String DATABASE_CREATE_LAST =
            "create table last_Values (_id integer primary key autoincrement, "
            + "usuario long not null," +
            		"peso_valor float default null," +
            		"porc_valor float default null," +
            		"cuello float default null," +
            		"cintura float default null," +
            		"cadera float default null);";
            
    private final Context context; 

    /**
     * Assigned once in the constructor; open and close both go through it.
     */
    private DatabaseHelper DBHelper;
    /**
     * Null until open() runs, so every read or write method needs open() to be called first.
     */
    private SQLiteDatabase db;

    public DBAdapter(Context ctx) 
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }
    
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context) 
        {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) 
        {
            // Dropping first lets creation succeed even if tables are left over. SQLite table
            // names ignore case, so "last_values" drops the last_Values table.
            db.execSQL("DROP TABLE IF EXISTS "+ DATABASE_TABLE);
            db.execSQL("DROP TABLE IF EXISTS "+ DATABASE_TABLE_USERS);
            db.execSQL("DROP TABLE IF EXISTS last_values");
            db.execSQL(DATABASE_CREATE);
            db.execSQL(DATABASE_CREATE_USERS);
            // Seeds the user with _id 0, the same value pesos.usuario defaults to, so readings
            // without a user belong to it. The eleven values match the eleven columns of
            // DATABASE_CREATE_USERS.
            db.execSQL("insert into usuarios values (0, 'Default', null, null, null, 0, null, null, null, null, null);");
            db.execSQL(DATABASE_CREATE_LAST);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
        {
            // Only upgrades from below version 6 rebuild the tables; the other steps keep the
            // stored rows apart from last_Values, which is recreated.
            Log.w(TAG, "Upgrading database from version " + oldVersion 
                    + " to "
                    + newVersion + ", which will destroy all old data");
            // The first chain handles the older jumps: 7 to 8 changes nothing, version 6 gets the
            // user column and table, and anything below 6 is rebuilt. The later blocks are
            // independent, not else-if. Each one runs when the upgrade crosses its version, so a
            // jump such as 9 to 13 applies every step in order.
            if (newVersion == 8 && oldVersion == 7) 
            {
            	// De la versión 7 a la 8 no hay cambios
            }       
            else if ((newVersion == 8 || newVersion == 7 || oldVersion == 6) && oldVersion < 7) 
            {
            	// Taken when the old version is 6, or below 7 with a target of 7 or 8. For example
            	// 6 to 13 adds pesos.usuario here and builds the pre-11 users table. 5 to 8 also
            	// lands here, while 5 to 13 skips it and is rebuilt below.
            	db.execSQL("ALTER TABLE "+ DATABASE_TABLE + " ADD COLUMN usuario integer default 0");
            	db.execSQL(DATABASE_CREATE_USERS_V10);
            	// Five values, matching the five columns of the pre-11 table; the later blocks add
            	// the rest.
            	db.execSQL("insert into usuarios values (0, 'Default', null, null, null);");
            }    
            else if (oldVersion < 6)
            {
        		// Both tables are dropped and recreated empty, so all weights and users from such
        		// an old version are lost; the default user is seeded again.
        		db.execSQL("DROP TABLE IF EXISTS pesos");
                db.execSQL("DROP TABLE IF EXISTS usuarios");
                db.execSQL(DATABASE_CREATE);
                db.execSQL(DATABASE_CREATE_USERS_V10);
                db.execSQL("insert into usuarios values (0, 'Default', null, null, null);");
        	}
            if (newVersion >= 10 && oldVersion < 10)
            {
                // Runs for any upgrade from below 10, for example 9 to 13, after which the version
                // 12 block drops and recreates the same table again.
                db.execSQL("DROP TABLE IF EXISTS last_values");
                db.execSQL(DATABASE_CREATE_LAST);
            }
            if (newVersion >= 11 && oldVersion < 11)
            {            
        		db.execSQL("ALTER TABLE "+ DATABASE_TABLE_USERS + " ADD COLUMN sexo integer default 0");
        	}
            if (newVersion >= 12 && oldVersion < 12)
            {            
        		db.execSQL("ALTER TABLE "+ DATABASE_TABLE_USERS + " ADD COLUMN last_peso_val float default null");
        		db.execSQL("ALTER TABLE "+ DATABASE_TABLE_USERS + " ADD COLUMN last_peso_var float default null");
        		db.execSQL("ALTER TABLE "+ DATABASE_TABLE_USERS + " ADD COLUMN last_porc_val float default null");
        		db.execSQL("ALTER TABLE "+ DATABASE_TABLE_USERS + " ADD COLUMN last_porc_var float default null");
        		// Recreating last_Values empties it, so any stored latest measurements are lost
        		// when an upgrade crosses version 12.
        		db.execSQL("DROP TABLE IF EXISTS last_values");
                db.execSQL(DATABASE_CREATE_LAST);
        	}
            if (newVersion >= 13 && oldVersion < 13) {            
        		db.execSQL("ALTER TABLE "+ DATABASE_TABLE_USERS + " ADD COLUMN widget integer default null");
        	}
        }
    }    
    
    /**
     * Returns this so a caller can chain open() onto the constructor call.
     */
    public DBAdapter open() throws SQLException 
    {
        db = DBHelper.getWritableDatabase();
        return this;
    }

    public void close() 
    {
        // Closes the database the helper opened; db must not be used afterwards until open() is
        // called again.
        DBHelper.close();
    }

    // The changes made between these two calls are kept together, or dropped together when
    // bKeep is false.
    public void beginTransaction()
    {
        // Each call must be matched by one endTransaction call on the same adapter.
        db.beginTransaction();
    }

    public void endTransaction(boolean bKeep)
    {
        // Without the success mark, endTransaction rolls back every change made since
        // beginTransaction.
        if (bKeep)
            db.setTransactionSuccessful();
        db.endTransaction();
    }

    
    /**
     * Writes SQL NULL instead of leaving the key out, so an update also clears a column that was
     * set before.
     */
    private void saveFloatValue(ContentValues vals, String sKey, Float fValue)
    {
    	if (fValue != null)
    		vals.put(sKey, fValue);
    	else
    		vals.putNull(sKey);
    	
    }
    //---insert or update the last values of a user---
    public long insertLastValues(LastValues datosIn)
    {
        // Works as an upsert keyed on the user id: update first, insert only if no row matched.
        ContentValues initialValues = new ContentValues();
        long newLineId = 0;
        initialValues.put(KEY_LAST_USUARIO, datosIn.m_iUserId);
        
        // The percentage is stored unconverted on both paths.
        saveFloatValue(initialValues, KEY_LAST_PORC_VALOR, datosIn.m_fPorcValor);
        
        if (!UnitUtils.IsUseMetrics()) {
        	//Guardar los valores - siempre en Metros
	        saveFloatValue(initialValues, KEY_LAST_PESO_VALOR, 
	        		UnitUtils.lbsTokg(datosIn.m_fPesoValor));
	        saveFloatValue(initialValues, KEY_LAST_CUELLO, 
	        		UnitUtils.inTocm(datosIn.m_fCuello));
	        saveFloatValue(initialValues, KEY_LAST_CINTURA, 
	        		UnitUtils.inTocm(datosIn.m_fCintura));
	        saveFloatValue(initialValues, KEY_LAST_CADERA, 
	        		UnitUtils.inTocm(datosIn.m_fCadera));
        }
        else
        {
        	saveFloatValue(initialValues, KEY_LAST_PESO_VALOR, 
        			datosIn.m_fPesoValor);
	        saveFloatValue(initialValues, KEY_LAST_CUELLO, 
	        		datosIn.m_fCuello);
	        saveFloatValue(initialValues, KEY_LAST_CINTURA, 
	        		datosIn.m_fCintura);
	        saveFloatValue(initialValues, KEY_LAST_CADERA, 
	        		datosIn.m_fCadera);        	
        }
        // When a row exists it is overwritten, including NULLs for absent values, and the method
        // returns 0 with m_iId untouched. Otherwise the insert's new row id is returned and copied
        // to m_iId.
        if (db.update(DATABASE_TABLE_LAST, initialValues,KEY_LAST_USUARIO + 
        		" = " + datosIn.m_iUserId, null) == 0)
        {
        	newLineId = db.insert(DATABASE_TABLE_LAST, null, initialValues);
        	
		    datosIn.m_iId = newLineId;
        }

        
        
        return newLineId;
    }
    
    //Recuperar los últimos valores de un usuario concreto
    public LastValues getLastValues(long lUserId) 
    {
        // With no stored row, the result carries only the user id and the defaults of LastValues.
        LastValues cLastValues = new LastValues();
    	cLastValues.m_iUserId = lUserId;
        Cursor cursor = 
        	db.query(DATABASE_TABLE_LAST, new String[] {KEY_LAST_ROWID, 
                KEY_LAST_USUARIO,
                KEY_LAST_PESO_VALOR,
                KEY_LAST_PORC_VALOR,
                KEY_LAST_CUELLO,
                KEY_LAST_CINTURA,
                KEY_LAST_CADERA}, KEY_LAST_USUARIO + " = " + lUserId, 
                null,
                null, null, null);
        
        if (cursor != null)
        {
	        // moveToFirst followed by isAfterLast detects an empty result; only the first row is
	        // read.
	        cursor.moveToFirst();
	        if (!cursor.isAfterLast())
	        {
	        	try 
	        	{
	        		cLastValues.m_iId = cursor.getLong(0);
	        		cLastValues.m_iUserId = cursor.getLong(1);
	        		// Each value is set only when its column is not NULL, so absent measurements
	        		// stay null in the result.
	        		if (!cursor.isNull(2))
	        			cLastValues.m_fPesoValor = cursor.getFloat(2);
	        		if (!cursor.isNull(3))
	        			cLastValues.m_fPorcValor = cursor.getFloat(3);
	        		if (!cursor.isNull(4))
	        			cLastValues.m_fCuello = cursor.getFloat(4);
	        		if (!cursor.isNull(5))
	        			cLastValues.m_fCintura = cursor.getFloat(5);
	        		if (!cursor.isNull(6))
	        			cLastValues.m_fCadera = cursor.getFloat(6);
	        		
	        		// The percentage at column 3 is not converted; weight and the three girths
	        		// are.
	        		if (!UnitUtils.IsUseMetrics())
	                {
	                	//Convertir de unidades métricas a imperiales
	        			if (cLastValues.m_fPesoValor != null)
	        				cLastValues.m_fPesoValor = UnitUtils.kgTolbs(cLastValues.m_fPesoValor);
	        			if (cLastValues.m_fCuello != null)
	        				cLastValues.m_fCuello = UnitUtils.cmToin(cLastValues.m_fCuello);
	        			if (cLastValues.m_fCadera != null)
	        				cLastValues.m_fCadera = UnitUtils.cmToin(cLastValues.m_fCadera);
	        			if (cLastValues.m_fCintura != null)
	        				cLastValues.m_fCintura = UnitUtils.cmToin(cLastValues.m_fCintura);
	                }
	        		
	        	} 
	        	catch (Exception e) 
	        	{
	        		// A failure while reading leaves the fields filled so far and still returns
	        		// the object.
	        		e.printStackTrace();
	        	}
	
	        	    
	        }
	        cursor.close();
        }
        return cLastValues;
    }    
    
    
    //---insert a weight measurement into the database---
    public long insertMedida(MedidaPeso datosIn, long iUserId)
    {
    	// Dates are stored as yyyy-MM-dd text, which sorts the same as the dates themselves.
    	// updateMedida uses the same format to find a day's row.
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        ContentValues initialValues = new ContentValues();
        long newLineId = 0;
        initialValues.put(KEY_FECHA, dateFormat.format(datosIn.getDate()));
        initialValues.put(KEY_PESO, datosIn.getPeso());
        initialValues.put(KEY_USUARIO, iUserId);
        // A body-fat value of 0 is stored as NULL, so 0 means "not measured".
        if (datosIn.getPorcGrasa() != 0)
        	initialValues.put(KEY_PORC_GRASA, datosIn.getPorcGrasa());
        else
        	initialValues.putNull(KEY_PORC_GRASA);
        
        try
        {
        	// Weight is stored exactly as MedidaPeso returns it, with no unit conversion. If
        	// insert throws, 0 is returned and the measurement's id is not set.
        	newLineId= db.insert(DATABASE_TABLE, null, initialValues);
        	datosIn.setId(newLineId);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        return newLineId;
    }
    
    //---insert a user into the database---
    public long insertUsuario(String sName, Float fAltura, Float fTargetPeso, 
    							Float fTargetPorc, int iSexo)
    {
        // No widget value is written, so a new user starts with the column's default of NULL.
        ContentValues initialValues = new ContentValues();
        long newLineId = 0;
        initialValues.put(KEY_USER_NAME, sName);
        if (fAltura != null)
        {
        	float fAltNew = fAltura.floatValue();
        	if (!UnitUtils.IsUseMetrics())
        	{
        		//Transformar pies a m
        		fAltNew = UnitUtils.ftTom(fAltNew);
        	}
        	// Anything above 3 is taken as centimetres and divided by 100, for example 175 becomes
        	// 1.75 while 1.8 stays 1.8. The check runs after the imperial conversion, so it
        	// applies to both paths.
        	if (fAltNew > 3)
        		fAltNew /= 100; //Hemos recibido valor en cm -> transformar
        	initialValues.put(KEY_USER_ALTURA, fAltNew);
        }
        else
        	initialValues.putNull(KEY_USER_ALTURA);
        
        if (fTargetPeso != null)
        {
        	float fTargetNew = fTargetPeso.floatValue();
        	if (!UnitUtils.IsUseMetrics())
        	{
        		// The target percentage below is stored as given; only the weight target is
        		// converted.
        		fTargetNew = UnitUtils.lbsTokg(fTargetNew).floatValue();
        	}
        	initialValues.put(KEY_USER_TARGET_PESO, fTargetNew);
        }
        else
        	initialValues.putNull(KEY_USER_TARGET_PESO);

        if (fTargetPorc != null)
        	initialValues.put(KEY_USER_TARGET_PORC, fTargetPorc);
        else
        	initialValues.putNull(KEY_USER_TARGET_PORC);
        
        initialValues.put(KEY_USER_SEXO, iSexo);
        
        try 
        {
        	newLineId = db.insert(DATABASE_TABLE_USERS, null, initialValues);
		} 
        catch (Exception e) 
        {
			e.printStackTrace();
			// -1 marks a failed insert; a successful one returns the new row id.
			newLineId = -1;
		}
        
        
        return newLineId;
    }

    //---update a user---
    public void updateUsuario(long iRowId, String sName, Float fAltura, Float fTargetPeso,
    		Float fTargetPorc, int iSexo)
    {
        // Every column is rewritten from the arguments, so passing null clears a stored height or
        // target. The height and target handling follow the same steps as insertUsuario.
        ContentValues updateValues = new ContentValues();
        updateValues.put(KEY_USER_NAME, sName);
        if (fAltura != null)
        {
        	float fAltNew = fAltura.floatValue();
        	if (!UnitUtils.IsUseMetrics())
        	{
        		//Transformar pies a m
        		fAltNew = UnitUtils.ftTom(fAltNew);
        	}
        	if (fAltNew > 3)
        		fAltNew /= 100; //Hemos recibido valor en cm -> transformar
        	updateValues.put(KEY_USER_ALTURA, fAltNew);
        }
        else
        	updateValues.putNull(KEY_USER_ALTURA);
        
        if (fTargetPeso != null)
        {
        	float fTargetNew = fTargetPeso.floatValue();
        	if (!UnitUtils.IsUseMetrics())
        	{
        		fTargetNew = UnitUtils.lbsTokg(fTargetNew).floatValue();
        	}
        	updateValues.put(KEY_USER_TARGET_PESO, fTargetNew);
        }
        else
        	updateValues.putNull(KEY_USER_TARGET_PESO);
        
        if (fTargetPorc != null)
        	updateValues.put(KEY_USER_TARGET_PORC, fTargetPorc);
        else
        	updateValues.putNull(KEY_USER_TARGET_PORC);

        updateValues.put(KEY_USER_SEXO, iSexo);
        
        // Returns nothing; an unknown row id simply changes no row.
        db.update(DATABASE_TABLE_USERS, updateValues,
        		KEY_USER_ROWID + " = " + iRowId, null);
    }
    public void updateUsuarioValues(long iUserId, Float fPesoValue, 
    						Float fPesoVar, Float fPorcValue, Float fPorcVar)
    {
    	// Stores the latest weight and body-fat figures and their changes on the user row, which
    	// getUserbyWidgt reads back.
    	ContentValues updateValues = new ContentValues();
    	// A current value of 0 is stored as NULL, while a change of 0 is kept as 0 because the var
    	// fields only test for null.
    	if (fPesoValue != null && fPesoValue.floatValue() != 0)
    	{
        	float fPesoNew = fPesoValue.floatValue();
        	if (!UnitUtils.IsUseMetrics())
        	{
        		//Transformar libras a kg
        		fPesoNew = UnitUtils.lbsTokg(fPesoValue).floatValue();
        	}
        	updateValues.put(KEY_USER_PESO_VALUE, fPesoNew);
    	}
        else
        	updateValues.putNull(KEY_USER_PESO_VALUE);
    	
    	if (fPesoVar != null)
    	{
        	float fPesoNew = fPesoVar.floatValue();
        	if (!UnitUtils.IsUseMetrics())
        	{
        		//Transformar libras a kg
        		fPesoNew = UnitUtils.lbsTokg(fPesoVar).floatValue();
        	}
        	updateValues.put(KEY_USER_PESO_VAR, fPesoNew);
    	}
        else
        	updateValues.putNull(KEY_USER_PESO_VAR);
    	
        // Percentages are stored without conversion.
        if (fPorcValue != null && fPorcValue.floatValue() != 0)
        	updateValues.put(KEY_USER_PORC_VALUE, fPorcValue);
        else
        	updateValues.putNull(KEY_USER_PORC_VALUE);
        if (fPorcVar != null)
        	updateValues.put(KEY_USER_PORC_VAR, fPorcVar);
        else
        	updateValues.putNull(KEY_USER_PORC_VAR);
        
        db.update(DATABASE_TABLE_USERS, updateValues,
        		KEY_USER_ROWID + " = " + iUserId, null);
    }
    //---deletes a particular weight measurement---
    public boolean deleteMedida(long rowId) 
    {
        // True only when at least one row with that id was removed.
        return db.delete(DATABASE_TABLE, KEY_ROWID + 
                "=" + rowId, null) > 0;
    }
    
    //---deletes all weigths---
    public boolean deleteUserMedidasAll(long lUserRow) 
    {
        // Returns false both when the user has no weights and when the id is unknown.
        return db.delete(DATABASE_TABLE, KEY_USUARIO + " = " + lUserRow, null) > 0;
    }
    
    //---retrieves all the weights of a user---
    public Cursor getAllRowsCursor(long lUserRow) 
    {
        // Values come back as stored, with no unit conversion. Rows are in date order because of
        // the yyyy-MM-dd text. The caller owns the returned cursor and must close it.
        return db.query(DATABASE_TABLE, new String[] {KEY_ROWID, 
                KEY_FECHA, 
                KEY_PESO,
                KEY_PORC_GRASA,
                KEY_USUARIO}, KEY_USUARIO + " = " + lUserRow, null, 
                null, null, KEY_FECHA + " ASC");
    }
    //---retrieves all the users---
    public Cursor getAllUserRowsCursor() 
    {
        // Columns 0 to 9 follow this array's order; the widget column is not included and no order
        // is requested. The caller must close the cursor.
        return db.query(DATABASE_TABLE_USERS, new String[] {KEY_USER_ROWID, 
                KEY_USER_NAME,
                KEY_USER_ALTURA,
                KEY_USER_TARGET_PESO,
                KEY_USER_TARGET_PORC,
                KEY_USER_SEXO,
                KEY_USER_PESO_VALUE,
                KEY_USER_PESO_VAR,
                KEY_USER_PORC_VALUE,
                KEY_USER_PORC_VAR}, 
                null, null, null, null, null);
    }   
    
    //---update the weight of a date, or insert it if there is none---
    public long updateMedida(MedidaPeso datosIn, long iUserId) 
    {
    	// An upsert keyed on date and user. A second reading on the same day overwrites that day's
    	// weight and body fat and returns 0; a new day is inserted and its row id returned.
    	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        ContentValues initialValues = new ContentValues();
        long newLineId = 0;
        initialValues.put(KEY_PESO, datosIn.getPeso());
        initialValues.put(KEY_USUARIO, iUserId);
        if (datosIn.getPorcGrasa() == 0)
        	initialValues.putNull(KEY_PORC_GRASA);
        else
        	initialValues.put(KEY_PORC_GRASA, datosIn.getPorcGrasa());
        
        // All rows of that user on that date are updated if there are several.
        if (db.update(DATABASE_TABLE, initialValues, 
        		KEY_FECHA + " = '" + dateFormat.format(datosIn.getDate()) + "'"
        		+ " AND " + KEY_USUARIO + " = " + iUserId, 
        		null) == 0)
        {
        	// The date is only added for the insert, since on the update path it is already fixed
        	// by the where clause.
        	initialValues.put(KEY_FECHA, dateFormat.format(datosIn.getDate()));
        	newLineId = db.insert(DATABASE_TABLE, null, initialValues);
        	datosIn.setId(newLineId);
        }
        
        return newLineId;
    }
    
    /**
     * Links a widget id to one user, or clears the link when iWidgetId is null.
     */
    public void updateWidgetInfo(long iUserId, Integer iWidgetId) 
    {
        ContentValues initialValues = new ContentValues();
        if (iWidgetId != null)
        	initialValues.put(KEY_USER_WIDGET, iWidgetId.intValue());
        else
        	initialValues.putNull(KEY_USER_WIDGET);
        
        db.update(DATABASE_TABLE_USERS, initialValues, 
        		KEY_USER_ROWID + " = " + iUserId, null);
    }
    
    /**
     * Clears the link on every user that holds this widget id, not just one.
     */
    public void deleteWidgetInfo(int iWidgetId) 
    {
        ContentValues initialValues = new ContentValues();
        
        initialValues.putNull(KEY_USER_WIDGET);
        
        db.update(DATABASE_TABLE_USERS, initialValues, 
        		KEY_USER_WIDGET + " = " + iWidgetId, null);
    }
    /**
     * Returns the user linked to a widget with its values converted for display, or null. null
     * comes back when no user or more than one user holds the widget id.
     */
    public Usuario getUserbyWidgt(int iWidgetId)
    {
    	Usuario infoSQL= null;
    	Cursor cursor = db.query(DATABASE_TABLE_USERS, new String[] {KEY_USER_ROWID, 
               KEY_USER_NAME,
               KEY_USER_ALTURA,
               KEY_USER_TARGET_PESO,
               KEY_USER_TARGET_PORC,
               KEY_USER_SEXO,
               KEY_USER_PESO_VALUE,
               KEY_USER_PESO_VAR,
               KEY_USER_PORC_VALUE,
               KEY_USER_PORC_VAR},
               KEY_USER_WIDGET + " = " + iWidgetId, 
               null, null, null, null);
       
        if (cursor != null)
        {
    		if (cursor.getCount() == 1)
            {
	        	cursor.moveToFirst();
	            
	            try 
	            {
	            	// Columns 0 to 9 follow the projection order above; NULL columns leave the
	            	// Usuario fields at their defaults.
	            	long iId = cursor.getLong(0);
	            	String sTexto = cursor.getString(1);
	            	infoSQL = new Usuario(iId, sTexto);
	            	if (!cursor.isNull(2))
	            		infoSQL.m_fEstatura = cursor.getFloat(2);
	            	if (!cursor.isNull(3))
	            		infoSQL.m_fTargetPeso = cursor.getFloat(3);
	            	if (!cursor.isNull(4))
	            		infoSQL.m_fTargetPorcGrasa = cursor.getFloat(4);
	            	if (!cursor.isNull(5))
	            		infoSQL.m_iSexo = cursor.getInt(5);
	           	 	if (!cursor.isNull(6))
		            	infoSQL.m_fPesoValue = cursor.getFloat(6);
		            if (!cursor.isNull(7))
		            	infoSQL.m_fPesoVar = cursor.getFloat(7);
		            if (!cursor.isNull(8))
		            	infoSQL.m_fPorcValue = cursor.getFloat(8);
		            if (!cursor.isNull(9))
		            	infoSQL.m_fPorcVar = cursor.getFloat(9);
	            	
	            	// Height, target weight, weight and weight change are converted; the
	            	// percentage columns are not.
	            	if (!UnitUtils.IsUseMetrics())
	                {
	                	//Convertir de unidades métricas a imperiales
	                	if (infoSQL.m_fEstatura != null)
	                		infoSQL.m_fEstatura = UnitUtils.mToft(infoSQL.m_fEstatura);
	                	if (infoSQL.m_fTargetPeso != null)
	                		infoSQL.m_fTargetPeso = UnitUtils.kgTolbs(infoSQL.m_fTargetPeso);
	                	if (infoSQL.m_fPesoValue != null)
	                		infoSQL.m_fPesoValue = UnitUtils.kgTolbs(infoSQL.m_fPesoValue);
	                	if (infoSQL.m_fPesoVar != null)
	                		infoSQL.m_fPesoVar = UnitUtils.kgTolbs(infoSQL.m_fPesoVar);
	                }
	            	// getLastValues does its own unit conversion, so its values are not converted
	            	// again here.
	            	LastValues cLastValues = getLastValues(iId);
	            	infoSQL.setLastValues(cLastValues);
	            } 
	            catch (Exception e) 
	            {
	            	// An error after the Usuario is built still returns it, filled as far as it
	            	// got.
	            	e.printStackTrace();
	            }
            }
        	cursor.close();
        }
        return infoSQL;
    }
    //---deletes a user and all its weights---
    public boolean deleteUser(long iRowId) 
    {
    	boolean bRes = false;
    	// Uses its own transaction so the weights and the user row are removed together or not at
    	// all.
    	db.beginTransaction();
    	try 
    	{
    		// Weights are deleted before the user row, both inside the same transaction.
    		db.delete(DATABASE_TABLE, KEY_USUARIO + " = " + iRowId, null);
	        
	        db.delete(DATABASE_TABLE_USERS, KEY_ROWID + "=" + iRowId, null);
    		
	        db.setTransactionSuccessful();
	        
	        // True means no exception occurred, even if neither delete matched a row; an exception
	        // rolls both deletes back and returns false.
	        bRes = true;
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		db.endTransaction();
    	}
    	return bRes;
    }

    
}
