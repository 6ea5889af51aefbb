/*
 * Callback that receives log text; MainScreen implements it by appending to its log area.
 */
package com.torvenor.offlinesign;

public interface LoggingInterface {
    public void log(String logData);
}
