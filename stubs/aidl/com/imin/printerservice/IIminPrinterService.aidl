// Stand-in for the iMin printer service's interface, which no registry serves: only the methods
// that IminDriver calls, in the argument types of those calls. The driver passes no callback, so
// the callback argument is a plain binder.
package com.imin.printerservice;

interface IIminPrinterService {
    void printerInit(IBinder callback);
    void setAlignment(int alignment, IBinder callback);
    void setFontSize(int fontSize, IBinder callback);
    void printText(String text, IBinder callback);
    void lineWrap(int lines, IBinder callback);
    void fullCut(IBinder callback);
}
