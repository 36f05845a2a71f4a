package com.dallelor.EmbeddedHelpers.Immutable;

import com.fenlavan.system.ArrayUtils;
import com.dallelor.EmbeddedHelpers.ExceptionHandler;
import com.dallelor.EmbeddedHelpers.Time.QuickTime;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Date;

/*
***********************************************************************************************************************
*
*   Description:    Base class for immutable buffer entries.
*
***********************************************************************************************************************
*/

public class BufferEntry
{
	/**
	 * Record layout: byte 0 is the 0xbe marker, bytes 1-2 the record length, 3-10 the timestamp,
	 * 11 the event type, and the data starts at 12.
	 */
	public static final int RECORD_LEN_POS = 1;
	public static final int TIMESTAMP_POS = 3;
	public static final int EVENT_TYPE_POS = 11;
	public static final int DATA_POS = 12;

	public static final  int DATA = 1;
	public static final  int BLACKOUT = 2;
	public static final  int OVERWRITE = 3;

	public int m_immutableBufferAddress;
	public byte[] m_bytes = null;
	public int m_size = 0;
	public long m_timestamp;
	public int m_eventType = DATA;
	public int m_dataSize;

	private byte[] m_lastRecord;

	/**
	 * Constructor
	 */
	public BufferEntry()
	{
		m_lastRecord = new byte[1024];
	}

	/**
	 * Constructor
	 */
	public BufferEntry(byte[] bytes)
		throws Exception
	{
		m_lastRecord = new byte[1024];
		setData(bytes);
	}

	/**
	 * Store the given data with the current time
	 *
	 * @param bytes  Data to store
	 */
	public void setData(byte[] bytes)
		throws Exception
	{
		setData(bytes, QuickTime.getTimeMillis());
	}

	/**
	 * Store the given data with the given time
	 *
	 * @param bytes  Data to store
	 * @param timestamp  Timestamp to use
	 */
	public void setData(byte[] bytes, long timestamp)
		throws Exception
	{

		// A timestamp of -1 keeps the previous m_timestamp.
		if ( timestamp != -1 ) m_timestamp = timestamp;
		m_dataSize = bytes.length;
		// Example: 5 data bytes give a record length of 17, the 12 header bytes plus the data.
		m_size = 12 + m_dataSize;
		// The array is reused when it is large enough, so m_bytes can be longer than m_size.
		if ( m_bytes == null || m_bytes.length < m_size ) m_bytes = new byte[m_size];
		m_bytes[0] = (byte) 0xbe;
		ArrayUtils.setShort( m_bytes, RECORD_LEN_POS, (short) m_size );
		ArrayUtils.setLong( m_bytes, TIMESTAMP_POS, m_timestamp );
		m_bytes[EVENT_TYPE_POS] = (byte) m_eventType;
		ArrayUtils.arraycopy( bytes, 0, m_bytes, DATA_POS, m_dataSize );
	}

	/**
	 * Parse entry from an InputStream
	 *
	 * @param dis  InputStream to parse
	 */
	public void parse(DataInputStream dis)
		throws EOFException, IOException
	{

		// readUnsignedByte throws EOFException at the end of the stream
		if ( dis.readUnsignedByte() != 0xbe ) throw new IOException( "Non Buffer Entry" );

		m_size = dis.readShort();
		if ( m_size < DATA_POS ) throw new IOException( "Invalid Buffer Entry Length" );
		m_bytes = new byte[m_size];
		m_bytes[0] = (byte) 0xbe;
		ArrayUtils.setShort( m_bytes, RECORD_LEN_POS, (short) m_size );
		// The marker and length are already consumed, so m_size - 3 bytes remain. readFully throws
		// EOFException if fewer arrive.
		dis.readFully( m_bytes, TIMESTAMP_POS, m_size - TIMESTAMP_POS );

		m_timestamp = ArrayUtils.getLong( m_bytes, TIMESTAMP_POS );
		m_eventType = m_bytes[EVENT_TYPE_POS];
		m_dataSize = m_size - DATA_POS;
	}

	/**
	 * Parse entry from a byte array
	 *
	 * @param bytes  Byte array to parse
	 */
	public void parse(byte[] bytes)
		throws Exception
	{
		// An empty array leaves the entry unchanged.
		if ( bytes.length == 0 ) return;

		try
		{
			// The mask is needed because 0xbe read as a signed byte is negative.
			if ( (bytes[0] & 0xff) != 0xbe )
			{
				throw new Exception( "Non Buffer Entry" );
			}

			m_bytes = new byte[bytes.length];
			ArrayUtils.arraycopy( bytes, 0, m_bytes, 0, bytes.length );
			m_size = ArrayUtils.getShort( bytes, RECORD_LEN_POS );
			m_timestamp = ArrayUtils.getLong( bytes, TIMESTAMP_POS );
			m_eventType = bytes[EVENT_TYPE_POS];
			m_dataSize = m_size - DATA_POS;
		}
		catch (Exception ex)
		{
			// An m_size of 0 marks a failed parse; the exception is logged, not rethrown.
			m_size = 0;
			System.out.println("Buffer Entry Parse " + bytes.length + " bytes");
			ExceptionHandler.logException(0, ex);
		}
	}

	/**
	 * Set the event type
	 *
	 * @param eventType  New event type
	 */
	public void setEventType(int eventType)
	{
		m_eventType = eventType;
	}

	/**
	 * Get the byte contents
	 *
	 * @return Byte array
	 */
	public byte[] getBytes()
	{
		return (m_bytes);
	}

	/**
	 * Represent the record
	 *
	 * @return String
	 */
	public String toString()
	{
		// Adding 0x10000 and dropping the first digit gives four hex digits; for example, address
		// 0x2a shows as "002a".
		return (new Date( m_timestamp ) + "  [" + m_size + "] @"
			+ Integer.toHexString( m_immutableBufferAddress + 0x10000 ).substring( 1 ));
	}
}
