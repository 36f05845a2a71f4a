package com.fenlavan.system;

/**
 * This class provides methods for accessing and manipulating
 * array objects
 *
 */

public class ArrayUtils {

	/* This class is just for simple array manipulation.
	 *    All of its methods are static.
	 */

	//No constructor By setting this to private we make the only
	//non-private members the static members
	private ArrayUtils() {} 

	/**  
	 *  Copies an array from the specified source array, beginning at the 
	 *  specified position, to the specified position of the destination array.
	 *  
	 *  @param  src_arr	    the source array
	 *  @param  src_pos	    starting position in the source array
	 *  @param  dst_arr	    the destination array
	 *  @param  dst_pos	    starting position in the destination data
	 *  @param  len	    the number of array elements to be copied
	 *  
	 *  @return Number of bytes moved
	 */
	public static int arraycopy( Object src_arr, int src_pos, Object dst_arr, 
				     int dst_pos, int len) {
	  // Every method here only forwards to com.dallelor.system.ArrayUtils, so bounds, null and
	  // overlap behaviour are whatever that class does; this wrapper adds no checks of its own.
	  return com.dallelor.system.ArrayUtils.arraycopy(src_arr,src_pos,dst_arr,
	      dst_pos,len);
	}


	/**  
	 *  Routine to copy the contents of one array to another array of a
	 *  different element type
	 *  
	 *  @param  fromArr   	array to copy from
	 *  @param  fromPos 	position in fromArr to start at
	 *  @param  toArr    	array to copy to
	 *  @param  toPos    	position in array to start at
	 *  @param  len	        Number of elements to copy
	 */
	public static void arrayCopyUnequal(Object fromArr, int fromPos, 
					    Object toArr, int toPos, int len) {
	  // Unlike arraycopy, the two arrays may have different element types; how a value is
	  // converted between them is decided by the forwarded call.
	  com.dallelor.system.ArrayUtils.arrayCopyUnequal(fromArr,fromPos,toArr,
	      toPos,len);
	}


	/**  
	 *  Compares the contents of two arrays.  offset1, offset2 and len
	 *  define which portion of the two arrays need be compared.  The first array
	 *  is compared from offset1, and the second array from offset2, for len
	 *  elements.  If this range on both arrays contain the exact same bytes,
	 *  this method will return true.  Otherwise, a false is returned.
	 *  
	 *  @param  array1   	first array to compare
	 *  @param  offset1 	position in first array to begin compare
	 *  @param  array2    	second array to compare
	 *  @param  offset2    	position in second array to begin compare
	 *  @param  len		total length to compare
	 *  
	 *  @return true for the two array segments have equal values, false otherwise
	 */
	public static boolean arrayComp(Object array1, int offset1,
					Object array2, int offset2, int len) {
	  // Offsets and len apply to both arrays at once, so each array must hold offset plus len
	  // elements for the compare to cover the whole range.
	  return com.dallelor.system.ArrayUtils.arrayComp(array1,offset1,array2,
	      offset2,len);
	}



	/**  
	 *  Routine to initialize a byte array with a value.  This method
	 *  is functionally equivilent to java.util.Arrays.fill.
	 *  
	 *  @param  thisArray   	array to initialize the value of
	 *  @param  fromIndex 	position to begin fill
	 *  @param  toIndex	    	position to end fill
	 *  @param  fillValue	value to assign
	 */
	public static void arrayFill(byte[] thisArray, int fromIndex, int toIndex, byte fillValue) {
	  // toIndex is passed through unchanged; EmbeddedBase fills INFO from 1 to INFO.length - 1 to
	  // keep both bracket bytes, so toIndex is used there as an exclusive end.
	  com.dallelor.system.ArrayUtils.arrayFill(thisArray,fromIndex,toIndex,
	      fillValue);
	}

	/**  
	 *  Set a short ( 16 Bit ) in a byte array.  This method will write an 
	 *  Endian swapped 16 bit value into a byte array.
	 *  
	 *  @param  thisArray   	array to set data in
	 *  @param  offset 	    	position position to begin writing
	 *  @param  data	    	data to write to array
	 *  
	 *  @return The modified byte array 
	 */
	public static byte[] setShort(byte[] thisArray, int offset, short data) {
	  // Writes into thisArray itself and returns that same array, so calls can be chained; two
	  // bytes starting at offset are written.
	  return com.dallelor.system.ArrayUtils.setShort(thisArray,offset,data);
	}

	/**  
	 *  Set a 32 bit value in a byte array.  This method will write an 
	 *  Endian swapped 32 bit value into a byte array.
	 *  
	 *  @param  thisArray   	array to set data in
	 *  @param  offset 	    	position position to begin writing
	 *  @param  data	    	data to write to array
	 *  
	 *  @return The modified byte array 
	 */
	public static byte[] setInt(byte[] thisArray, int offset, int data) {
	  // Four bytes starting at offset are written in swapped order; the array must hold offset
	  // plus 4 bytes.
	  return com.dallelor.system.ArrayUtils.setInt(thisArray,offset,data);
	}

	/**
	 *  Set a 64 bit value in a byte array. This method will write an 
	 *  Endian swapped 64 bit value int a byte array.
	 *  
	 *  @param  thisArray   	array to set data in
	 *  @param  offset 	    	position position to begin writing
	 *  @param  data	    	data to write to array
	 *  
	 *   @return A modified byte array 
	 */
	public static byte[] setLong(byte[] thisArray, int offset, long data) {
	  // Eight bytes starting at offset are written in swapped order; the array must hold offset
	  // plus 8 bytes.
	  return com.dallelor.system.ArrayUtils.setLong(thisArray,offset,data);
	}

	/**  
	 *  Get a 16 bit value from an array.  This method will extract an 
	 *  Endian swapped 16 bit value from a byte array location.
	 *  
	 *  @param  thisArray   	array to get data from
	 *  @param  offset 	    	position position to begin extracting
	 *  
	 *  @return The 16 bit value from the array
	 */
	public static short getShort(byte[] thisArray, int offset) {
	  // The reverse of setShort: reading back what setShort wrote at the same offset yields the
	  // original value.
	  return com.dallelor.system.ArrayUtils.getShort(thisArray,offset);
	}

	/**  
	 *  Get a 32 bit value from an array. This method will extract an 
	 *  Endian swapped 32 bit value from a byte array location.
	 *  
	 *  @param  thisArray   	array to get data from
	 *  @param  offset 	    	position position to begin extracting
	 *  
	 *  @return The 32 bit value from the array
	 */
	public static int getInt(byte[] thisArray, int offset) {
	  // The reverse of setInt; reads four bytes starting at offset.
	  return com.dallelor.system.ArrayUtils.getInt(thisArray,offset);
	}

	/**
	 *  Get a 64 bit value from an array. This method will extract an
	 *  Endian swapped 64 bit value from a byte array location.
	 *
	 *  @param  thisArray      array to get data from
	 *  @param  offset         position to begin extracting
	 *
	 *  @return The 64 bit value from the array
	 */
	public static long getLong(byte[] thisArray, int offset) {
	  // The reverse of setLong; reads eight bytes starting at offset.
	  return com.dallelor.system.ArrayUtils.getLong(thisArray,offset);
	}

	/**  
	 *  Swap the Endian-ness of a short.  Java always sees the world as
	 *  BigEndian data, this method will swap the endian-ness of the short value.
	 *  If the value is LittleEndian, it will be returned as BigEndian, and vice 
	 *  versa.
	 *  
	 *  @param  value	    	Short data to swap endian on
	 *  
	 *  @return A 16 bit endian swapped value
	 */
	public static short swapEndian(short value) {
	  // Applying the swap twice gives back the original value, so the same call converts in either
	  // direction.
	  return com.dallelor.system.ArrayUtils.swapEndian(value);
	}
	

	/**  
	 *  Swap the Endian-ness of a 32 bit value.  Java always sees the world as
	 *  BigEndian data, this method will swap the endian-ness of the 32 bit value.
	 *  If the value is LittleEndian, it will be returned as BigEndian, and vice 
	 *  versa.
	 *  
	 *  @param  value	    	32 bit value to swap endian on
	 *  
	 *  @return A 32 bit endian swapped value
	 */
	public static int swapEndian(int value) {
	  // The int overload is picked by the argument type; a short argument goes to the short
	  // version instead.
	  return com.dallelor.system.ArrayUtils.swapEndian(value);
	}
	

	/**  
	 *  Swap the Endian-ness of a 64 bit value.  Java always sees the world as
	 *  BigEndian data, this method will swap the endian-ness of the 64 bit value.
	 *  If the value is LittleEndian, it will be returned as BigEndian, and vice 
	 *  versa.
	 *  
	 *  @param  value	    	64 bit value to swap endian on
	 *  
	 *  @return A 64 bit endian swapped value
	 */
	public static long swapEndian(long value) {
	  // The long overload swaps all eight bytes of the value.
	  return com.dallelor.system.ArrayUtils.swapEndian(value);
	}

}
