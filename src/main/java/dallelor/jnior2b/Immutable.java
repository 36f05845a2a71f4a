package dallelor.jnior2b;

import java.io.IOException;

/**
 * Wraps one com.dallelor.system.Immutable and makes each call synchronized on this wrapper, so
 * calls through the same wrapper never overlap.
 */
public class Immutable
{
	/**
	 * Every open, read and write below goes through this single instance; open() must come before
	 * the read and write calls use it.
	 */
	com.dallelor.system.Immutable _immutableInstance =
		new com.dallelor.system.Immutable();

	public synchronized boolean exists(String identifier)
	{
		return _immutableInstance.exists(identifier);
	}

	public synchronized void open(String identifier) throws IOException
	{
		_immutableInstance.open(identifier);
	}

	public synchronized void close()
	{
		_immutableInstance.close();
	}

	public synchronized boolean isOpen()
	{
		return _immutableInstance.isOpen();
	}

	public synchronized void create(String identifier, int size)
		throws IOException
	{
		_immutableInstance.create(identifier, size);
	}

	public synchronized void remove(String identifier)
	{
		// Calls the static remove on the system class by identifier, so it does not use or change
		// what this wrapper has open.
		com.dallelor.system.Immutable.remove(identifier);
	}

	public synchronized void write(int address, int value) throws IOException
	{
		_immutableInstance.write(address, value);
	}

	public synchronized void writeBytes(int address,
		byte[] array, int offset, int count) throws IOException
	{
		_immutableInstance.writeBytes(address, array, offset, count);
	}

	public synchronized int read(int address) throws IOException
	{
		return _immutableInstance.read(address);
	}

	public synchronized void readBytes(int address,
		byte[] array, int offset, int count) throws IOException
	{
		_immutableInstance.readBytes(address, array, offset, count);
	}


	/**
	 * Scratch buffer of this wrapper, so the synchronized methods of this instance guard it.
	 */
	private byte[] writeshort = new byte[2];

	/**
	 Writes a short value to the Immutable at a specified address.
	 A short value is stored using two sequential bytes.
	 @param address
	 Specifies the memory location on the Immutable to write the value.
	 @param value
	 Specifies the value to be written to the immutable at the specified
	 address.
	 @throws IOException
	 An IOException is thrown if the actual write operation fails.
	**/
	public synchronized void writeShort(int address, short value)
		throws IOException
	{
		com.dallelor.system.ArrayUtils.setShort(writeshort, 0, value);
		// Occupies address and address + 1; the byte order is whatever ArrayUtils.setShort uses,
		// and readShort must use the matching getShort.
		this.writeBytes(address, writeshort, 0, 2);
	}

	/**
	 * Scratch buffer of this wrapper, sized for the two bytes of a short.
	 */
	private byte[] readshort = new byte[2];

	/**
	 Reads a short value from the Immutable stored at a specified address.
	 A short value is stored using two sequential bytes.
	 @param address
	 Specifies the memory location on the Immutable to read the value.
	 @throws IOException
	 An IOException is thrown if the actual read operation fails.
	**/
	public synchronized short readShort(int address)
		throws IOException
	{
		this.readBytes(address, readshort, 0, 2);
		// Decoded only after readBytes has filled both bytes; if readBytes throws, this line is
		// not reached.
		return com.dallelor.system.ArrayUtils.getShort(readshort, 0);
	}
	
	/**
	 * Scratch buffer of this wrapper, sized for the four bytes of an int.
	 */
	private byte[] writeint = new byte[4];

	/**
	 Writes a int value to the Immutable at a specified address.
	 A int value is stored using four sequential bytes.
	 @param address
	 Specifies the memory location on the Immutable to write the value.
	 @param value
	 Specifies the value to be written to the immutable at the specified
	 address.
	 @throws IOException
	 An IOException is thrown if the actual write operation fails.
	**/
	public synchronized void writeInt(int address, int value)
		throws IOException
	{
		com.dallelor.system.ArrayUtils.setInt(writeint, 0, value);
		// Occupies address through address + 3; for example, address 10 covers bytes 10 to 13.
		this.writeBytes(address, writeint, 0, 4);
	}

	private byte[] readint = new byte[4];

	/**
	 Reads a int value from the Immutable stored at a specified address.
	 A int value is stored using four sequential bytes.
	 @param address
	 Specifies the memory location on the Immutable to read the value.
	 @throws IOException
	 An IOException is thrown if the actual read operation fails.
	**/
	public synchronized int readInt(int address)
		throws IOException
	{
		this.readBytes(address, readint, 0, 4);
		return com.dallelor.system.ArrayUtils.getInt(readint, 0);
	}
	
	/**
	 * Scratch buffer of this wrapper, sized for the eight bytes of a long.
	 */
	private byte[] writelong = new byte[8];

	/**
	 Writes a long value to the Immutable at a specified address.
	 A long value is stored using eight sequential bytes.
	 @param address
	 Specifies the memory location on the Immutable to write the value.
	 @param value
	 Specifies the value to be written to the immutable at the specified
	 address.
	 @throws IOException
	 An IOException is thrown if the actual write operation fails.
	**/
	public synchronized void writeLong(int address, long value)
		throws IOException
	{
		com.dallelor.system.ArrayUtils.setLong(writelong, 0, value);
		// Occupies address through address + 7; for example, address 16 covers bytes 16 to 23.
		this.writeBytes(address, writelong, 0, 8);
	}

	private byte[] readlong = new byte[8];

	/**
	 Reads a long value from the Immutable stored at a specified address.
	 A long value is stored using eight sequential bytes.
	 @param address
	 Specifies the memory location on the Immutable to read the value.
	 @throws IOException
	 An IOException is thrown if the actual read operation fails.
	**/
	public synchronized long readLong(int address)
		throws IOException
	{
		this.readBytes(address, readlong, 0, 8);
		return com.dallelor.system.ArrayUtils.getLong(readlong, 0);
	}

	
	/**
	 Returns the size (in bytes) of the Immutable.
	 @throws IOException
	 An IOException is thrown if the operation fails.
	**/
	public synchronized int size()
		throws IOException
	{
		return _immutableInstance.size();
	}
}
