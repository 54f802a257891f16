/*
 * Configuration screen for placing a weight widget: it lists the app's users and links the chosen
 * one to the new widget id. The result is set to RESULT_CANCELED at the end of onCreate, so
 * backing out without choosing cancels the placement. Tapping a user stores the link through
 * DBAdapter, draws the widget for that user, and returns RESULT_OK with the widget id.
 */
package org.ixdetix.weightcontrol.activities;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.ixdetix.weightcontrol.DBAdapter;
import org.ixdetix.weightcontrol.R;
import org.ixdetix.weightcontrol.UserManager;
import org.ixdetix.weightcontrol.UsuarioListAdapter;
import org.ixdetix.weightcontrol.data.Usuario;
import org.ixdetix.weightcontrol.widget.WeightWidget;

/**
 * Clase que implementa la actividad que sirve de interfaz para
 * seleccionar el usuario de cara al Widget
 */
public class WidgetConfigActivity extends Activity {
    /* Identificador del widget */
    private int m_iWidgetId = 0;
    /* Adaptador para el listado del managador de usuarios */
    private UsuarioListAdapter m_cAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* obtenemos el layout de la actividad */
        setContentView(R.layout.add_widget_layout);
        /* obtenemos el identificador del widget */
        m_iWidgetId = this.getIntent().getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

        /* obtenemos el listado de selección de usuario para el widget */
        ListView lstWdigetSelection = (ListView) findViewById(R.id.lstWidgetSelectionId);
        // The selection must be saved to the database before actualizarWidget, which draws the
        // widget for the stored user.
        lstWdigetSelection.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                /* obtenemos el usuario seleccionado */
                Usuario cUsuario = (Usuario) parent.getItemAtPosition(position);
                /* Asignamos el usuario al widget */
                DBAdapter cDBAdapter = new DBAdapter(WidgetConfigActivity.this);
                /* abrimos la base de datos */
                cDBAdapter.open();
                /* relacionamos el usuario con el widget */
                cDBAdapter.updateWidgetInfo(cUsuario.getId(), m_iWidgetId);
                /* cerramos la base de datos */
                cDBAdapter.close();
                // The widget is drawn here because a configured widget is not updated by the
                // system right after configuration.
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(WidgetConfigActivity.this);
                /* generamos el widget con el usuario seleccionado */
                WeightWidget.actualizarWidget(WidgetConfigActivity.this, appWidgetManager, m_iWidgetId);
                // The host needs the widget id echoed back with RESULT_OK to keep the widget.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, m_iWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        });

        // Refreshes the user manager before the adapter is built, so the list shows the current
        // users.
        UserManager.getInstance().update(this);
        /* generamos y asignamos el adaptador para el listado de usuarios al widget */
        m_cAdapter = new UsuarioListAdapter(this);
        lstWdigetSelection.setAdapter(m_cAdapter);
        /* asignamos la opción de generación del widget a cancelar */
        setResult(Activity.RESULT_CANCELED);
    }
}
