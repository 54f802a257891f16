/*
 * Serializable record of a user's latest weight, fat percentage and neck, waist and hip measures,
 * where a null Float field means no value is set.
 */
package org.ixdetix.weightcontrol.data;

import java.io.Serializable;

public class LastValues implements Serializable {
	
	public long m_iId                = 0;
	public long m_iUserId            = 0;
	public Float m_fPesoValor        = null;
	public Float m_fPorcValor        = null;
	public Float m_fCuello           = null;
	public Float m_fCintura          = null;
	public Float m_fCadera           = null;
}
