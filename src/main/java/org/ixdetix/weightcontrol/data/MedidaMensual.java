/*
 * Holds one month's MedidaPeso readings. addMedida inserts at index 0, so the list runs newest
 * first only if readings are added in ascending date order. Start values are read from the last
 * element and end values from element 0. In each getter, i_Local 0 selects the trend field and any
 * other value selects the measured one.
 */
package org.ixdetix.weightcontrol.data;

import java.util.ArrayList;
import java.util.Date;

public class MedidaMensual {

    private Date m_cFecha                    = null;
    /**
     * The date at index 0 is the most recently added reading.
     */
    private ArrayList<MedidaPeso> m_cListaMedidas = new ArrayList<MedidaPeso>();
    
    public MedidaMensual(Date cDate)
    {
    	m_cFecha = cDate;
    }
    
    public Date getFecha()
    {
    	return m_cFecha;
    }
    
    public ArrayList<MedidaPeso> getMedidas()
    {
    	return m_cListaMedidas;
    }
    
    public void addMedida(MedidaPeso cMedida)
    {
    	//La lista de medidas esta ordenada por fecha descendente
    	m_cListaMedidas.add(0, cMedida);
    }
    
    // i_Local == 0: valores de tendencia; otro valor: valores medidos
    public float getPesoInicial(int i_Local)
    {
    	// An empty month yields 0 instead of throwing on get(-1); MedidaAnual never creates an
    	// empty bucket.
    	if(m_cListaMedidas.size() > 0)
    	{
    		if(i_Local == 0)
    			return m_cListaMedidas.get(m_cListaMedidas.size() - 1).getTendenciaPeso();
    		else
    			return m_cListaMedidas.get(m_cListaMedidas.size() - 1).getPeso();
    	}
    	else
    	{
    		return 0;
    	}
    }
    
    /**
     * Element 0 is the most recently added reading, so for readings added in date order it is the
     * month's latest value.
     */
    public float getPesoFinal(int i_Local)
    {
    	if(m_cListaMedidas.size() > 0)
    	{
    		if(i_Local == 0)
    			return m_cListaMedidas.get(0).getTendenciaPeso();
    		else
    			return m_cListaMedidas.get(0).getPeso();
    	}
    	else
    	{
    		return 0;
    	}
    }
    
    public float getPorcGrasaInicial(int i_Local)
    {
    	if(m_cListaMedidas.size() > 0)
    	{
    		if(i_Local == 0)
    			return m_cListaMedidas.get(m_cListaMedidas.size() - 1).getTendenciaPorcGrasa();
    		else
    			return m_cListaMedidas.get(m_cListaMedidas.size() - 1).getPorcGrasa();
    	}
    	else
    	{
    		return 0;
    	}
    }

    public float getPorcGrasaFinal(int i_Local)
    {
    	if(m_cListaMedidas.size() > 0)
    	{
    		if(i_Local == 0)
    			return m_cListaMedidas.get(0).getTendenciaPorcGrasa();
    		else
    			return m_cListaMedidas.get(0).getPorcGrasa();
    	}
    	else
    	{
    		return 0;
    	}
    }
}
