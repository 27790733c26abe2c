/*
 * Unchecked exception the scatter-gather tools throw for bad input, existing output files and
 * wrapped I/O failures.
 */
package org.tornenex.cga.tools;

public class CGAToolsException extends RuntimeException {

    public CGAToolsException() {
    }

    public CGAToolsException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public CGAToolsException(String msg) {
        super(msg);
    }

    public CGAToolsException(Throwable cause) {
        super(cause);
    }
}
