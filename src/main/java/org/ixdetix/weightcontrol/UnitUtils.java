/*
 * Converts weights and lengths between metric and imperial units by a single multiplication,
 * returning null unchanged for null input, and holds a process-wide flag for the unit system in
 * use.
 */
package org.ixdetix.weightcontrol;

public class UnitUtils {
	private static final float KG_TO_LBS = 2.2046225f;
	private static final float LBS_TO_KG = 0.45359236f;
	/**
	 * The inverse of IN_TO_CM, so 100 cm gives 39.37 in and back to 100 cm.
	 */
	private static final float CM_TO_IN = 0.39370079f;
	/**
	 * Close to the inverse of FT_TO_M but not exact: 1 m gives 3.2808 ft, which converts back to
	 * about 0.99999 m.
	 */
	private static final float M_TO_FT = 3.2808f;
	
	private static final float FT_TO_M = 0.3048f;
	private static final float IN_TO_CM = 2.54f;
	
	/**
	 * Static and true by default, so until setUseMetrics is called every reader, including the
	 * list adapter, sees metric units.
	 */
	private static boolean m_bUseMetrics = true;
	
	public static Float kgTolbs(Float fValue) {
		if(fValue == null)
			return fValue;
		return fValue * KG_TO_LBS;
	}
    
	public static Float lbsTokg(Float fValue) {
		if(fValue == null)
			return fValue;
		return fValue * LBS_TO_KG;
	}	
	
	public static void setUseMetrics(boolean p_bUseMetrics) {
		m_bUseMetrics = p_bUseMetrics;
	}
	
	public static boolean IsUseMetrics() {
		return m_bUseMetrics;
	}
	
	public static Float mToft(Float fValue) {
		if(fValue == null)
			return fValue;
		return fValue * M_TO_FT;
	}
	
	public static Float cmToin(Float fValue) {
		if(fValue == null)
			return fValue;
		return fValue * CM_TO_IN;
	}		
	
	public static Float inTocm(Float fValue) {
		if(fValue == null)
			return fValue;
		return fValue * IN_TO_CM;
	}	
	
	public static Float ftTom(Float fValue) {
		if(fValue == null)
			return fValue;
		return fValue * FT_TO_M;
	}
	
}
