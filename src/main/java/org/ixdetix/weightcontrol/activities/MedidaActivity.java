/*
 * Lets the user enter or edit one day's weight and body-fat percentage, each through a text field
 * paired with a Ruler control, and the two keep each other in sync. On creation it loads the
 * logged user's measurements into a map keyed by dd/MM/yyyy text and picks today's entry. If today
 * has no entry, it fills the fields from the user's stored last values, then from the first
 * measurement in the manager's list, then from defaults of 70 and 20. Picking another date,
 * through the button dialog or the inline DatePicker, swaps in that day's measurement. The accept
 * menu item saves through DBAdapter, redraws every home-screen widget and returns the measurement
 * as the "Medida" result extra.
 */
package org.ixdetix.weightcontrol.activities;

import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

import org.ixdetix.weightcontrol.DBAdapter;
import org.ixdetix.weightcontrol.MedidasManager;
import org.ixdetix.weightcontrol.R;
import org.ixdetix.weightcontrol.UnitUtils;
import org.ixdetix.weightcontrol.UserManager;
import org.ixdetix.weightcontrol.data.LastValues;
import org.ixdetix.weightcontrol.data.MedidaPeso;
import org.ixdetix.weightcontrol.data.Usuario;
import org.ixdetix.weightcontrol.dialogos.DialogPorcGrasaCalc;
import org.ixdetix.weightcontrol.dialogos.DialogoSeleccionFecha;
import org.ixdetix.weightcontrol.view.Ruler;
import org.ixdetix.weightcontrol.widget.WeightWidget;

/**
 * Clase que implementa la actividad que
 * sirve de interfaz para la creación o
 * edición de medidas de peso y porcentaje
 * de grasa
 *
 */
public class MedidaActivity extends AppCompatActivity {
    /* Objeto medida de peso */
    private MedidaPeso m_cMedidaDiaria = null;
    /* Campos de edición de peso y porcentaje de grasa */
    private EditText m_cTxtPeso = null;
    /**
     * Holds the user's fat-percentage text; it is parsed after replacing ',' with '.', and an
     * empty or unparseable value becomes 0.
     */
    private EditText m_cTxtPorcGrasa = null;
    /* Controles para dibujar la regla para peso y porcentaje de grasa */
    private Ruler m_cRulerPeso = null;
    /**
     * Rulers are only moved through setRulerPorcGrasa/setRulerPeso, which post the move to the
     * view queue.
     */
    private Ruler m_cRulerPorcGrasa = null;
    /* Campo del botón para la selección de la fecha */
    private Button m_cBtnSeleccionFecha = null;
    /* Selector de fecha */
    private DatePicker m_cDatePicker = null;
    /* Mapa con todas las medidas introducidas, usado para hacer un
     * cacheo y no tener que ir a sacar las medidas a la base de
     * datos continuamente */
    private HashMap<String, MedidaPeso> m_cMapaMedidas = new HashMap<String, MedidaPeso>();
    /* Dialogo para introducir información para la obtención del porcentaje
     * de grasa corporal a través de la información de las medidas */
    private DialogPorcGrasaCalc m_cDialogPorcGrasaCalc = null;
    /* Clase que realiza el formateo de la fecha para adaptarlo al
     * almacenamiento de fecha dd/MM/yyyy */
    private SimpleDateFormat m_cDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    /* fecha de almacenamiento de la información */
    private GregorianCalendar m_cEditDate = null;
    /* Clase que realiza el formateo de los datos numéricos */
    private DecimalFormat m_cDecimalFormat = new DecimalFormat();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* obtenemos el layout de la actividad */
        setContentView(R.layout.medida_layout);

        /* Activamos el ActinBar */
        ActionBar action_bar = getSupportActionBar();
        // Up navigation is enabled by default and switched off below when the activity is started
        // without extras.
        action_bar.setDisplayHomeAsUpEnabled(true);
        action_bar.setTitle(getString(R.string.strNuevaMedida));
        // A launch with no extras gets no up arrow and a title prefixed with the app name, so the
        // screen can stand on its own.
        if ((null == this.getIntent()) || (null == this.getIntent().getExtras())) {
            action_bar.setDisplayHomeAsUpEnabled(false);
            action_bar.setTitle(getString(R.string.app_name) + " - " + getString(R.string.strNuevaMedida));
        }

        // Every value shown has exactly one decimal, e.g. 72 becomes "72.0" and 72.36 becomes
        // "72.4". A plain DecimalFormat uses the default locale's symbols, so the text may contain
        // ',' as the decimal separator, which is why every parser here replaces ',' with '.'.
        m_cDecimalFormat.setMinimumFractionDigits(1);
        m_cDecimalFormat.setMaximumFractionDigits(1);

        /* Obtenemos el control para la edición del peso */
        m_cTxtPeso = (EditText) findViewById(R.id.txtPesoId);
        /* Obtenemos el control para la edición del porcentaje de grasa */
        m_cTxtPorcGrasa = (EditText) findViewById(R.id.txtPorcGrasaId);
        /* Obtenemos el control de la regla para peso */
        m_cRulerPeso = (Ruler) findViewById(R.id.rulerPeso);
        /* Obtenemos el control de la regla para porcentaje de grasa */
        m_cRulerPorcGrasa = (Ruler) findViewById(R.id.rulerPorcGrasa);
        /* Obtenemos el control para la selección de la fecha */
        this.m_cBtnSeleccionFecha = (Button) findViewById(R.id.btnSeleccionFechaId);
        /* Obtenemos el selector de fecha */
        this.m_cDatePicker = (DatePicker) findViewById(R.id.datePicker);

        // When the keyboard action fires, the weight text is parsed, shown again in the
        // one-decimal format, and the ruler is moved to match.
        m_cTxtPeso.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                float fPeso = 0.0f;
                String strPeso = m_cTxtPeso.getText().toString();
                if (!strPeso.equals("")) {
                    // Undoes a locale comma so that "72,4" parses as 72.4.
                    strPeso = strPeso.replace(',', '.');
                    // On text that cannot be parsed, fPeso stays 0 and the field keeps the raw
                    // text.
                    try {
                        fPeso = Float.parseFloat(strPeso);
                        /* formateamos el número */
                        m_cTxtPeso.setText(m_cDecimalFormat.format(fPeso));
                    } catch (Exception e) {
                    }
                    // Zero stands for both unparseable input and a literal 0, and in neither case
                    // does the ruler move.
                    if (fPeso != 0.0f) {
                        setRulerPeso(fPeso);
                    }
                }
                // Returning false lets the default editor-action handling still run, for example
                // moving focus or closing the keyboard.
                return false;
            }
        });
        // The same parse, reformat and ruler sync runs when the weight field loses focus, so
        // values typed without pressing the action key are still applied.
        m_cTxtPeso.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    float fPeso = 0.0f;
                    String strPeso = m_cTxtPeso.getText().toString();
                    if (!strPeso.equals("")) {
                        strPeso = strPeso.replace(',', '.');
                        try {
                            fPeso = Float.parseFloat(strPeso);
                            /* formateamos el número */
                            m_cTxtPeso.setText(m_cDecimalFormat.format(fPeso));
                        } catch (Exception e) {
                        }
                        if (fPeso != 0.0f) {
                            setRulerPeso(fPeso);
                        }
                    }
                }
            }
        });
        /* aplicamos el listener para la edición del peso */
        m_cTxtPeso.setKeyListener(new DecimalKeyListener());
        // Mirrors the weight editor-action logic for the fat-percentage field and its ruler.
        m_cTxtPorcGrasa.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                float fPorcGrasa = 0.0f;
                String strPorcGrasa = m_cTxtPorcGrasa.getText().toString();
                if (!strPorcGrasa.equals("")) {
                    strPorcGrasa = strPorcGrasa.replace(',', '.');
                    try {
                        fPorcGrasa = Float.parseFloat(strPorcGrasa);
                        /* formateamos el número */
                        m_cTxtPorcGrasa.setText(m_cDecimalFormat.format(fPorcGrasa));
                    } catch (Exception e) {
                    }
                    if (fPorcGrasa != 0.0f) {
                        setRulerPorcGrasa(fPorcGrasa);
                    }
                }
                return false;
            }
        });
        // Mirrors the weight focus-loss logic for the fat-percentage field.
        m_cTxtPorcGrasa.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    float fPorcGrasa = 0.0f;
                    String strPorcGrasa = m_cTxtPorcGrasa.getText().toString();
                    if (!strPorcGrasa.equals("")) {
                        strPorcGrasa = strPorcGrasa.replace(',', '.');
                        try {
                            fPorcGrasa = Float.parseFloat(strPorcGrasa);
                            /* formateamos el número */
                            m_cTxtPorcGrasa.setText(m_cDecimalFormat.format(fPorcGrasa));
                        } catch (Exception e) {
                        }
                        if (fPorcGrasa != 0.0f) {
                            setRulerPorcGrasa(fPorcGrasa);
                        }
                    }
                }
            }
        });
        /* aplicamos el listener para la edición del porcentaje de grasa */
        m_cTxtPorcGrasa.setKeyListener(new DecimalKeyListener());

        /* aplicamos el listener para el cambio de la regla de peso */
        m_cRulerPeso.setOnRulerListener(new Ruler.OnRulerListener() {
            // bEnd is ignored, so any ruler change, during a scroll or at its end, rewrites the
            // weight text in the one-decimal format.
            @Override
            public void onRulerChange(float value, boolean bEnd) {
                /* modificamos el contenido del campo de edición de peso */
                m_cTxtPeso.setText(m_cDecimalFormat.format(value));
            }
        });
        /* aplicamos el listener para el cambio de la regla del porcentaje de grasa */
        m_cRulerPorcGrasa.setOnRulerListener(new Ruler.OnRulerListener() {
            // Same sync from the fat ruler into its text field, again regardless of bEnd.
            @Override
            public void onRulerChange(float value, boolean bEnd) {
                /* modificamos el contenido del campo de edición del porcentaje de grasa */
                m_cTxtPorcGrasa.setText(m_cDecimalFormat.format(value));
            }
        });

        /* Obtenemos el usuario loggado; the users are loaded first, as a process that the
           reminder starts has loaded none. */
        UserManager.getInstance().update(this);
        Usuario cUsuario = UserManager.getInstance().userLogin(this);
        /* Cargamos las medidas del usuario */
        MedidasManager.getInstance().update(cUsuario, this);
        /* Agregamos todas las medidas cacheadas por el manager al mapa */
        for (MedidaPeso medida : MedidasManager.getInstance().getMedidas()) {
            // Lookups below build keys with m_cDateFormat, so a day is found only when
            // stringDate() yields the same dd/MM/yyyy text. Two measurements on the same day leave
            // only the later one in the map.
            m_cMapaMedidas.put(medida.stringDate(), medida);
        }

        /* Obtenemos la fecha actual para el guardado de las medidas */
        m_cEditDate = new GregorianCalendar();
        // Today's date as dd/MM/yyyy text, used as the key for today's existing measurement.
        String strDate = m_cDateFormat.format(m_cEditDate.getTime());
        /* buscamos la medida correspondiente a la fecha del sistema */
        m_cMedidaDiaria = m_cMapaMedidas.get(strDate);

        /* valores por defecto */
        float fPesoValor = 70.0f;
        // Fallback values used when there is no measurement for today, no stored last value and no
        // usable earlier measurement.
        float fPorcGrasaValor = 20.0f;

        // This relies on userLogin above having set the logged user.
        LastValues cLastValues = UserManager.getInstance().getLoggedUser().getLastValues();
        ArrayList<MedidaPeso> arrayMedidas = MedidasManager.getInstance().getMedidas();

        // The first element of the manager's list serves as the most recent measurement. An empty
        // list leaves it null.
        MedidaPeso cLastMedida = null;
        if (arrayMedidas.size() > 0) {
            cLastMedida = arrayMedidas.get(0);
        }

        // Priority: today's measurement, then the stored last values field by field, then the
        // first-listed measurement's nonzero values, then the defaults. Example: no entry for
        // today, last values with weight null and fat 22, first measurement weight 68.5, so the
        // fields show "68.5" and "22.0".
        if (m_cMedidaDiaria != null) {
            /* asignamos el valor del peso */
            fPesoValor = m_cMedidaDiaria.getPeso();
            /* asignamos el valor del porcentaje de grasa */
            fPorcGrasaValor = m_cMedidaDiaria.getPorcGrasa();
        } else if (cLastValues != null) {
            /* asignamos el valor del peso */
            if (cLastValues.m_fPesoValor != null)
                fPesoValor = cLastValues.m_fPesoValor;
                /* si no hay último valor guardado usamos
                 * el de la última medida del usuario */
            else if ((cLastMedida != null) && (cLastMedida.getPeso() != 0.0f))
                fPesoValor = cLastMedida.getPeso();
            /* asignamos el valor del porcentaje de grasa */
            if (cLastValues.m_fPorcValor != null)
                fPorcGrasaValor = cLastValues.m_fPorcValor;
                /* si no hay último valor guardado usamos
                 * el de la última medida del usuario */
            else if ((cLastMedida != null) && (cLastMedida.getPorcGrasa() != 0.0f))
                fPorcGrasaValor = cLastMedida.getPorcGrasa();
        } else if (cLastMedida != null) {
            /* usamos los valores de la última medida del usuario */
            if (cLastMedida.getPeso() != 0.0f)
                fPesoValor = cLastMedida.getPeso();
            // A zero in the first-listed measurement means it was not recorded, so the default
            // stays.
            if (cLastMedida.getPorcGrasa() != 0.0f)
                fPorcGrasaValor = cLastMedida.getPorcGrasa();
        }
        /* actualizamos los valores de los controles de medida */
        m_cTxtPeso.setText(m_cDecimalFormat.format(fPesoValor));
        // The rulers are only positioned at the end of onCreate, after all listeners are in place.
        m_cTxtPorcGrasa.setText(m_cDecimalFormat.format(fPorcGrasaValor));

        /* obtenemos la fecha en formato legible */
        if (m_cBtnSeleccionFecha != null) {
            // The button shows the edit date in the locale's short style, while the map keys
            // always use dd/MM/yyyy.
            m_cBtnSeleccionFecha.setText(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(m_cEditDate.getTime()));
            m_cBtnSeleccionFecha.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new dialog is built on each click and starts from the current m_cEditDate.
                    DialogoSeleccionFecha cDialog = new DialogoSeleccionFecha();
                    cDialog.init(m_cEditDate, new DialogoSeleccionFecha.OnChangeDateListener() {
                        @Override
                        public void onChangeDate(Date date) {
                            // Converts the chosen date to the map-key format to find any
                            // measurement already saved for that day.
                            String strDate = m_cDateFormat.format(date);
                            /* buscamos la medida correspondiente a la fecha */
                            m_cMedidaDiaria = m_cMapaMedidas.get(strDate);
                            /* obtenemos la fecha correspondiente al nuevo selector */
                            m_cEditDate = new GregorianCalendar();
                            // m_cEditDate is replaced, not changed in place, and saveMedida stores
                            // the new measurement under this date.
                            m_cEditDate.setTime(date);
                            /* obtenemos la fecha en formato legible */
                            m_cBtnSeleccionFecha.setText(DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(m_cEditDate.getTime()));
                            // An existing measurement fills both fields and moves both rulers.
                            // Otherwise the fields are cleared and the rulers keep their last
                            // position, and a blank weight makes saveMedida skip the database
                            // write.
                            if (m_cMedidaDiaria != null) {
                                m_cTxtPeso.setText(m_cDecimalFormat.format(m_cMedidaDiaria.getPeso()));
                                m_cTxtPorcGrasa.setText(m_cDecimalFormat.format(m_cMedidaDiaria.getPorcGrasa()));
                                setRulerPeso(m_cMedidaDiaria.getPeso());
                                setRulerPorcGrasa(m_cMedidaDiaria.getPorcGrasa());
                            } else {
                                m_cTxtPeso.setText("");
                                m_cTxtPorcGrasa.setText("");
                            }
                        }
                    });
                    cDialog.show(getSupportFragmentManager(), "datePicker");
                }
            });
        }

        // Dismisses the app's notification with id 1 once the entry screen opens.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1);

        // One calculator dialog is kept for the activity's lifetime, so its close callback can
        // read the computed percentage.
        m_cDialogPorcGrasaCalc = new DialogPorcGrasaCalc();
        m_cDialogPorcGrasaCalc.setCloseEvent(new DialogPorcGrasaCalc.onDialogCloseEvent() {
            @Override
            public void onDialogClose() {
                String strPorcGrasa = "";
                // A zero result from the calculator clears the fat field instead of showing "0.0".
                // The ruler is not moved here.
                if (m_cDialogPorcGrasaCalc.getPorcGrasa() != 0f) {
                    strPorcGrasa = m_cDecimalFormat.format(m_cDialogPorcGrasaCalc.getPorcGrasa());
                }
                m_cTxtPorcGrasa.setText(strPorcGrasa);
            }
        });
        ImageButton btnPorcGrasaCalc = (ImageButton) findViewById(R.id.btnPorcGrasaCalcId);
        btnPorcGrasaCalc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the body-fat calculator dialog under the tag "calc".
                m_cDialogPorcGrasaCalc.show(getSupportFragmentManager(), "calc");
            }
        });

        // The inline DatePicker may be absent from the layout, in which case only the date button
        // changes the date.
        if (m_cDatePicker != null) {
            Calendar rightNow = Calendar.getInstance();
            // The picker starts on today. Its month is zero-based, the same convention the
            // GregorianCalendar constructor below expects.
            m_cDatePicker.init(rightNow.get(Calendar.YEAR), rightNow.get(Calendar.MONTH), rightNow.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Builds a midnight date for the selected day, e.g. year 2020, month 0, day 15
                    // gives key "15/01/2020".
                    GregorianCalendar dtTemp = new GregorianCalendar(year, monthOfYear, dayOfMonth); // se crea la fecha seleccionada desde el DatePicker
                    String strDate = m_cDateFormat.format(dtTemp.getTime());
                    /* buscamos la medida correspondiente a la fecha */
                    m_cMedidaDiaria = m_cMapaMedidas.get(strDate);
                    /* obtenemos la fecha correspondiente al nuevo selector */
                    m_cEditDate = new GregorianCalendar();
                    // Only the time is copied, so m_cEditDate does not share state with the
                    // temporary calendar.
                    m_cEditDate.setTime(dtTemp.getTime());
                    // Same fill-or-clear rule as the date-button dialog.
                    if (m_cMedidaDiaria != null) {
                        m_cTxtPeso.setText(m_cDecimalFormat.format(m_cMedidaDiaria.getPeso()));
                        m_cTxtPorcGrasa.setText(m_cDecimalFormat.format(m_cMedidaDiaria.getPorcGrasa()));
                        setRulerPeso(m_cMedidaDiaria.getPeso());
                        setRulerPorcGrasa(m_cMedidaDiaria.getPorcGrasa());
                    } else {
                        m_cTxtPeso.setText("");
                        m_cTxtPorcGrasa.setText("");
                    }
                }
            });
        }

        // Positions both rulers on the values chosen above. Each call posts to the view, so the
        // move runs after the current UI work.
        setRulerPeso(fPesoValor);
        setRulerPorcGrasa(fPorcGrasaValor);
    }

    /**
     * Guarda la medida con los datos actualmente introducidos
     */
    private void saveMedida() {
        /* obtenemos la fecha correspondiente al nuevo selector */
        Date cDate = m_cEditDate.getTime();
        /* Obtenemos el valor del peso anteriormente insertado */
        String strPeso = m_cTxtPeso.getText().toString();
        /* Obtenemos el valor del porcentaje de grasa anteriormente insertado */
        String strPorcGrasa = m_cTxtPorcGrasa.getText().toString();
        /* obtenemos el id del preferences para obtener el último usuario loggado */
        SharedPreferences settings = getSharedPreferences("Preferences", MODE_PRIVATE);
        // The owner id is read from the "Preferences" file and defaults to 0 when no user id was
        // stored.
        long iUserId = settings.getLong("UserId", 0);
        /* obtenemos el último valor para medidas del usuario */
        LastValues cLastValues = UserManager.getInstance().getLoggedUser().getLastValues();
        /* si hay algún peso insertado, lo agregamos */
        if (!strPeso.equals("")) {
            // When the weight text cannot be parsed nothing is saved, as with a blank weight.
            float fMedidaValor = 0.0f;
            // The weight as typed, in the unit shown, which is what the last values hold.
            float fPesoMostrado = 0.0f;
            float fPorcGrasaValor = 0.0f;
            // Weight parsing and unit conversion are wrapped together, so a parse failure skips
            // the conversion and the save.
            try {
                strPeso = strPeso.replace(',', '.');
                /* casteamos el valor del peso */
                fMedidaValor = Float.parseFloat(strPeso);
                fPesoMostrado = fMedidaValor;
                /* convertimos a kilos si no se usa el sistema métrico */
                if (!UnitUtils.IsUseMetrics()) {
                    // Values are stored in kilograms. In imperial mode the typed pounds are
                    // converted before saving.
                    fMedidaValor = UnitUtils.lbsTokg(fMedidaValor);
                }
            } catch (Exception e) {
                return;
            }
            // Fat is parsed on its own, so an empty or invalid fat field saves 0 while the weight
            // is still saved.
            try {
                strPorcGrasa = strPorcGrasa.replace(',', '.');
                /* casteamos el valor del porcentaje de grasa */
                fPorcGrasaValor = Float.parseFloat(strPorcGrasa);
            } catch (Exception e) {
            }
            // The last values are created when missing. A zero weight or fat is stored as null, so
            // onCreate falls back to the first-listed measurement for that field.
            if (cLastValues == null) {
                cLastValues = new LastValues();
            }
            /* asignamos el valor del peso */
            cLastValues.m_fPesoValor = (fPesoMostrado != 0.0f) ? fPesoMostrado : null;
            /* asignamos el valor del porcentaje de grasa */
            cLastValues.m_fPorcValor = (fPorcGrasaValor != 0.0f) ? fPorcGrasaValor : null;
            // Any database failure is swallowed. If it happens before close(), the adapter stays
            // open and the result below still carries m_cMedidaDiaria.
            try {
                /* creamos el adaptador */
                DBAdapter cDBAdapter = new DBAdapter(this);
                /* abrimos la base de datos */
                cDBAdapter.open();
                // An entry that already exists for the date is updated in place, which also
                // changes the cached object in m_cMapaMedidas.
                if (m_cMedidaDiaria != null) {
                    m_cMedidaDiaria.setPeso(fMedidaValor);
                    m_cMedidaDiaria.setPorcGrasa(fPorcGrasaValor);
                    /* actualizamos la medida */
                    cDBAdapter.updateMedida(m_cMedidaDiaria, iUserId);
                } else {
                    // A new measurement is built with id 0 for the edit date and becomes
                    // m_cMedidaDiaria, so a second save on this screen updates it instead of
                    // inserting again.
                    MedidaPeso cMedida = new MedidaPeso(0, cDate, fMedidaValor, fPorcGrasaValor);
                    m_cMedidaDiaria = cMedida;
                    /* insertamos la medida */
                    cDBAdapter.insertMedida(cMedida, iUserId);
                }
                /* actualizamos los últimos datos */
                cDBAdapter.insertLastValues(cLastValues);
                /* cerramos la base de datos */
                cDBAdapter.close();
            } catch (Exception e) {
            }
        }
        /* preparamos los datos para devolverlos a la actividad anterior */
        Intent intent = new Intent();
        // The result carries m_cMedidaDiaria, which is null when the weight was blank and no entry
        // existed for the date.
        intent.putExtra("Medida", m_cMedidaDiaria);
        setResult(RESULT_OK, intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu supplies the accept and cancel items handled below.
        inflater.inflate(R.menu.add_medida_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation closes without saving or setting a result, so the caller gets the
            // default RESULT_CANCELED.
            case android.R.id.home:
                finish();
                return true;
            // Accept saves first, so the widgets redrawn afterwards read the new data.
            case R.id.optionAddMedidaAcceptId:
                /* guardamos la medida */
                saveMedida();
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
                // Collects every placed instance of WeightWidget so all of them show the new
                // measurement.
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getApplicationContext(), WeightWidget.class));
                for (int appWidgetId : appWidgetIds) {
                    WeightWidget.actualizarWidget(MedidaActivity.this, appWidgetManager, appWidgetId);
                }
                /* preparamos los datos para devolverlos a la actividad anterior */
                Intent intent = new Intent();
                // Sets the same "Medida" result that saveMedida already set, just before
                // finishing.
                intent.putExtra("Medida", m_cMedidaDiaria);
                setResult(RESULT_OK, intent);
                finish();
                return true;
            // Cancel closes the screen without writing anything.
            case R.id.optionAddMedidaCancelId:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Modificamos la posición de la regla de peso para
     * ajustarla al nuevo peso introducido
     *
     * @param fPeso
     */
    private void setRulerPeso(final float fPeso) {
        // Posting defers moveTo to the view's UI queue, so calls made during onCreate or from
        // listeners run later on the UI thread instead of immediately.
        m_cRulerPeso.post(new Runnable() {
            /* Run on UI thread. */ public void run() {
                m_cRulerPeso.moveTo(fPeso);
            }
        });
    }

    /**
     * Modificamos la posición de la regla de porcentaje de grasa
     * para ajustarla al nuevo porcentaje introducido
     *
     * @param porcgrasa
     */
    private void setRulerPorcGrasa(final float porcgrasa) {
        // Same deferred move for the fat-percentage ruler.
        m_cRulerPorcGrasa.post(new Runnable() {
            /* Run on UI thread. */ public void run() {
                m_cRulerPorcGrasa.moveTo(porcgrasa);
            }
        });
    }

    /**
     * Clase propia de validación de decimal
     */
    public class DecimalKeyListener extends DigitsKeyListener {
        /* carácteres aceptados para la inserción */
        private final char[] acceptedCharacters = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-', ',', '.'};

        /**
         * Limits typed characters to digits, '-', ',' and '.', so both decimal separators can be
         * entered. Parsing later replaces ',' with '.'.
         */
        @Override
        protected char[] getAcceptedChars() {
            return acceptedCharacters;
        }

        @Override
        public int getInputType() {
            // The phone input class brings up a numeric keypad that also offers symbols such as
            // '-' and ',', which the digit set above accepts.
            return InputType.TYPE_CLASS_PHONE;
        }
    }
}
