/*
 * An unchecked exception carrying a message, an optional cause and an optional second string,
 * identifyMsg, which is kept beside the message and read back through its getter.
 */
package com.fy.basejar.exception;

public class ToolException extends RuntimeException {
    private static final long serialVersionUID = -5865722099149894136L;

    /**
     * Null whenever one of the constructors without an identifyMsg argument was used.
     */
    private final String identifyMsg;

    public ToolException(String msg) {
        this(msg, null, null);
    }

    public ToolException(String msg, Throwable e) {
        this(msg, null, e);
    }

    public ToolException(String msg, String identifyMsg) {
        this(msg, identifyMsg, null);
    }

    public ToolException(String msg, String identifyMsg, Throwable e) {
        super(msg, e);
        this.identifyMsg = identifyMsg;
    }

    public String getIdentifyMsg() {
        return identifyMsg;
    }
}
