/*
 * A serializable user profile that holds an id and name, body and target settings, the latest
 * weight and fat figures with their variations, and a LastValues record. printValues writes all of
 * these to standard output, using units chosen by UnitUtils.IsUseMetrics(). The nullable Float
 * fields mean not set, and they print as 0.
 */
package org.ixdetix.weightcontrol.data;

import java.io.Serializable;

import org.ixdetix.weightcontrol.UnitUtils;

public class Usuario implements Serializable {

	private long   m_lId               = 0;
	private String m_sNombre           = "";
	public Float  m_fEstatura         = null;
	public Float  m_fTargetPeso       = null;
	public Float  m_fTargetPorcGrasa  = null;
	// 0: hombre; otro valor: mujer
	public int    m_iSexo             = 0;
	public Float  m_fPesoValue        = null;
	public Float  m_fPesoVar          = null;
	public Float  m_fPorcValue        = null;
	public Float  m_fPorcVar          = null;
	
	/**
	 * This starts as an empty LastValues, but setLastValues accepts any reference including null,
	 * which is why printValues checks it.
	 */
	private LastValues m_cLastValues  = new LastValues();
	
	public Usuario(long lId, String sNombre)
	{
		m_lId = lId;
		m_sNombre = sNombre;
	}
	
	public void setId(long lId)
	{
		m_lId = lId;
	}
	
	public long getId()
	{
		return m_lId;
	}
	
	public String getNombre()
	{
		return m_sNombre;
	}
	
	public void setNombre(String sNombre)
	{
		m_sNombre = sNombre;
	}
	
	public LastValues getLastValues()
	{
		return m_cLastValues;
	}
	
	public void setLastValues(LastValues cLastValues)
	{
		m_cLastValues = cLastValues;
	}
	
	public void printValues()
	{
		System.out.println("User values:");
		
		// Each null field falls back to 0, so an unset height prints as 0.0 and never as null.
		float altura = m_fEstatura != null ? m_fEstatura.floatValue() : 0;
		float targetPeso = m_fTargetPeso != null ? m_fTargetPeso.floatValue() : 0;
		float targetPorcGrasa = m_fTargetPorcGrasa != null ? m_fTargetPorcGrasa.floatValue() : 0;
		float lastPesoValue = m_fPesoValue != null ? m_fPesoValue.floatValue() : 0;
		float lastPesoVar = m_fPesoVar != null ? m_fPesoVar.floatValue() : 0;
		float lastPorcValue = m_fPorcValue != null ? m_fPorcValue.floatValue() : 0;
		float lastPorcVar = m_fPorcVar != null ? m_fPorcVar.floatValue() : 0;
		
		float neck = 0;
		float waist = 0;
		float hip = 0;
		
		// A non-null weight or fat value in LastValues overrides m_fPesoValue or m_fPorcValue; the
		// variations always come from this object's own fields.
		if(m_cLastValues != null)
		{
			if(m_cLastValues.m_fPesoValor != null)
				lastPesoValue = m_cLastValues.m_fPesoValor.floatValue();
			
			if(m_cLastValues.m_fPorcValor != null)
				lastPorcValue = m_cLastValues.m_fPorcValor.floatValue();
			
			// The neck, waist and hip figures exist only in LastValues, so they stay 0 when it is
			// null.
			neck = m_cLastValues.m_fCuello != null ? m_cLastValues.m_fCuello.floatValue() : 0;
			waist = m_cLastValues.m_fCintura != null ? m_cLastValues.m_fCintura.floatValue() : 0;
			hip = m_cLastValues.m_fCadera != null ? m_cLastValues.m_fCadera.floatValue() : 0;
		}
		
		String altUnit;
		String bodyUnit;
		String weightUnit;
		
		// Only the unit labels change here; the numbers are printed exactly as stored, with no
		// conversion between imperial and metric.
		if(!UnitUtils.IsUseMetrics())
		{
			altUnit = " ft";
			bodyUnit = " in";
			weightUnit = " lbs";
		}
		else
		{
			altUnit = " m";
			bodyUnit = " cm";
			weightUnit = " kg";
		}
		
		System.out.println("Altura: " + altura + altUnit);
		// Any m_iSexo value other than 0 prints as Mujer.
		System.out.println("Sexo: " + (m_iSexo == 0 ? "Hombre" : "Mujer"));
		System.out.println("Peso objetivo: " + targetPeso + weightUnit);
		System.out.println("% grasa objetivo: " + targetPorcGrasa + " %");
		System.out.println("Último peso [valor]: " + lastPesoValue + weightUnit);
		System.out.println("Último peso [variación]: " + lastPesoVar + weightUnit);
		System.out.println("Último % grasa [valor]: " + lastPorcValue + " %");
		System.out.println("Último % grasa [variación]: " + lastPorcVar + " %");
		
		System.out.println("Cuello: " + neck + bodyUnit);
		System.out.println("Cintura: " + waist + bodyUnit);
		System.out.println("Cadera: " + hip + bodyUnit);
	}
}
