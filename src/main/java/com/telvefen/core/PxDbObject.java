package com.telvefen.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.HashMap;
import java.util.Vector;

/**
 * Base of the model classes: one row of a table. Each m_-prefixed field is read from the column
 * named after it without the prefix and its type letters (m_strShipToCity from ShipToCity,
 * m_iStatus from Status). A loaded object keeps the connection it came from.
 */
public abstract class PxDbObject
{
	protected Connection m_cDb;

	/**
	 * Runs the query with the values as parameters and returns one object of the class per row.
	 */
	protected static Vector query(Connection cDb, Class cClass, String strSQL, Object... aValues)
		throws Exception
	{
		Vector vRows = new Vector();
		PreparedStatement ps = cDb.prepareStatement(strSQL);
		try
		{
			for (int i = 0; i < aValues.length; i++)
				ps.setObject(i + 1, aValues[i]);
			ResultSet rs = ps.executeQuery();
			try
			{
				ResultSetMetaData md = rs.getMetaData();
				HashMap hColumns = new HashMap();
				for (int i = 1; i <= md.getColumnCount(); i++)
					hColumns.put(md.getColumnLabel(i).toUpperCase(), Integer.valueOf(i));
				while (rs.next())
				{
					PxDbObject cRow = (PxDbObject) cClass.getDeclaredConstructor().newInstance();
					cRow.m_cDb = cDb;
					for (Field f : cClass.getDeclaredFields())
					{
						Integer iColumn = (Integer) hColumns.get(columnOf(f));
						if (iColumn == null || Modifier.isStatic(f.getModifiers()))
							continue;
						f.setAccessible(true);
						Class cType = f.getType();
						if (cType == int.class)
							f.setInt(cRow, rs.getInt(iColumn.intValue()));
						else if (cType == float.class)
							f.setFloat(cRow, rs.getFloat(iColumn.intValue()));
						else if (cType == java.sql.Timestamp.class)
							f.set(cRow, rs.getTimestamp(iColumn.intValue()));
						else
							f.set(cRow, rs.getString(iColumn.intValue()));
					}
					vRows.add(cRow);
				}
			}
			finally
			{
				rs.close();
			}
		}
		finally
		{
			ps.close();
		}
		return vRows;
	}

	/**
	 * The first object the query gives, or null when it gives none.
	 */
	protected static Object queryOne(Connection cDb, Class cClass, String strSQL, Object... aValues)
		throws Exception
	{
		Vector vRows = query(cDb, cClass, strSQL, aValues);
		return vRows.isEmpty() ? null : vRows.elementAt(0);
	}

	/**
	 * Runs an insert or update with the values as parameters.
	 */
	protected static void execute(Connection cDb, String strSQL, Object... aValues) throws Exception
	{
		PreparedStatement ps = cDb.prepareStatement(strSQL);
		try
		{
			for (int i = 0; i < aValues.length; i++)
				ps.setObject(i + 1, aValues[i]);
			ps.executeUpdate();
		}
		finally
		{
			ps.close();
		}
	}

	/** The column of a field, upper case: m_strShipToCity gives SHIPTOCITY. */
	private static String columnOf(Field f)
	{
		String strName = f.getName();
		if (!strName.startsWith("m_"))
			return "";
		int i = 2;
		while (i < strName.length() && Character.isLowerCase(strName.charAt(i)))
			i++;
		return strName.substring(i).toUpperCase();
	}
}
