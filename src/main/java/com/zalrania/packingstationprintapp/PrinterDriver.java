/*
 * Common interface for every print backend; PrinterManager picks one and sends all jobs through
 * it.
 */
package com.zalrania.packingstationprintapp;

// Every hardware driver must implement this contract
public interface PrinterDriver {
    void printThermal(String escposContent);
    void printLabel(String plainContent);
    void destroy();
    boolean isAvailable();
}
