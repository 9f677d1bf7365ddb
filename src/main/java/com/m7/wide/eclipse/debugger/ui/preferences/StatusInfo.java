/*
 * Extends the JDT dialog status with setValid, which maps a validator's ValidInfo onto one of the
 * status severities. This lets field checks and server validators report through the same status.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ValidInfo;

/**
 * The status of the server dialog's fields, which also takes the result of a server
 * configuration's validator.
 */
public class StatusInfo extends org.eclipse.jdt.internal.debug.ui.StatusInfo
{
    /**
     * Creates an OK status.
     */
    public StatusInfo()
    {
    }

    /**
     * Takes over a validator's result: its state becomes the severity and its message the message.
     *
     * @param validInfo the validator's result
     */
    public void setValid(ValidInfo validInfo)
    {
        switch (validInfo.getState())
        {
            case ValidInfo.ERROR:
                setError(validInfo.getMessage());
                break;
            case ValidInfo.WARNING:
                setWarning(validInfo.getMessage());
                break;
            case ValidInfo.INFO:
                setInfo(validInfo.getMessage());
                break;
            // Any state other than ERROR, WARNING or INFO resets the status to OK and drops the
            // message.
            default:
                setOK();
        }
    }
}
