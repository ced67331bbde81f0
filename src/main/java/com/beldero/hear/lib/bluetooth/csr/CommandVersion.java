/*
 * Maps command codes and scales values according to the protocol version.
 */
package com.beldero.hear.lib.bluetooth.csr;

class CommandVersion
{
    /**
     * Version 3 and above picks the second number, e.g. (2, 3) gives 584 and (-14, 2) gives 667;
     * any other cmd comes back unchanged.
     */
    static int mapCommandForVersion(int cmd, int version)
    {
        if (cmd == 2)
        {
            cmd = 539;
            if (version >= 3)
            {
                cmd = 584;
            }
        }
        if (cmd == -2)
        {
            if (version >= 3)
            {
                cmd = 712;
            }
            else
            {
                cmd = 667;
            }
        }
        if (cmd == -14)
        {
            if (version >= 3)
            {
                cmd = 712;
            }
            else
            {
                cmd = 667;
            }
        }
        return cmd;
    }

    /**
     * Integer division truncates toward zero, so 250 becomes 2 and -250 becomes -2.
     */
    static int scaleValue(int value, boolean divide)
    {
        if (divide)
        {
            value /= 100;
        }
        else
        {
            value *= 100;
        }
        return value;
    }

    /**
     * True only for 712 from version 3 on, or 667 below it, the codes that -2 and -14 map to.
     */
    static boolean isExtendedCommand(int cmd, int version)
    {
        boolean result = false;
        if (version >= 3)
        {
            if (cmd == 712)
            {
                result = true;
            }
        }
        else if (cmd == 667)
        {
            result = true;
        }
        return result;
    }
}
