/*
 * Encodes and decodes inter-process command messages carried as the payload of a BufferEntry
 * record. setData lays out an ignore flag, source, destination, name length, command name,
 * argument count and then each argument as type, two-byte length and data, and hands the result to
 * BufferEntry.setData, which prepends the 12-byte header. The two parse methods let BufferEntry
 * read that header, then walk the same layout from DATA_POS to fill the public fields.
 * InterProcessConnection writes these entries to its socket and reads them back on its reader
 * thread.
 */
package com.dallelor.EmbeddedHelpers.InterProcess;

import com.fenlavan.system.ArrayUtils;
import com.dallelor.EmbeddedHelpers.Immutable.BufferEntry;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class InterProcessEntry extends BufferEntry
{
	/**
	 * These offsets are relative to the payload, which starts at DATA_POS inside m_bytes once the
	 * header is added.
	 */
	public static final int IGNORE_POS = 0;
	public static final int SOURCE_POS = 1;
	public static final int DEST_POS = 5;
	public static final int COMMAND_NAME_LEN_POS = 9;
	public static final int COMMAND_NAME_POS = 10;

	/**
	 * True only when the payload's first byte is 1; setData always writes 0 there.
	 */
	public boolean m_ignored     = false;

	public int m_source;
	public int m_dest;
	public String m_commandName;
	public int m_argumentCount;
	public InterProcessArgument[] m_arguments;

	/**
	 * Default constructor
	 */
	public InterProcessEntry()
	{
		super();
	}

	/**
	 * Constructor with a source and destination
	 *
	 * @param source  Sender identifier
	 * @param dest    Recipient identifier
	 */
	public InterProcessEntry( int source, int dest )
	{
		super();
		m_source = source;
		m_dest = dest;
	}

	/**
	 * Build the byte array from its individual parts
	 *
	 * @param commandName  The name of the command
	 * @param args         The arguments for the command
	 */
	public void setData( String commandName, InterProcessArgument[] args )
		throws Exception
	{
		// The fixed part is 11 bytes (ignore flag 1, source 4, destination 4, name length 1,
		// argument count 1) plus the name. For example, "ping" with one INTEGER argument gives 11
		// + 4 + (3 + 4) = 22 payload bytes, so m_size becomes 34 after the header.
		int dataSize = 1 + (SOURCE_POS - IGNORE_POS) + (DEST_POS - SOURCE_POS) + (COMMAND_NAME_LEN_POS - DEST_POS) + 1 + commandName.length();

		for ( int i = 0; i < args.length; i++ )
		{
			// Each argument needs one type byte and a two-byte length ahead of its data.
			dataSize += 1 + 2 + args[i].getLength();
		}

		byte[] bytes = new byte[dataSize];

		bytes[0] = 0;
		ArrayUtils.setInt( bytes, SOURCE_POS, m_source );
		ArrayUtils.setInt( bytes, DEST_POS, m_dest );

		int commandNameLength = commandName.length();

		m_commandName = commandName;
		bytes[COMMAND_NAME_LEN_POS] = (byte) commandNameLength;

		int pos = COMMAND_NAME_POS;

		ArrayUtils.arraycopy( commandName.getBytes(), 0, bytes, pos, commandNameLength );
		pos += commandNameLength;
		m_argumentCount = args.length;
		bytes[pos++] = (byte) m_argumentCount;
		m_arguments = new InterProcessArgument[m_argumentCount];

		for ( int i = 0; i < m_argumentCount; i++ )
		{
			m_arguments[i] = args[i];
			bytes[pos++] = args[i].getType();
			int len = args[i].getLength();
			ArrayUtils.setShort( bytes, pos, (short) len );
			pos += 2;
			ArrayUtils.arraycopy( args[i].getBytes(), 0, bytes, pos, len );
			pos += len;
		}

		// BufferEntry stamps the current time and prepends the marker, length, timestamp and event
		// type.
		super.setData( bytes );
	}

	/**
	 * Parse a message from a InputStream
	 *
	 * @param dis  InputStream to parse
	 */
	public void parse(DataInputStream dis)
		throws EOFException, IOException
	{
		super.parse( dis );

		if ( m_size == 0 ) return;

		// Decoding starts after the 12-byte BufferEntry header, so every read is offset by
		// DATA_POS.
		int pos = DATA_POS;

		try
		{
			m_ignored = m_bytes[pos++] == 1;
			m_source = ArrayUtils.getInt( m_bytes, pos );
			pos += 4;
			m_dest = ArrayUtils.getInt( m_bytes, pos );
			pos += 4;

			int commandNameLength = m_bytes[pos++];

			m_commandName = new String( m_bytes, pos, commandNameLength );
			pos += commandNameLength;
			m_argumentCount = m_bytes[pos++];
			m_arguments = new InterProcessArgument[m_argumentCount];

			for ( int i = 0; i < m_argumentCount; i++ )
			{
				m_arguments[i] = new InterProcessArgument();
				m_arguments[i].parse( m_bytes, pos );
				// Skips the three-byte type and length prefix plus the argument's data to reach
				// the next argument.
				pos += (3 + m_arguments[i].getLength());
			}
		}
		catch (Exception ex)
		{
			// A malformed payload leaves m_size at 0, the same failure marker the early return
			// above checks for.
			m_size = 0;
			System.out.println("Buffer Entry Parse " + m_bytes.length + " bytes");
			ex.printStackTrace();
		}
	}

	public void parse(byte[] bytes)
		throws Exception
	{
		super.parse( bytes );

		// BufferEntry.parse(byte[]) reports a bad header by setting m_size to 0, so payload
		// decoding is skipped.
		if ( m_size == 0 ) return;

		int pos = DATA_POS;

		try
		{
			m_ignored = bytes[pos++] == 1;
			m_source = ArrayUtils.getInt( bytes, pos );
			pos += 4;
			m_dest = ArrayUtils.getInt( bytes, pos );
			pos += 4;

			int commandNameLength = bytes[pos++];

			m_commandName = new String( bytes, pos, commandNameLength );
			pos += commandNameLength;
			m_argumentCount = bytes[pos++];
			m_arguments = new InterProcessArgument[m_argumentCount];

			for ( int i = 0; i < m_argumentCount; i++ )
			{
				m_arguments[i] = new InterProcessArgument();
				m_arguments[i].parse( bytes, pos );
				pos += (3 + m_arguments[i].getLength());
			}
		}
		catch (Exception ex)
		{
			m_size = 0;
			System.out.println("Buffer Entry Parse " + bytes.length + " bytes");
			ex.printStackTrace();
		}
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append( "InterProcessCommEntry - [" );
		sb.append( "From=" );
		sb.append( m_source );
		sb.append( ",To=" );
		sb.append( m_dest );
		sb.append( ",Address=0x" );
		// Adding 0x10000 and dropping the first hex digit pads the address to four digits: 0x2a
		// becomes "1002a" and then "002a".
		sb.append( Long.toHexString( m_immutableBufferAddress + 0x10000 ).substring( 1 ) );
		sb.append( ",CommandName=" );
		sb.append( m_commandName );
		sb.append( ",ArgumentCount=" );
		sb.append( m_argumentCount );
		sb.append( ",Arguments={" );

		for ( int i = 0; i < m_argumentCount; i++ )
		{
			if ( i > 0 ) sb.append( "," );
			sb.append( m_arguments[i].getValue().toString() );
		}

		sb.append( "}]" );

		return( sb.toString() );
	}
}
