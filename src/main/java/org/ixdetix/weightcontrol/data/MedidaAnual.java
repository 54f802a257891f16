/*
 * Groups MedidaPeso readings into MedidaMensual buckets keyed only by Calendar month number (0 to
 * 11), and works out the start and end weight and fat percentage from them. Readings come in
 * through addMedida. getMedidas returns the buckets newest month first and, as a side effect,
 * refreshes the four start and end fields. So the matching getters return 0 until getMedidas has
 * run on a non-empty map.
 */
package org.ixdetix.weightcontrol.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class MedidaAnual {

    private Date m_cFecha                     = null;
    private HashMap<Integer, MedidaMensual> m_cListaMedidas = new HashMap<Integer, MedidaMensual>();
	private float m_fPesoInicial       = 0;
	private float m_fPesoFinal         = 0;
	private float m_fPorcGrasaInicial  = 0;
	private float m_fPorcGrasaFinal    = 0;
    
    public MedidaAnual(Date cDate)
    {
    	m_cFecha = cDate;
    }
    
    public Date getFecha()
    {
    	return m_cFecha;
    }
    
    public void addMedida(MedidaPeso cMedida)
    {
    	Date cFecha = cMedida.getDate();
    	Calendar cCalendar = Calendar.getInstance();
    	cCalendar.setTime(cFecha);
    	int iMes = cCalendar.get(Calendar.MONTH);
    	// The first reading of a month creates its bucket, and that reading's date becomes the
    	// bucket's date.
    	MedidaMensual cMM = m_cListaMedidas.get(iMes);
    	
    	if(cMM == null)
    	{
    		cMM = new MedidaMensual(cFecha);
    		m_cListaMedidas.put(iMes, cMM);
    	}
    	
    	cMM.addMedida(cMedida);
    }
    
    public ArrayList<MedidaMensual> getMedidas(int i_Local)
    {
    	ArrayList<MedidaMensual> cListaMedidas = new ArrayList<MedidaMensual>();
    	// The empty array only gives toArray the element type; toArray allocates a correctly sized
    	// array.
    	Integer[] aObjects = {};
    	Integer[] aInt = m_cListaMedidas.keySet().toArray(aObjects);
    	
    	Arrays.sort(aInt);
    	
    	// Walking the ascending keys backwards puts the latest month first: keys {0, 2, 5} give
    	// the order 5, 2, 0.
    	for(int i = aInt.length-1; i >= 0; i--)
    	{
    		MedidaMensual cM = m_cListaMedidas.get(aInt[i]);
    		cListaMedidas.add(cM);
    	}
    	
    	if(cListaMedidas.size() > 0)
    	{
    		// End values come from the newest month (index 0) and start values from the oldest
    		// (last index); i_Local 0 selects trend values.
    		m_fPesoFinal        = cListaMedidas.get(0).getPesoFinal(i_Local);
           	m_fPesoInicial      = cListaMedidas.get(cListaMedidas.size() - 1).getPesoInicial(i_Local);
           	m_fPorcGrasaFinal   = cListaMedidas.get(0).getPorcGrasaFinal(i_Local);
           	m_fPorcGrasaInicial = cListaMedidas.get(cListaMedidas.size() - 1).getPorcGrasaInicial(i_Local);
    	}
    	
    	return cListaMedidas;
    }
    
    public float getPesoInicial()
    {
    	return m_fPesoInicial;
    }
    
    public float getPesoFinal()
    {
    	return m_fPesoFinal;
    }
    
    public float getPorcGrasaInicial()
    {
    	return m_fPorcGrasaInicial;
    }

    public float getPorcGrasaFinal()
    {
    	return m_fPorcGrasaFinal;
    }
}
