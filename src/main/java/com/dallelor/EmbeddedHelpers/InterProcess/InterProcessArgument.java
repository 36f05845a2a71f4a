package com.dallelor.EmbeddedHelpers.InterProcess;

import com.fenlavan.system.ArrayUtils;

/**
 * This is the implementation of the structure of arguments in a command on an
 * inter process queue.
 * The structure is:<br>
 * <table align=center cellpadding=1 cellspacing=2 border=1 width="80%" align="center">
 *  <TR><Th>Bytes</Th>		   <Th>Content</Th></Tr>
 *  <TR><TD>position 0 </TD>   <TD>the argument type</TD></TR>
 *  <TR><TD>position 1,2 </TD> <TD>the bytes (actual count, not \0 filled) in the data</TD></TR>
 *  <TR><TD>position 3... </TD><TD>the data</TD></TR>
 * </table>
 * <br>
 * In the event of a string, the \0 is not included.
 *
 *
 */
public class InterProcessArgument
{
	/**
	 * Constant for binary data
	 */
	public static final int BYTES		=  0;
	/**
	 * Constant for string data type
	 */
	public static final int STRING	=  1;
	/**
	 * Constant for byte data type
	 */
	public static final int BYTE		= 10;
	/**
	 * Constant for short data type
	 */
	public static final int SHORT		= 11;
	/**
	 * Constant for integer data type
	 */
	public static final int INTEGER	= 12;
	/**
	 * Constant for long data type
	 */
	public static final int LONG		= 13;
	/**
	 * Constant for double data type
	 */
	public static final int DOUBLE	= 14;

	/**
	 * An int for holding the type
	 */
	private int m_type;
	/**
	 * An int for holding the length
	 */
	private int m_len;
	/**
	 * The byte array holding the data
	 */
	private byte[] m_value;


	/**
	 * Default constructor
	 */
	public InterProcessArgument()
	{
	}


	/**
	 * Constructor to create a InterProcessArgument from a byte array
	 *
	 * @param value  The byte array that copied to create this (copy)
	 */
	public InterProcessArgument( byte[] value )
	{
		m_type  = BYTES;
		m_len   = value.length;
		m_value = new byte[m_len];
		ArrayUtils.arraycopy( value, 0, m_value, 0, m_len );
	}


	/**
	* Constructor to create a InterProcessArgument from a String
	* @param value The String that copied to create this (copy)
	*/
	public InterProcessArgument( String value )
	{
		m_type = STRING;
		// m_len is the number of encoded bytes in the default charset, which can exceed the number
		// of characters.
		byte[] temp = ((String)value).getBytes();

		m_len = temp.length;
		m_value = new byte[m_len];
		ArrayUtils.arraycopy( temp, 0, m_value, 0, m_len );
	}


	/**
	 * Constructor to create a InterProcessArgument from a byte
	 *
	 * @param value  The byte that copied to create this (copy)
	 */
	public InterProcessArgument( byte value )
	{
		m_type  = BYTE;
		m_len   = 1;
		m_value = new byte[m_len];
		m_value[0] = value;
	}


	/**
	 * Constructor to create a InterProcessArgument from a short
	 *
	 * @param value  The short that copied to create this (copy)
	 */
	public InterProcessArgument( short value )
	{
		m_type  = SHORT;
		m_len   = 2;
		m_value = new byte[m_len];
		ArrayUtils.setShort( m_value, 0, value );
	}


	/**
	 * Constructor to create a InterProcessArgument from an int
	 *
	 * @param value  The int that copied to create this (copy)
	 */
	public InterProcessArgument( int value )
	{
		m_type  = INTEGER;
		m_len   = 4;
		m_value = new byte[m_len];
		ArrayUtils.setInt( m_value, 0, value );
	}


	/**
	 * Constructor to create a InterProcessArgument from a long
	 *
	 * @param value  The long that copied to create this (copy)
	 */
	public InterProcessArgument( long value )
	{
		m_type  = LONG;
		m_len   = 8;
		m_value = new byte[m_len];
		ArrayUtils.setLong( m_value, 0, value );
	}


	/**
	 * Constructor to create a InterProcessArgument from a double
	 *
	 * @param value  The double that copied to create this (copy)
	 */
	public InterProcessArgument( double value )
	{
		m_type  = DOUBLE;
		m_len   = 8;
		m_value = new byte[m_len];
		// The double travels as its 64-bit pattern, and getValue turns it back with
		// longBitsToDouble.
		long valueBits = Double.doubleToLongBits( value );
		ArrayUtils.setLong( m_value, 0, valueBits );
	}


	/**
	 * Return the type of the argument.
	 *
	 * @return byte containing the type
	 */
	public byte getType()
	{
		// All type constants are below 128, so the cast to byte keeps their values.
		return((byte)m_type);
	}


	/**
	 * Return the length of the argument
	 *
	 * @return the length from the arguments
	 */
	public int getLength()
	{
		return(m_len);
	}


	/**
	 * Get the bytes
	 */
	public byte[] getBytes()
	{
		// This returns the internal array itself, so changes to it alter this argument.
		return( m_value );
	}


	/**
	 * Return the value as a java.lang.Object
	 */
	public Object getValue()
	{
		Object retValue = null;


		// Parse based on Type
		if( m_type == BYTES )
		{
			// byte[]
			retValue = m_value;
		}
		else if( m_type == STRING )
		{
			// String
			retValue = new String( m_value );
		}
		else if( m_type == BYTE )
		{
			// Byte
			retValue = new Byte( m_value[0] );
		}
		else if( m_type == SHORT )
		{
			// Short
			retValue = new Short( ArrayUtils.getShort( m_value, 0 ) );
		}
		else if( m_type == INTEGER )
		{
			// Integer
			retValue = new Integer( ArrayUtils.getInt( m_value, 0 ) );
		}
		else if( m_type == LONG )
		{
			// Long
			retValue = new Long( ArrayUtils.getLong( m_value, 0 ) );
		}
		else if( m_type == DOUBLE )
		{
			// Double
			long longBits = ArrayUtils.getLong( m_value, 0 );
			retValue = new Double( Double.longBitsToDouble(longBits) );
		}

		// An unrecognised type gives null.
		return retValue;
	}


	/**
	 * Fill this argument in from a byte array
	 *
	 * @param data    Buffer to parse from
	 * @param offset  The beginning offset within the byte array
	 */
	public void parse( byte[] data, int offset )
	{
		int pos = offset;

		// The type is at offset, two length bytes follow, and the value starts at offset + 3; for
		// example, offset 10 puts the value at 13. The next argument starts at offset + 3 +
		// getLength().
		m_type = data[pos++];
		m_len = ArrayUtils.getShort( data, pos );
		pos+=2;
		m_value = new byte[ m_len ];
		ArrayUtils.arraycopy( data, pos, m_value, 0, m_len );
	}
}
