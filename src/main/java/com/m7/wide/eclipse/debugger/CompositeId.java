/*
 * Encodes a list of strings in one string and parses it back. toString writes each part as its
 * length, ':' and its text. fromString reads a decimal length up to the next colon and then takes
 * exactly that many characters, so parts may contain colons or digits. The constructor stores the
 * given array itself.
 */
package com.m7.wide.eclipse.debugger;

import java.util.ArrayList;
import java.util.List;

/**
 * An id made of several string parts, kept in one string. Each part is written as its length, a
 * colon and the part itself, so parts may hold any character: {"tomcat5", "42"} becomes
 * "7:tomcat52:42".
 */
public class CompositeId
{
    /** The parts, in order. */
    private String[] mParts;

    /**
     * Creates an id of the given parts.
     *
     * @param parts the parts, in order
     */
    public CompositeId(String[] parts)
    {
        mParts = parts;
    }

    /**
     * Reads an id written by {@link #toString()}. Text that does not follow that form ends the
     * reading, and the parts read up to there make the id.
     *
     * @param idString the id as a string
     * @return the id
     */
    public static CompositeId fromString(String idString)
    {
        List parts = new ArrayList();
        int index = 0;
        // Each pass reads one part, and index moves to the end of the part just read.
        while (index < idString.length())
        {
            int colon = idString.indexOf(':', index);
            if (colon < 0)
            {
                break;
            }
            int length;
            try
            {
                // Example "7:tomcat52:42": at index 0 the colon is at 1, the length is 7 and the
                // end is 9, giving "tomcat5". At index 9 the colon is at 10, the length is 2 and
                // the end is 13, giving "42".
                length = Integer.parseInt(idString.substring(index, colon));
            }
            catch (NumberFormatException e)
            {
                break;
            }
            int end = colon + 1 + length;
            // A negative length, or one that runs past the end, stops the reading, and the parts
            // read so far are kept.
            if (length < 0 || end > idString.length())
            {
                break;
            }
            parts.add(idString.substring(colon + 1, end));
            index = end;
        }
        return new CompositeId((String[]) parts.toArray(new String[parts.size()]));
    }

    /**
     * Returns the number of parts.
     *
     * @return the part count
     */
    public int getPartCount()
    {
        return mParts.length;
    }

    /**
     * Returns one part.
     *
     * @param index the index of the part, from 0
     * @return the part
     */
    public String get(int index)
    {
        return mParts[index];
    }

    /**
     * Returns the id as a string that {@link #fromString(String)} reads back.
     *
     * @return the id as a string
     */
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < mParts.length; i++)
        {
            // String.length counts chars, matching the substring arithmetic in fromString. An
            // empty part is written as "0:".
            buf.append(mParts[i].length());
            buf.append(':');
            buf.append(mParts[i]);
        }
        return buf.toString();
    }
}
