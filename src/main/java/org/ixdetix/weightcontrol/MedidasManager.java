/*
 * Loads a user's weight and body-fat readings from the database, smooths each series with an
 * exponential moving average, and caches the results in one shared instance. update must run
 * before the getters have anything to return. It rebuilds the measurement list, a per-year map and
 * a flat year/month/measurement list, and the min/max ranges. It also writes the latest values to
 * the user row and fits a straight line to the newest trends to estimate goal dates. Export and
 * share write the cached list as text lines, and the import methods parse such lines back into the
 * database inside one transaction, replacing the user's rows.
 */
package org.ixdetix.weightcontrol;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.ixdetix.weightcontrol.data.MedidaAnual;
import org.ixdetix.weightcontrol.data.MedidaMensual;
import org.ixdetix.weightcontrol.data.MedidaPeso;
import org.ixdetix.weightcontrol.data.Usuario;


public class MedidasManager 
{
	/**
	 * Created on the first getInstance call, so every caller reads and writes the same cached
	 * fields below.
	 */
	private static MedidasManager m_cInstance = null;
	
	/**
	 * Day/month/year pattern for the date column that exportarDatos writes; importNative parses
	 * the same pattern back.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

	// Datos de medidas globales al usuario
	private float					m_fFactorSuavizado = 0.3f;
	
	/**
	 * Up to 10 measurements chosen for the linear fit; rebuilt on each update call.
	 */
	private ArrayList<MedidaPeso>	m_cMedidasAjuste = new ArrayList<MedidaPeso>();
	/**
	 * Keyed by calendar year; createCategorizedListData walks it to build m_cListaCategorizada.
	 */
	private HashMap<Integer, MedidaAnual> m_cMapaMedidas = new HashMap<Integer, MedidaAnual>();
	/**
	 * Stays null when no target is set, the target cannot be parsed, or the fit gives no finite
	 * crossing time.
	 */
	private Date					m_cGoalDatePeso = null;
	private Date					m_cGoalDatePorcGrasa = null;
	/**
	 * Fit slopes (A) are per millisecond since m_cAdjustTime, and intercepts (B) are the fitted
	 * value at that instant.
	 */
	private float					m_fAdjustParameterAPeso = 0;
	private float					m_fAdjustParameterBPeso = 0;
	private float					m_fAdjustParameterAPorGrasa = 0;
	private float					m_fAdjustParameterBPorcGrasa = 0;
	private Date					m_cAdjustTime = null;
	/**
	 * Filled by inserting at index 0, so it holds the cursor rows in reverse and index 0 is the
	 * last row read.
	 */
	private ArrayList<MedidaPeso>	m_cListaMedidas = new ArrayList<MedidaPeso>();
	/**
	 * Ranges cover both raw readings and their trends; rows with a zero reading are left out.
	 */
	private float					m_fMinPeso = 0;
	private float					m_fMaxPeso = 0;
	private float					m_fMinPesoMagro = 0;
	private float					m_fMaxPesoMagro = 0;
	private float					m_fMinPesoGraso = 0;
	private float					m_fMaxPesoGraso = 0;
	private float					m_fMinPorcGrasa = 0;
	private float					m_fMaxPorcGrasa = 0;
	/**
	 * Mixed list of MedidaAnual, MedidaMensual and MedidaPeso objects in display order, so readers
	 * must check each element's type.
	 */
	private ArrayList<Object>		m_cListaCategorizada = new ArrayList<Object>();
	
	private MedidasManager()
	{}
	
	public static MedidasManager getInstance()
	{
		if (m_cInstance == null)
			m_cInstance = new MedidasManager();
		
		return m_cInstance;
	}
	

	/**
	 * Rebuilds every cached field from the database for one user. It makes a single pass over the
	 * cursor to compute trends, variations, min/max and the year buckets. It then derives the fat
	 * and lean bounds, saves the latest values to the user row, builds the categorized list, and
	 * runs the least-squares fit that calculateGoalsDate relies on. With no rows, the user values
	 * are not written and the fit parameters stay 0.
	 */
	public void update(Usuario datos, Context context)
	{
		// Both collections are cleared so repeated calls do not accumulate; the min/max fields are
		// only overwritten when nonzero readings exist.
		m_cListaMedidas.clear();
		
		m_cMapaMedidas.clear();
		
		DBAdapter db = new DBAdapter(context);
		db.open();
		Cursor medidas = db.getAllRowsCursor(datos.getId());
		if (medidas != null)
		{
			// The database stores dates as year-month-day text, unlike the day/month/year pattern
			// used in files.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			DecimalFormat numFormat = new DecimalFormat();
			numFormat.setMaximumFractionDigits(1);
			numFormat.setMinimumFractionDigits(1);
			
			// These flags and last-trend values carry state from row to row, so the trend for a
			// row depends on every earlier row in cursor order.
			boolean primeraMedida = false;
			boolean primeraMedidaGrasa = false;
			float ultimaTendPeso = 0;
			float ultimaTendPorcGrasa = 0;
			boolean bMinMaxInicializado = false;
			boolean bMinMaxGrasaInicializado = false;
		
			float ultimoPeso = 0;
			float ultimoPorcGrasa = 0;
			
			medidas.moveToFirst();
			while (medidas.isAfterLast() == false)
			{
				// Any failure on a row, such as an unparseable date, skips that row only; the
				// trend and last-value state from earlier rows carries on to the next one.
				try
				{
					long id = medidas.getLong(0);
					Date fecha = dateFormat.parse(medidas.getString(1));
					float fPeso = medidas.getFloat(2);
					float fPorcGrasa = medidas.getFloat(3);
				
					// Weights are converted to pounds here when imperial units are active, so
					// trends, ranges, the fit and exported files are all in display units.
					if (UnitUtils.IsUseMetrics() == false)
						fPeso = UnitUtils.kgTolbs(fPeso);
					
					MedidaPeso cMedida = new MedidaPeso(id, fecha, fPeso, fPorcGrasa);
					
					cMedida.setVariacionPeso(0);
					cMedida.setVariacionPorcGrasa(0);
					
					// A zero weight counts as "no reading": no trend is set on that row and the
					// previous trend is carried forward unchanged.
					if (fPeso != 0)
					{
						// Calcula tendencia para la medida
						if (primeraMedida && ultimaTendPeso != 0)
						{
							// Example with factor 0.3: previous trend 80.0 and new weight 78.0
							// give 0.3*78 + 0.7*80 = 23.4 + 56 = 79.4.
							float tend = m_fFactorSuavizado * fPeso + (1 - m_fFactorSuavizado) * ultimaTendPeso;
							
							// Both values are rounded to one decimal before subtracting, so the
							// stored variation equals the difference of the values as shown; in
							// the example above it is 79.4 - 80.0 = -0.6.
							float lastPeso = numFormat.parse(numFormat.format(ultimaTendPeso)).floatValue();
							float tendencia = numFormat.parse(numFormat.format(tend)).floatValue();
							
							cMedida.setVariacionTendenciaPeso(tendencia - lastPeso);
							cMedida.setTendenciaPeso(tend);
							
							ultimaTendPeso = tend;
						}
						else
						{
							cMedida.setTendenciaPeso(fPeso);
							ultimaTendPeso = fPeso;
						}
						
						primeraMedida = true;
					}
					
					// Same smoothing for body-fat percentage, tracked independently, so a row can
					// have a weight trend without a fat trend or the reverse.
					if (fPorcGrasa != 0)
					{
						// Calcula tendencia para la medida
						if (primeraMedidaGrasa && ultimaTendPorcGrasa != 0)
						{
							float tend = m_fFactorSuavizado * fPorcGrasa + (1 - m_fFactorSuavizado) * ultimaTendPorcGrasa;
						
							float lastPorcGrasa = numFormat.parse(numFormat.format(ultimaTendPorcGrasa)).floatValue();
							float tendGrasa = numFormat.parse(numFormat.format(tend)).floatValue();
						
							cMedida.setVariacionTendenciaPorcGrasa(tendGrasa - lastPorcGrasa);
							cMedida.setTendenciaPorcGrasa(tend);
							
							ultimaTendPorcGrasa = tend;
						}
						else
						{
							primeraMedidaGrasa = true;
							cMedida.setTendenciaPorcGrasa(fPorcGrasa);
							ultimaTendPorcGrasa = fPorcGrasa;
						}
					}
					
					
					// Calcula la variación de peso respecto a la medida sin limpiar
					if (ultimoPeso != 0)
						cMedida.setVariacionPeso(fPeso - ultimoPeso);
					
					if (ultimoPorcGrasa != 0)
						cMedida.setVariacionPorcGrasa(fPorcGrasa - ultimoPorcGrasa);
					
					// The first nonzero reading seeds min and max; later rows widen them using
					// both the raw value and the current trend.
					if (bMinMaxInicializado == false)
					{
						if (fPeso != 0)
						{
							m_fMinPeso = Math.min(fPeso, ultimaTendPeso);
							m_fMaxPeso = Math.max(fPeso, ultimaTendPeso);
							bMinMaxInicializado = true;
						}
					}
					else if (fPeso != 0)
					{
						m_fMinPeso = Math.min(Math.min(fPeso, ultimaTendPeso), m_fMinPeso);
						m_fMaxPeso = Math.max(Math.max(fPeso, ultimaTendPeso), m_fMaxPeso);
					}
				
					if (bMinMaxGrasaInicializado == false)
					{
						if (fPorcGrasa != 0)
						{
							m_fMinPorcGrasa = Math.min(fPorcGrasa, ultimaTendPorcGrasa);
							m_fMaxPorcGrasa = Math.max(fPorcGrasa, ultimaTendPorcGrasa);
							bMinMaxGrasaInicializado = true;
						}
					}
					else if (fPorcGrasa != 0)
					{
						m_fMinPorcGrasa = Math.min(Math.min(fPorcGrasa, ultimaTendPorcGrasa), m_fMinPorcGrasa);
						m_fMaxPorcGrasa = Math.max(Math.max(fPorcGrasa, ultimaTendPorcGrasa), m_fMaxPorcGrasa);
					}
									
					// Front insertion keeps the last-read row at index 0, which the code below
					// treats as the latest measurement.
					m_cListaMedidas.add(0, cMedida);
					
					// Buckets the measurement by calendar year, creating the year entry on first
					// use.
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(cMedida.getDate());
					MedidaAnual anyo = m_cMapaMedidas.get(Integer.valueOf(calendar.get(Calendar.YEAR)));
					if (anyo == null)
					{
						anyo = new MedidaAnual(cMedida.getDate());
						m_cMapaMedidas.put(calendar.get(Calendar.YEAR), anyo);
					}
					
					anyo.addMedida(cMedida);
					
					ultimoPeso = fPeso;
					ultimoPorcGrasa = fPorcGrasa;
				}
				catch (Exception e)
				{
				}
				
				medidas.moveToNext();
			}
			
			medidas.close();
		}
		
		// Derived bounds combine extremes. Example: min weight 70 and min fat 20% give a minimum
		// fat weight of 14, and max weight 90 and max fat 30% give 27. Lean bounds are then 70 -
		// 27 = 43 and 90 - 14 = 76.
		m_fMinPesoGraso = (m_fMinPeso * m_fMinPorcGrasa) / 100;
		m_fMaxPesoGraso = (m_fMaxPeso * m_fMaxPorcGrasa) / 100;
		
		m_fMinPesoMagro = m_fMinPeso - (m_fMaxPeso * m_fMaxPorcGrasa) / 100;
		m_fMaxPesoMagro = m_fMaxPeso - (m_fMinPeso * m_fMinPorcGrasa) / 100;

		SharedPreferences pref = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		// ShowValueType 0 selects smoothed trend values; any other number selects raw readings,
		// both here and in the categorized list.
		int tipo = Integer.parseInt(pref.getString("ShowValueType", "0"));
		
		MedidaPeso ultimaMedida = null; 
		if (m_cListaMedidas.size() > 0)
			ultimaMedida = m_cListaMedidas.get(0);
		
		if (ultimaMedida != null)
		{
			if (tipo == 0)
			{
				datos.m_fPesoValue = ultimaMedida.getTendenciaPeso();
				datos.m_fPesoVar = ultimaMedida.getVariacionTendenciaPeso();
				
				datos.m_fPorcValue = ultimaMedida.getTendenciaPorcGrasa();
				datos.m_fPorcVar = ultimaMedida.getVariacionTendenciaPorcGrasa();
			}
			else
			{
				datos.m_fPesoValue = ultimaMedida.getPeso();
				datos.m_fPesoVar = ultimaMedida.getVariacionPeso();
				
				datos.m_fPorcValue = ultimaMedida.getPorcGrasa();
				datos.m_fPorcVar = ultimaMedida.getVariacionPorcGrasa();
			}
			// Saves the four summary values so the user row reflects the latest measurement
			// without recomputing.
			db.updateUsuarioValues(datos.getId(),  datos.m_fPesoValue, datos.m_fPesoVar, datos.m_fPorcValue, datos.m_fPorcVar);
		}
		
		db.close();

		createCategorizedListData(tipo);
		
		m_fAdjustParameterAPeso = 0;
		m_fAdjustParameterBPeso = 0;
		
		m_fAdjustParameterAPorGrasa = 0;
		m_fAdjustParameterBPorcGrasa = 0;
		
		// The fit uses at most the 10 newest measurements.
		int numMedidas = 10;
		// Starting index of the fit window: 25 measurements give 9, 4 give 3, and an empty list
		// gives -1, so the loop below does not run.
		int posActual = Math.min(numMedidas, m_cListaMedidas.size()) - 1;
		
		m_cMedidasAjuste.clear();
		
		while (numMedidas > 0 && posActual >= 0)
		{
			m_cMedidasAjuste.add(m_cListaMedidas.get(posActual));
			posActual--;
			numMedidas--;
		}
		
		if (m_cMedidasAjuste.size() > 0)
		{
			// Time origin of the fit; calculateGoalsDate measures goal times from here, so it must
			// be set before that call.
			m_cAdjustTime = m_cMedidasAjuste.get(0).getDate();
			long fecha = m_cMedidasAjuste.get(0).getDate().getTime();
			
			// Ajuste lineal por mínimos cuadrados de las tendencias frente al tiempo
			float SumaX = 0;
			float SumaXR2 = 0;
			float SumaYPeso = 0;
			float SumaXYPeso = 0;
			float SumaYGrasa = 0;
			float SumaXYGrasa = 0;
			
			// Loops over the first size() entries of m_cListaMedidas, the newest ones, which
			// m_cMedidasAjuste holds in reverse. The time origin comes from
			// m_cMedidasAjuste.get(0), the oldest of them, so both sets must stay consistent if
			// either loop is changed.
			for (int a=0; a<m_cMedidasAjuste.size(); a++)
			{
				MedidaPeso cMedida = m_cListaMedidas.get(a);
			
				// Elapsed milliseconds since the origin, held as a float, which is why the slope
				// is per millisecond.
				float t = cMedida.getDate().getTime() - fecha;
				
				SumaXYPeso += cMedida.getTendenciaPeso() * t;
				SumaXYGrasa += cMedida.getTendenciaPorcGrasa() * t;
				SumaXR2 += t * t;
				SumaX += t;
				SumaYPeso += cMedida.getTendenciaPeso();
				SumaYGrasa += cMedida.getTendenciaPorcGrasa();
			}
		
			// Least-squares slope A = (nΣty − ΣtΣy)/(nΣt² − (Σt)²) and intercept B = (Σy − AΣt)/n.
			// With one measurement, t = 0 makes both numerator and denominator 0, so A and B
			// become NaN rather than throwing.
			m_fAdjustParameterAPeso = (m_cMedidasAjuste.size()*SumaXYPeso - SumaX*SumaYPeso) / (m_cMedidasAjuste.size()*SumaXR2 - SumaX*SumaX);
			m_fAdjustParameterBPeso = (SumaYPeso - m_fAdjustParameterAPeso * SumaX) / (m_cMedidasAjuste.size());
		
			m_fAdjustParameterAPorGrasa = (m_cMedidasAjuste.size()*SumaXYGrasa - SumaX*SumaYGrasa) / (m_cMedidasAjuste.size()*SumaXR2 - SumaX*SumaX);
			m_fAdjustParameterBPorcGrasa = (SumaYGrasa - m_fAdjustParameterAPorGrasa * SumaX) / (m_cMedidasAjuste.size());

			// Runs only after m_cAdjustTime and the parameters are set in this call.
			calculateGoalsDate(context);
		}
	}
	
	/**
	 * Solves the fitted line for the time at which it reaches each target from preferences. The
	 * result is stored as a date relative to the fit origin and can fall before it when the slope
	 * points away from the target.
	 */
	private void calculateGoalsDate(Context context)
	{
		// Estimate goals date
		long fecha_t0 = m_cAdjustTime.getTime();

		SharedPreferences pref = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);										
		
		// Targets are stored as strings; an empty string means no target, and a parse failure is
		// caught, leaving the date null.
		String sObjetivo = pref.getString("TargetPeso", "");
		String sPorcGrasa = pref.getString("TargetPorcGrasa", "");
		
		m_cGoalDatePeso = null;
		m_cGoalDatePorcGrasa = null;
		
		if (!sObjetivo.equals(""))
		{
			try 
			{
				float objetivo = Float.parseFloat(sObjetivo);
				float fact1 = objetivo - m_fAdjustParameterBPeso;
				
				// Solves objetivo = A * t + B for t. A zero or NaN slope makes fact2 Infinity or
				// NaN, and the goal date then stays null.
				float fact2 = fact1 / m_fAdjustParameterAPeso;
				// Example: B = 80, A = -1e-9 per ms and target 75 give fact1 = -5 and fact2 = 5e9
				// ms, about 57.9 days after the fit origin.
				long goal_t = (long) fact2;
				if (!Float.isNaN(fact2) && !Float.isInfinite(fact2))
					m_cGoalDatePeso = new Date(fecha_t0 + goal_t); 
			} catch (Exception e) {
			}
		}
		
		if (!sPorcGrasa.equals(""))
		{
			try
			{
				float objetivo = Float.parseFloat(sPorcGrasa);
				float fact1 = objetivo - m_fAdjustParameterBPorcGrasa;
				
				// Same solve for the body-fat target, using the fat-line parameters.
				float fact2 = fact1 / m_fAdjustParameterAPorGrasa;
				long goal_t = (long) fact2;
				if (!Float.isNaN(fact2) && !Float.isInfinite(fact2))
					m_cGoalDatePorcGrasa = new Date(fecha_t0 + goal_t); 
			} catch (Exception e) {
				
			}
		}
	}
	
	public Date getGoalDatePeso()
	{
		return m_cGoalDatePeso;
	}
	
	public Date getGoalDatePorcGrasa()
	{
		return m_cGoalDatePorcGrasa;
	}
	
	public Date getAdjustDate()
	{
		return m_cAdjustTime;
	}
	
	public float getParameterAPeso()
	{
		return m_fAdjustParameterAPeso;
	}
	
	public float getParameterBPeso()
	{
		return m_fAdjustParameterBPeso;
	}
	
	public float getParameterAPorcGrasa()
	{
		return m_fAdjustParameterAPorGrasa;
	}
	
	public float getParameterBPorGrasa()
	{
		return m_fAdjustParameterBPorcGrasa;
	}
	
	/**
	 * Year-month-day stamp used only in export file names.
	 */
	SimpleDateFormat dateFormatFilename = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	
	/**
	 * Produces names like data_<user name>_<today>.dat; two exports on the same day get the same
	 * name.
	 */
	public String generateExportName(Usuario cDatos)
	{
		return "data_" + cDatos.getNombre() + "_" + dateFormatFilename.format(new Date()) + ".dat";
	}
	
	/**
	 * Writes a header with #NM (measurement count) and #SM (1 metric, 0 imperial), then one
	 * id;date;weight;fat line per cached measurement in list order. Weights are in display units,
	 * so #SM lets importNative convert them back. Any failure is printed and no toast is shown.
	 */
	public void exportarDatos(Usuario cDatos, OutputStream file, Context context)
	{		
		try
		{
			StringBuilder sbLinea = new StringBuilder();
			// Closing this writer also closes the caller's stream; it uses the platform default
			// charset.
			OutputStreamWriter fout = new OutputStreamWriter(file);
			
			fout.write("#NM=" + m_cListaMedidas.size() + "\n");
			fout.write("#SM=" + (UnitUtils.IsUseMetrics() ? "1" : "0") + "\n");
			
			for (MedidaPeso cMedida : m_cListaMedidas)
			{
				sbLinea.setLength(0);
				
				sbLinea.append(cMedida.getId());
				sbLinea.append(";");
				sbLinea.append(dateFormat.format(cMedida.getDate()));
				sbLinea.append(";");
				sbLinea.append(cMedida.getPeso());
				sbLinea.append(";");
				sbLinea.append(cMedida.getPorcGrasa());
				sbLinea.append("\n");
				fout.write(sbLinea.toString());
			}
			
			fout.close();
			
			Toast.makeText(context, context.getString(R.string.strExportFile, ""), Toast.LENGTH_SHORT).show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the same text format as exportarDatos to a .wcm file under the app's files directory
	 * in share_data. It returns the file, or null if creating or writing it fails.
	 */
	public File createShareFile(Usuario cDatos, Context context)
	{
		File share_file = null;
		try
		{
			SimpleDateFormat filenameFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
			
			StringBuilder sbLinea = new StringBuilder();
		
			String filename = "data_" + cDatos.getNombre() + "_" + filenameFormat.format(new Date()) + ".wcm";
			String path_filename = context.getFilesDir() + File.separator + "share_data";
			File file = new File(path_filename);
			if (!file.exists())
				file.mkdirs();

			share_file = new File(file, filename);
			if (!share_file.exists())
				share_file.createNewFile();

			// FileWriter truncates an existing file of the same name, so the same-day share file
			// is rewritten rather than appended to.
			FileWriter fout = new FileWriter(share_file);
				
			fout.write("#NM=" + m_cListaMedidas.size() + "\n");
			fout.write("#SM=" + (UnitUtils.IsUseMetrics() ? "1" : "0") + "\n");
				
			for (MedidaPeso cMedida : m_cListaMedidas)
			{
				sbLinea.setLength(0);
					
				sbLinea.append(cMedida.getId());
				sbLinea.append(";");
				sbLinea.append(dateFormat.format(cMedida.getDate()));
				sbLinea.append(";");
				sbLinea.append(cMedida.getPeso());
				sbLinea.append(";");
				sbLinea.append(cMedida.getPorcGrasa());
				sbLinea.append("\n");
				fout.write(sbLinea.toString());
			}
				
			fout.close();
		}
		catch(Exception e)
		{
			share_file = null;
			e.printStackTrace();
		}
		
		return share_file;
	}
		
	/**
	 * Only the database rows are removed; the cached lists keep the old data until update runs
	 * again.
	 */
	public void deleteUserMedidas(Usuario cDatos, Context context)
	{
		DBAdapter db = new DBAdapter(context);
		db.open();
		db.deleteUserMedidasAll(cDatos.getId());
		db.close();
	}
	
	/**
	 * Returns the live cached list, so changes by the caller affect what the other methods here
	 * see.
	 */
	public ArrayList<MedidaPeso> getMedidas()
	{
		return m_cListaMedidas;
	}
	
	/**
	 * Repeats update's parsing and trend pass for any user into a new list, without touching
	 * min/max, year buckets, the user row or the fit.
	 */
	public ArrayList<MedidaPeso> getMedidas(Context context, long idUser)
	{
		ArrayList<MedidaPeso> medidas = new ArrayList<MedidaPeso>();
		
		DBAdapter db = new DBAdapter(context);
		db.open();
		Cursor medidasCursor = db.getAllRowsCursor(idUser);
		if (medidasCursor != null)
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			DecimalFormat numFormat = new DecimalFormat();
			numFormat.setMaximumFractionDigits(1);
			numFormat.setMinimumFractionDigits(1);
			
			boolean primeraMedida = false;
			boolean primeraMedidaGrasa = false;
			float ultimaTendPeso = 0;
			float ultimaTendPorcGrasa = 0;
		
			float ultimoPeso = 0;
			float ultimoPorcGrasa = 0;
			
			medidasCursor.moveToFirst();
			while (medidasCursor.isAfterLast() == false)
			{
				try
				{
					long id = medidasCursor.getLong(0);
					Date fecha = dateFormat.parse(medidasCursor.getString(1));
					float fPeso = medidasCursor.getFloat(2);
					float fPorcGrasa = medidasCursor.getFloat(3);
				
					if (UnitUtils.IsUseMetrics() == false)
						fPeso = UnitUtils.kgTolbs(fPeso);
					
					MedidaPeso cMedida = new MedidaPeso(id, fecha, fPeso, fPorcGrasa);
					
					cMedida.setVariacionPeso(0);
					cMedida.setVariacionPorcGrasa(0);
					
					if (fPeso != 0)
					{
						// Calcula tendencia para la medida
						if (primeraMedida && ultimaTendPeso != 0)
						{
							float tend = m_fFactorSuavizado * fPeso + (1 - m_fFactorSuavizado) * ultimaTendPeso;
							
							float lastPeso = numFormat.parse(numFormat.format(ultimaTendPeso)).floatValue();
							float tendencia = numFormat.parse(numFormat.format(tend)).floatValue();
							
							cMedida.setVariacionTendenciaPeso(tendencia - lastPeso);
							cMedida.setTendenciaPeso(tend);
							
							ultimaTendPeso = tend;
						}
						else
						{
							cMedida.setTendenciaPeso(fPeso);
							ultimaTendPeso = fPeso;
						}
						
						primeraMedida = true;
					}
					
					if (fPorcGrasa != 0)
					{
						// Calcula tendencia para la medida
						if (primeraMedidaGrasa && ultimaTendPorcGrasa != 0)
						{
							float tend = m_fFactorSuavizado * fPorcGrasa + (1 - m_fFactorSuavizado) * ultimaTendPorcGrasa;
						
							float lastPorcGrasa = numFormat.parse(numFormat.format(ultimaTendPorcGrasa)).floatValue();
							float tendGrasa = numFormat.parse(numFormat.format(tend)).floatValue();
						
							cMedida.setVariacionTendenciaPorcGrasa(tendGrasa - lastPorcGrasa);
							cMedida.setTendenciaPorcGrasa(tend);
							
							ultimaTendPorcGrasa = tend;
						}
						else
						{
							primeraMedidaGrasa = true;
							cMedida.setTendenciaPorcGrasa(fPorcGrasa);
							ultimaTendPorcGrasa = fPorcGrasa;
						}
					}
					
					
					// Calcula la variación de peso respecto a la medida sin limpiar
					if (ultimoPeso != 0)
						cMedida.setVariacionPeso(fPeso - ultimoPeso);
					
					if (ultimoPorcGrasa != 0)
						cMedida.setVariacionPorcGrasa(fPorcGrasa - ultimoPorcGrasa);
					
					// Same front insertion as update, so index 0 is the last row read.
					medidas.add(0, cMedida);
					
					ultimoPeso = fPeso;
					ultimoPorcGrasa = fPorcGrasa;
				}
				catch (Exception e)
				{
				}
				
				medidasCursor.moveToNext();
			}
			
			medidasCursor.close();
		}
		
		db.close();
		
		return medidas;
	}

	public float getMinPeso()
	{
		return m_fMinPeso;
	}
	
	public float getMaxPeso()
	{
		return m_fMaxPeso;
	}

	public float getMinPesoMagro()
	{
		return m_fMinPesoMagro;
	}
	
	public float getMaxPesoMagro()
	{
		return m_fMaxPesoMagro;
	}
	
	public float getMinPesoGraso()
	{
		return m_fMinPesoGraso;
	}
	
	public float getMaxPesoGraso()
	{
		return m_fMaxPesoGraso;
	}
	
	public float getMinPorcGrasa()
	{
		return m_fMinPorcGrasa;
	}
	
	public float getMaxPorcGrasa()
	{
		return m_fMaxPorcGrasa;
	}
	
	public ArrayList<Object> getListaCategorizada()
	{
		return m_cListaCategorizada;
	}
	
	/**
	 * Flattens the year map into display order: each year, then its months from
	 * MedidaAnual.getMedidas(nShowType), each followed by its measurements in the order returned.
	 */
	private void createCategorizedListData(int nShowType)
	{
		m_cListaCategorizada.clear();
		
		Integer[] keys = m_cMapaMedidas.keySet().toArray(new Integer[0]);
		// Keys are sorted ascending and then read from the end, so the newest year comes first.
		Arrays.sort(keys);
		
		for (int a=keys.length-1; a>=0; a--)
		{
			MedidaAnual anyo = m_cMapaMedidas.get(keys[a]);
			m_cListaCategorizada.add(anyo);
			
			ArrayList<MedidaMensual> meses = anyo.getMedidas(nShowType);
				
			for (int m=0; m<meses.size(); m++)
			{
				MedidaMensual mes = meses.get(m);
				m_cListaCategorizada.add(mes);
				
				ArrayList<MedidaPeso> medidas = mes.getMedidas();
				
				for (int med=0; med<medidas.size(); med++)
				{
					m_cListaCategorizada.add(medidas.get(med));
				}
			}
		}
	}
	
	/**
	 * Returns the #NM value as soon as a #NM line is found, replacing any count so far; without
	 * one it counts non-empty lines that do not start with #. Example: "#SM=1", "#NM=3" returns 3.
	 */
	public int getNumMedidas(List<String> lineas)
	{
		int nMedidas = 0;
		
		for (String linea : lineas)
		{
			if (linea.startsWith("#NM"))
			{
				// substring(4) skips the four characters of "#NM=".
				nMedidas = Integer.parseInt(linea.substring(4));
				break;
			}
			else
			{
				if (!linea.equals("") && !linea.startsWith("#"))
					nMedidas++;
			}
		}

		return nMedidas;
	}
	
	/**
	 * Replaces the measurements of the user stored under UserId in preferences (0 when absent)
	 * with those parsed from exported lines.
	 */
	public boolean importNative(List<String> lineas, Context context, OnImportReadMedida callback)
	{
		boolean bContenidoPeso = false;
		boolean bUnidadMetricas = false;
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		
		DBAdapter db = new DBAdapter(context);
		db.open();
		SharedPreferences pref = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		long idUser = pref.getLong("UserId", 0);
		boolean bOk = true;
		db.beginTransaction();
		
		try
		{
			// All existing measurements of the user are deleted before parsing. An error partway
			// through undoes the delete and the rows inserted so far, and returns false.
			db.deleteUserMedidasAll(idUser);
			
			for (String linea : lineas)
			{
				if (linea.startsWith("#SM"))
				{
					// substring(4) skips "#SM="; the unit flag applies only to data lines after
					// it.
					int useMetrics = Integer.parseInt(linea.substring(4));
					bContenidoPeso = true;
					bUnidadMetricas = (useMetrics == 1);
				}
				else if (linea.startsWith("#NM") || linea.equals(""))
				{
				}
				else
				{
					// Expects id;date;weight;fat; a line with fewer fields throws and rolls back
					// the whole import.
					String[] sMedida = linea.split(";");
					float peso = Float.parseFloat(sMedida[2]);
					// Weights are stored in kilograms: a file in pounds (#SM=0) is converted.
					// Without an #SM line before the data, weights are stored as read.
					if  (bContenidoPeso && !bUnidadMetricas)
						peso = UnitUtils.lbsTokg(peso);
					
					MedidaPeso med = new MedidaPeso(Integer.parseInt(sMedida[0]), dateFormat.parse(sMedida[1]), peso, Float.parseFloat(sMedida[3]));
					db.insertMedida(med, idUser);
					
					// Called once per inserted row, after the insert, so callers can track
					// progress against getNumMedidas.
					callback.onImportReadMedida();
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			bOk = false;
		}
		
		// Commits when every line was parsed and inserted; otherwise the deletion and all inserts
		// are undone.
		db.endTransaction(bOk);
		db.close();
		return bOk;
	}
	
	/**
	 * Same as the other importNative, but for the given user id instead of the one in preferences.
	 */
	public boolean importNative(long idUser, List<String> lineas, Context context, OnImportReadMedida callback)
	{
		boolean bContenidoPeso = false;
		boolean bUnidadMetricas = false;
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		
		DBAdapter db = new DBAdapter(context);
		db.open();
		
		boolean bOk = true;
		db.beginTransaction();
		
		try
		{
			db.deleteUserMedidasAll(idUser);
			
			for (String linea : lineas)
			{
				if (linea.startsWith("#SM"))
				{
					int useMetrics = Integer.parseInt(linea.substring(4));
					bContenidoPeso = true;
					bUnidadMetricas = (useMetrics == 1);
				}
				else if (linea.startsWith("#NM") || linea.equals(""))
				{
				}
				else
				{
					String[] sMedida = linea.split(";");
					float peso = Float.parseFloat(sMedida[2]);
					if  (bContenidoPeso && !bUnidadMetricas)
						peso = UnitUtils.lbsTokg(peso);
					
					MedidaPeso med = new MedidaPeso(Integer.parseInt(sMedida[0]), dateFormat.parse(sMedida[1]), peso, Float.parseFloat(sMedida[3]));
					db.insertMedida(med, idUser);
					
					callback.onImportReadMedida();
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			
			bOk = false;
		}
		
		db.endTransaction(bOk);
		db.close();
		
		return bOk;
	}
	
	/**
	 * Imports lines of the form date;weight, with fat and id set to 0. Weights are kilograms
	 * unless a #Units:lb line appears earlier, which converts later lines. Other lines starting
	 * with # are ignored, and all rows are replaced in one transaction as in importNative.
	 */
	public boolean importLibra(List<String> lineas, Context context, OnImportReadMedida callback)
	{
		boolean bUnidadMetricas = true;
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyy-MM-dd", Locale.getDefault());

		DBAdapter db = new DBAdapter(context);
		db.open();
		SharedPreferences pref = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		long idUser = pref.getLong("UserId", 0);
		boolean bOk = true;
		db.beginTransaction();
		
		try
		{
			db.deleteUserMedidasAll(idUser);
			
			for (String linea : lineas)
			{
				if (linea.startsWith("#Units:lb"))
				{
					bUnidadMetricas = false;
				}
				else if (linea.startsWith("#") || linea.equals(""))
				{
				}
				else
				{
					String[] sMedida = linea.split(";");
					float peso = Float.parseFloat(sMedida[1]);
					if  (bUnidadMetricas == false)
						peso = UnitUtils.lbsTokg(peso);
					
					MedidaPeso med = new MedidaPeso(0, dateFormat.parse(sMedida[0]), peso, 0);
					db.insertMedida(med, idUser);
					
					callback.onImportReadMedida();
				}
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			bOk = false;
		}
		
		db.endTransaction(bOk);
		db.close();
		return bOk;
	}
    
    /**
     * Progress callback invoked by the import methods once for each stored measurement.
     */
    public interface OnImportReadMedida 
    {
    	void onImportReadMedida();
    }
}
