package org.ixdetix.weightcontrol.data;

import java.io.Serializable;

/**
 * A product offered in the help-development dialog: its store id and its shown price.
 */
public class SkuData implements Serializable {

	private String m_sId;
	private String m_sPrice;

	public SkuData(String sId, String sPrice)
	{
		m_sId = sId;
		m_sPrice = sPrice;
	}

	public String getId()
	{
		return m_sId;
	}

	public String getPrice()
	{
		return m_sPrice;
	}
}
