package com.lanveria.customer.service.main;

public class PersistenceException extends Exception {

    /**
     * Fixed so serialized instances keep their identity when the class changes.
     */
    private static final long serialVersionUID = 5326458803268855071L;
    /**
     * Constructs an instance of <code>PersistenceException</code>
     * with the specified detail message.
     * @param msg the detail message.
     */
    public PersistenceException(String msg) {
        super(msg);
    }
}
