/*
 * Fills each home-screen widget with the latest weight, body-fat and BMI reading of the user
 * linked to that widget id. onUpdate calls actualizarWidget for every id. That method reads the
 * unit preference, looks up the widget's user in the database, starts from a layout with every
 * value view hidden, and reveals and fills only the views the data supports. Tapping a widget
 * sends a LAUNCH_APP broadcast with the user id, and onReceive turns that into a MainActivity
 * launch. The unit choice is global state in UnitUtils, and the readings come from the shared
 * MedidasManager instance.
 */
package org.ixdetix.weightcontrol.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import org.ixdetix.weightcontrol.DBAdapter;
import org.ixdetix.weightcontrol.MedidasManager;
import org.ixdetix.weightcontrol.R;
import org.ixdetix.weightcontrol.UnitUtils;
import org.ixdetix.weightcontrol.activities.MainActivity;
import org.ixdetix.weightcontrol.data.MedidaPeso;
import org.ixdetix.weightcontrol.data.Usuario;

public class WeightWidget extends AppWidgetProvider{
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		
		// Each id gets its own user lookup and its own RemoteViews, so one widget's data never
		// leaks into another.
		for (int i = 0; i < appWidgetIds.length; i++) {
			actualizarWidget(context,appWidgetManager,appWidgetIds[i]);
		}
	}
	
	/**
	 * Every call builds a fresh RemoteViews and pushes it whole, so a view this call does not make
	 * visible ends up hidden.
	 */
	public static void actualizarWidget(Context context, AppWidgetManager appWidgetManager, int idWidget){
				
		// The units are set first, so the user below comes in the unit shown.
		SharedPreferences sp = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		// With no stored preference the default true selects metric units.
		boolean usarMedidasMetricas = sp.getBoolean("UsarMetrics", true);
		// The setting is global; the BMI step below reads it back through IsUseMetrics to decide
		// whether to convert.
		UnitUtils.setUseMetrics(usarMedidasMetricas);

		//Obtener el usuario relacionado al widget
		DBAdapter db = new DBAdapter(context);
		db.open();
		// The result is null when no user is linked to this widget id; then the hidden layout is
		// pushed with no click action attached.
		Usuario user = db.getUserbyWidgt(idWidget);
		db.close();
		
		RemoteViews remoteViews;

		remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		// All value views start hidden; the BMI title and value stay hidden unless the user has a
		// height.
		remoteViews.setViewVisibility(R.id.txtWidgetUserName, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.txtWidgetLastValueDate, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.txtWidgetLastDataPesoTitle, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.txtWidgetLastDataPesoValue, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.txtWidgetLastDataPesoValueUnit, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.txtWidgetLastDataPesoVar, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.txtWidgetLastDataPesoVarUnit, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.txtWidgetLastDataPorcTitle, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.txtWidgetLastDataPorcValue, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.txtWidgetLastDataPorcValueUnit, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.txtWidgetLastDataPorcVar, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.txtWidgetLastDataPorcVarUnit, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.txtWidgetLastDataImcTitle, View.INVISIBLE);
		remoteViews.setViewVisibility(R.id.txtWidgetLastDataImcValue, View.INVISIBLE);
		
		if (user != null) {
			// The preference is stored as a string: "0" selects the trend values, any other number
			// the raw measurement; a non-numeric value makes parseInt throw.
			int showValueType = Integer.parseInt(sp.getString("ShowValueType", "0"));
			
			//Cargar las últimas medidas del usuario
	    	MedidasManager.getInstance().update(user, context);
			
			remoteViews.setViewVisibility(R.id.txtWidgetUserName, View.VISIBLE);
			remoteViews.setTextViewText(R.id.txtWidgetUserName, user.getNombre());
			
			MedidaPeso lastData = null;
			// Element 0 is used as the latest reading; with an empty list lastData stays null and
			// only the user name is shown.
			if (MedidasManager.getInstance().getMedidas().size()>0) {
				lastData = MedidasManager.getInstance().getMedidas().get(0);
			}
			
			if (lastData != null) {
				DecimalFormat df = new DecimalFormat();
				// Exactly one decimal, so 72 prints as 72.0 and 71.96 as 72.0, using the locale's
				// separator.
				df.setMaximumFractionDigits(1);
				df.setMinimumFractionDigits(1);
				String unidad_peso;
				if (usarMedidasMetricas) {
					unidad_peso = context.getResources().getString(R.string.strMetricUnitPeso);
				}
				else {
					unidad_peso = context.getResources().getString(R.string.strImperialUnitPeso);
				}
				
				remoteViews.setViewVisibility(R.id.txtWidgetLastValueDate, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.txtWidgetLastDataPesoTitle, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.txtWidgetLastDataPesoValue, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.txtWidgetLastDataPesoValueUnit, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.txtWidgetLastDataPesoVar, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.txtWidgetLastDataPesoVarUnit, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.txtWidgetLastDataPorcTitle, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.txtWidgetLastDataPorcValue, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.txtWidgetLastDataPorcValueUnit, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.txtWidgetLastDataPorcVar, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.txtWidgetLastDataPorcVarUnit, View.VISIBLE);
				
				// The date is shown in the locale's short format, wrapped in brackets.
				remoteViews.setTextViewText(R.id.txtWidgetLastValueDate,
						"[" + SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT).format(lastData.getDate()) + "]");
				
				//peso actual
				remoteViews.setTextViewText(R.id.txtWidgetLastDataPesoValue,
						df.format((showValueType == 0)?lastData.getTendenciaPeso():lastData.getPeso()));
				remoteViews.setTextViewText(R.id.txtWidgetLastDataPesoValueUnit, unidad_peso);
				
				//tendencia
				float tendencia = (showValueType == 0)?lastData.getVariacionTendenciaPeso():lastData.getVariacionPeso();
				
				// The ±0.05 bands follow the one-decimal format: -0.3 shows green as -0.3, 0.2
				// shows red as +0.2, and 0.03 falls to the else branch and shows white 0.0, which
				// also avoids printing a signed zero.
				if (tendencia <= -0.05){
					//baja de peso
					remoteViews.setTextViewText(R.id.txtWidgetLastDataPesoVar, df.format(tendencia));
					remoteViews.setTextViewText(R.id.txtWidgetLastDataPesoVarUnit, unidad_peso);
					remoteViews.setTextColor(R.id.txtWidgetLastDataPesoVar, Color.GREEN);
					remoteViews.setTextColor(R.id.txtWidgetLastDataPesoVarUnit, Color.GREEN);
				}
				else if (tendencia >= 0.05){
					//sube de peso
					remoteViews.setTextViewText(R.id.txtWidgetLastDataPesoVar,"+"+df.format(tendencia));
					remoteViews.setTextViewText(R.id.txtWidgetLastDataPesoVarUnit, unidad_peso);
					remoteViews.setTextColor(R.id.txtWidgetLastDataPesoVar, Color.RED);
					remoteViews.setTextColor(R.id.txtWidgetLastDataPesoVarUnit, Color.RED);
				}
				else{
					// no hay cambio de peso
					remoteViews.setTextViewText(R.id.txtWidgetLastDataPesoVar, df.format(0.0));
					remoteViews.setTextViewText(R.id.txtWidgetLastDataPesoVarUnit, unidad_peso);
					remoteViews.setTextColor(R.id.txtWidgetLastDataPesoVar, Color.WHITE);
					remoteViews.setTextColor(R.id.txtWidgetLastDataPesoVarUnit, Color.WHITE);
				}
				
				//Porcentaje de grasa
				remoteViews.setTextViewText(R.id.txtWidgetLastDataPorcValue,
						df.format((showValueType == 0)? 
								lastData.getTendenciaPorcGrasa()
								:lastData.getPorcGrasa()));
				
				// Body-fat variation uses the same bands and colors, but only the color of the
				// unit view is set here, not its text.
				tendencia = (showValueType == 0)? lastData.getVariacionTendenciaPorcGrasa() : lastData.getVariacionPorcGrasa();
				if (tendencia <= -0.05){
					//baja de grasa
					remoteViews.setTextViewText(R.id.txtWidgetLastDataPorcVar,df.format(tendencia));
					remoteViews.setTextColor(R.id.txtWidgetLastDataPorcVar, Color.GREEN);
					remoteViews.setTextColor(R.id.txtWidgetLastDataPorcVarUnit, Color.GREEN);
				}
				else if (tendencia >= 0.05){
					//sube de grasa
					remoteViews.setTextViewText(R.id.txtWidgetLastDataPorcVar,"+"+df.format(tendencia));
					remoteViews.setTextColor(R.id.txtWidgetLastDataPorcVar, Color.RED);
					remoteViews.setTextColor(R.id.txtWidgetLastDataPorcVarUnit, Color.RED);
				}
				else{
					// no hay cambio de grasa
					remoteViews.setTextViewText(R.id.txtWidgetLastDataPorcVar, df.format(0.0));
					remoteViews.setTextColor(R.id.txtWidgetLastDataPorcVar, Color.WHITE);
					remoteViews.setTextColor(R.id.txtWidgetLastDataPorcVarUnit, Color.WHITE);
				}
			    
				//IMC
			    // The widget's own user gives the height. When it has none, the BMI title and
			    // value stay hidden as set above.
			    if (user.m_fEstatura != null){
					//Calcular el IMC
					try{
						// The height field is a boxed Float, checked for null above and unboxed
						// here.
						float estatura = user.m_fEstatura;
						// BMI always uses the raw weight, whatever ShowValueType selects for
						// display.
						float peso = lastData.getPeso();
				
						remoteViews.setViewVisibility(R.id.txtWidgetLastDataImcTitle, View.VISIBLE);
						remoteViews.setViewVisibility(R.id.txtWidgetLastDataImcValue, View.VISIBLE);
						
						//convertir en kg. y m.
						if (!UnitUtils.IsUseMetrics()){
							//desde lb. a kg.
							peso = UnitUtils.lbsTokg(peso);
							//desde ft. a m.
							estatura = UnitUtils.ftTom(estatura);
						}
						
						// Both values are now in kilograms and metres: 70 kg at 1.75 m gives 70 /
						// 3.0625 = 22.86, shown as 22.9 in green. A height of 0 gives an infinite
						// float rather than an exception, so it shows red.
						float imc = peso/(estatura*estatura);
						
						//mostrar el IMC
						remoteViews.setTextViewText(R.id.txtWidgetLastDataImcValue, df.format(imc));
						// Green only for the range 18.5 inclusive to 25 exclusive; anything else
						// is red.
						if (imc >= 18.5 && imc < 25)
							remoteViews.setTextColor(R.id.txtWidgetLastDataImcValue, Color.GREEN);
						else
							remoteViews.setTextColor(R.id.txtWidgetLastDataImcValue, Color.RED);
					}catch (Exception e){
						
					}
					
			    }
			    
			}
			
			//Crear el action
			Intent intent = new Intent("org.ixdetix.weightcontrol.widget.LAUNCH_APP");
			// The widget id and user id ride on the broadcast; onReceive reads the user id back
			// under the key UserId.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, idWidget);
			intent.putExtra("UserId", user.getId());

			// Using the widget id as the request code keeps one PendingIntent per widget, and
			// FLAG_UPDATE_CURRENT replaces its extras so the user id stays current.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, idWidget, intent, PendingIntent.FLAG_UPDATE_CURRENT);  
			// The click action covers the whole root view of the widget.
			remoteViews.setOnClickPendingIntent(R.id.lytWidgetRoot, pendingIntent);
		
		}
				
		// Ask the AppWidgetManager to update widget with widgetId
		appWidgetManager.updateAppWidget(idWidget, remoteViews);	  
	}
	
	@Override
	public void onDeleted(Context context, int[] widgetsIds) {
		// Eliminar los datos de cada widget que se elimina
		for (int i = 0; i < widgetsIds.length; i++) {
    		// eliminar la informacion del widget de la base de datos.
	    	DBAdapter db = new DBAdapter(context);
	    	db.open();
	    	// A new adapter is opened and closed for each deleted id, removing that widget's user
	    	// link.
	    	db.deleteWidgetInfo(widgetsIds[i]);
	    	db.close();
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only the launch action is handled here; other actions go straight to the superclass.
		if (intent.getAction().equals("org.ixdetix.weightcontrol.widget.LAUNCH_APP")){			
			//obtener el ID del usuario
			long UserID = intent.getLongExtra("UserId", 0);
				// Definir que actividad se lanzará.		
				Intent tmpIntent = new Intent(context, MainActivity.class);
				
				// NEW_TASK is required because the activity is started from a receiver context
				// rather than an activity.
				tmpIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
				// The id is passed on under the key UserID, and it is 0 when the broadcast carried
				// no UserId extra.
				tmpIntent.putExtra("UserID", UserID);
				context.startActivity(tmpIntent);
				
		}
		// The superclass dispatches the standard widget actions to onUpdate and onDeleted; it is
		// also reached after the launch action is handled.
		super.onReceive(context, intent);
	}
}
