// Stand-in for the SUNMI printer service's interface, which no registry serves: only the methods
// that SunmiDriver and SunmiPrinterManager call, in the argument types of those calls. The drivers
// pass no callback, so the callback argument is a plain binder.
package woyou.aidlservice.jiuiv5;

interface IWoyoService {
    void printerInit(IBinder callback);
    void setAlignment(int alignment, IBinder callback);
    void setFontSize(int fontSize, IBinder callback);
    void printText(String text, IBinder callback);
    void lineWrap(int lines, IBinder callback);
    void cutPaper(IBinder callback);
}
