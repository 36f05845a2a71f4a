package com.dallelor.TaskManager.externals;

import com.fenlavan.system.ArrayUtils;
import com.dallelor.EmbeddedHelpers.Base.EmbeddedBase;

import java.io.IOException;
import java.util.Vector;

/**
 * Base for one external device: holds the address, the last device block read and whether it
 * changed between the last two reads.
 */
public abstract class ExternalModuleInfo
{
    protected final String _addressString;

    protected final long _address;

    /**
     * Stays null until the first refreshDevice call, so subclass getValue calls depend on a prior
     * refresh.
     */
    protected byte[] _deviceBlock;

    private byte[] _prevDeviceBlock = null;

    private boolean _hasDeviceChanged;

    /**
     * Public and mutable; nothing in this class reads or notifies it.
     */
    public final Vector Listeners = new Vector();

    /**
     * Subclass constructor
     * 
     * @param addressString
     *            the address generally used by the JaniOS API
     */
    public ExternalModuleInfo(String addressString)
    {
        _addressString = addressString;

        // An address string that is null or not exactly 16 characters yields an address of 0.
        _address = parseHex(addressString);
    }

    /**
     * Refreshes the values contained in the device.
     * 
     * @throws IOException
     *             if there is an IO error
     */
    public void refreshDevice() throws IOException
    {
        // read the device block
        _deviceBlock = EmbeddedBase.BASE.m_jnioros.readDeviceBlock(_address);

        // determine if the device has changed
        _hasDeviceChanged = false;

        // verify pre-existence of a previous read
        if (null != _prevDeviceBlock)
        {
            // test if the data array is the same or not
            _hasDeviceChanged = !ArrayUtils.arrayComp(_deviceBlock, 0, _prevDeviceBlock, 0, _deviceBlock.length);
        }

        // remember this block for the next comparison
        _prevDeviceBlock = _deviceBlock;
    }

    /**
     * Helper method that parses a hex string into a long.
     * 
     * @param s
     *            a 16 digit hexadecimal string.
     * @return the long value represented by the hexadecimal string; if the
     *         string is null or not 16 digits, 0 is returned.
     */
    protected long parseHex(String s)
    {
        // check if we have a real string
        if (null == s || 16 != s.length())
            return 0;

        // parse into two int segments
        long l = Long.parseLong(s.substring(0, 8), 16);
        // The high 8 hex digits fill the upper 32 bits, for example "0000000100000002" gives
        // 0x0000000100000002.
        l <<= 32;
        // Each half is parsed as a long, so "FFFFFFFF" halves do not overflow the way an int parse
        // would.
        l += Long.parseLong(s.substring(8), 16);

        // return the full long
        return l;
    }

    /**
     * Get the external device as a string.
     * 
     * @return the hexidecimal address of the external device converted to a
     *         string
     */
    public String getAddressString()
    {
        return _addressString;
    }

    /**
     * Get the external device address generally returned by the JaniOS API.
     * 
     * @return the address of the external device
     */
    public long getAddress()
    {
        return _address;
    }

    /**
     * Returns the value of the given channel
     * 
     * @param direction
     *            the value direction (i.e. in or out val)
     * @param channel
     *            - the channel on the device
     * @return the value of the channel
     */
    public abstract double getValue(int direction, int channel);

    /**
     * Determines if the device has changed since the last time the device was
     * read.
     * 
     * @return <tt>true</tt> if the device has changed; <tt>false</tt> otherwise.
     */
    public boolean hasDeviceChanged()
    {
        return _hasDeviceChanged;
    }
}
