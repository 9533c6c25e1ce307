package com.telvefen.api;

/**
 * Reads, changes and writes back the layout XML of one print page:
 * <PrintPage Width Height> with an optional <Background> and <Frame> elements.
 */
public interface JPxPrintPageParser
{
	/**
	 * One frame of the page, in layout units. m_strType is the frame's Type attribute and
	 * m_strContent the text inside the Frame element (the picture path or the text).
	 */
	public static class PxFrameInfo
	{
		public int m_iLeft;
		public int m_iTop;
		public int m_iRight;
		public int m_iBottom;
		public String m_strType;
		public String m_strContent;
	}

	/**
	 * An Image frame. m_iDx and m_iDy are its Dx and Dy attributes, 0 when the layout gives none.
	 */
	public static class PxImageFrameInfo extends PxFrameInfo
	{
		public int m_iDx;
		public int m_iDy;
	}

	/**
	 * Parses the layout XML, replacing anything read before. Throws when it is not a PrintPage.
	 */
	public void Initialize(String strXML) throws Exception;

	/**
	 * The background path under the site's layouts folder, or "" when the layout has none.
	 */
	public String GetBackground();

	/**
	 * Sets the background path. An empty or null path removes the background.
	 */
	public void ChangeBackground(String strBackground);

	public int GetFrameCount();

	/**
	 * Sets the box of frame iFrame, in layout units.
	 */
	public void MoveFrame(int iFrame, int iLeft, int iTop, int iRight, int iBottom);

	/**
	 * The layout XML in the same format that Initialize reads, with the current page size,
	 * background and frames.
	 */
	public String GetXML();
}
