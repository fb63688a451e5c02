/*
 * Holds one eagerly created shared instance; the private constructor blocks other instances.
 */
package com.melvivan.flameboss;

public class TcpClientData {
    private static final TcpClientData ourInstance = new TcpClientData();

    public static TcpClientData getInstance() { return ourInstance; }

    private TcpClientData() { }

}
