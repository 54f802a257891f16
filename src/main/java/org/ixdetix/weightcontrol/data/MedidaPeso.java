/*
 * A single weigh-in, holding its date, measured weight and fat percentage, plus trend values and
 * variation figures that other code sets through the setters. From the weight and fat percentage
 * it derives fat mass and lean mass, for both the measured and the trend values. It also formats
 * its date as text or splits it into numeric parts.
 */
package org.ixdetix.weightcontrol.data;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MedidaPeso implements Serializable {

	private long   m_lId = 0;
    private Date   m_cFecha;
    private float  m_fPeso;
    /**
     * Both constructors set the trend fields to 0, and they stay 0 until setTendenciaPeso or
     * setTendenciaPorcGrasa is called.
     */
    private float  m_fTendenciaPeso;
    private float  m_fPorcGrasa;
    private float  m_fTendenciaPorcGrasa;
    /**
     * The variation fields are only stored and returned here; nothing in this class computes them.
     */
    private float  m_fVariacionTendenciaPeso      = 0;
    private float  m_fVariacionTendenciaPorcGrasa = 0;
    private float  m_fVariacionPeso               = 0;
    private float  m_fVariacionPorcGrasa          = 0;
    
    public MedidaPeso()
    {
        m_cFecha = new Date();
        m_fPeso  = 0;
        m_fTendenciaPeso  = 0;
        m_fPorcGrasa = 0;
        m_fTendenciaPorcGrasa = 0;
        m_fVariacionTendenciaPeso = 0;
        m_fVariacionTendenciaPorcGrasa = 0;
        m_fVariacionPeso = 0;
        m_fVariacionPorcGrasa = 0;
    }
    
    public MedidaPeso(long id, Date date, float peso, float porcGrasa)
    {
        // This placeholder date is overwritten below by the date parameter, which wins even if it
        // is null.
        m_cFecha = new Date();
        m_fVariacionTendenciaPeso = 0;
        m_fVariacionTendenciaPorcGrasa = 0;
        m_fVariacionPeso = 0;
        m_fVariacionPorcGrasa = 0;
        
        m_lId = id;
        
        m_cFecha = date;
        
        m_fPeso  = peso;
        m_fTendenciaPeso  = 0;
        m_fPorcGrasa = porcGrasa;
        m_fTendenciaPorcGrasa = 0;
    }
    
    public long getId()
    {
    	return m_lId;
    }
    
    public void setId(long id)
    {
    	m_lId = id;
    }
    
    public Date getDate()
    {
    	return m_cFecha;
    }
    
    public void setDate(Date cFecha)
    {
    	m_cFecha = cFecha;
    }
    
    public float getPesoMagro()
    {
    	// Lean mass is weight minus fat mass: 80 at 25 % gives 80 - 20 = 60, in whatever unit the
    	// weight is stored in.
    	return m_fPeso - (m_fPorcGrasa * m_fPeso / 100.0f);
    }
    
    public float getPesoGraso()
    {
    	// Fat mass is the fat percentage of the weight: 80 * 25 / 100 = 20.
    	return m_fPeso * m_fPorcGrasa / 100.0f;
    }
    
    public float getPeso()
    {
        return m_fPeso;
    }
    
    public void setPeso(float fPeso)
    {
    	m_fPeso = fPeso;
    }
    
    public float getTendenciaPeso()
    {
        return m_fTendenciaPeso;
    }
    
    public float getTendenciaPesoMagro()
    {
    	// This is the lean-mass formula applied to the trend values, so it returns 0 while the
    	// trend weight is unset.
    	return m_fTendenciaPeso - (m_fTendenciaPorcGrasa * m_fTendenciaPeso / 100.0f);
    }
    
    public float getTendenciaPesoGraso()
    {
    	return m_fTendenciaPeso * m_fTendenciaPorcGrasa / 100.0f;
    }
    
    public void setTendenciaPeso(float fTendenciaPeso)
    {
        m_fTendenciaPeso = fTendenciaPeso;
    }
    
    public float getPorcGrasa()
    {
        return m_fPorcGrasa;
    }
    
    public void setPorcGrasa(float fPorcGrasa)
    {
    	m_fPorcGrasa = fPorcGrasa;
    }
    
    public float getTendenciaPorcGrasa()
    {
        return m_fTendenciaPorcGrasa;
    }
    
    public void setTendenciaPorcGrasa(float fTendenciaPorcGrasa)
    {
    	m_fTendenciaPorcGrasa = fTendenciaPorcGrasa;
    }
    
    public String stringDate()
    {
        // The pattern gives a two-digit day and month and a four-digit year, separated by slashes;
        // a new formatter per call means no SimpleDateFormat instance is shared.
        SimpleDateFormat cFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        return cFormatter.format(m_cFecha);
    }
    
    public int[] componentDate()
    {
    	int aDate[] = new int[3];
        
    	// These deprecated Date getters return the day of the week (0 = Sunday), a 0-based month
    	// and the years since 1900, not the calendar day and full year.
    	aDate[0] = m_cFecha.getDay();
    	aDate[1] = m_cFecha.getMonth();
    	aDate[2] = m_cFecha.getYear();
    	
    	return aDate;
    }
    
    public void setVariacionTendenciaPeso(float value)
    {
    	m_fVariacionTendenciaPeso = value;
    }
    
    public float getVariacionTendenciaPeso()
    {
    	return m_fVariacionTendenciaPeso;    	
    }
    
    public void setVariacionTendenciaPorcGrasa(float value)
    {
    	m_fVariacionTendenciaPorcGrasa = value;
    }
    
    public float getVariacionTendenciaPorcGrasa()
    {
    	return m_fVariacionTendenciaPorcGrasa;
    }
    
    public void setVariacionPeso(float value)
    {
    	m_fVariacionPeso = value;
    }
    
    public float getVariacionPeso()
    {
    	return m_fVariacionPeso;
    }
    
    public void setVariacionPorcGrasa(float value)
    {
    	m_fVariacionPorcGrasa = value;
    }
    
    public float getVariacionPorcGrasa()
    {
    	return m_fVariacionPorcGrasa;
    }
}
