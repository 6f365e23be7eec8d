package standins;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.imin.printerservice.IIminPrinterService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Shadows;

import woyou.aidlservice.jiuiv5.IWoyoService;

/**
 * Stand-in for the printer services of SUNMI and iMin terminals (the device): binders of the two
 * service interfaces that keep every call as a readable line ("align 1", "size 28",
 * "text Order #1042", "feed 4", "cut"), handed to the app's bindService under Robolectric.
 */
public final class PrinterServiceStandIn {

    public final List<String> lines = new ArrayList<>();

    private synchronized void record(String line) { lines.add(line); }

    /** Keeps each printed line; the line feed that ends the text ends its last line. */
    private void text(String text) {
        // Text breaks only at line feeds, with no wrapping at paper width; an empty string still
        // gives one empty "text " line.
        String lines = text.endsWith("\n") ? text.substring(0, text.length() - 1) : text;
        for (String line : lines.split("\n", -1)) record("text " + line);
    }

    /** Binds a new SUNMI stand-in to the intent SunmiDriver and SunmiPrinterManager bind. */
    public static PrinterServiceStandIn bindSunmi(Application app) {
        PrinterServiceStandIn printer = new PrinterServiceStandIn();
        // No method calls back through its callback binder, whereas the device services report
        // results through the callback they are given.
        bind(app, "woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyoService", new IWoyoService.Stub() {
            @Override public void printerInit(IBinder callback) { printer.record("init"); }
            @Override public void setAlignment(int alignment, IBinder callback) { printer.record("align " + alignment); }
            @Override public void setFontSize(int fontSize, IBinder callback) { printer.record("size " + fontSize); }
            @Override public void printText(String text, IBinder callback) { printer.text(text); }
            @Override public void lineWrap(int lines, IBinder callback) { printer.record("feed " + lines); }
            @Override public void cutPaper(IBinder callback) { printer.record("cut"); }
        });
        return printer;
    }

    /** Binds a new iMin stand-in to the intent IminDriver binds. */
    public static PrinterServiceStandIn bindImin(Application app) {
        PrinterServiceStandIn printer = new PrinterServiceStandIn();
        bind(app, "com.imin.printerservice", "com.imin.printer.IminPrintService", new IIminPrinterService.Stub() {
            @Override public void printerInit(IBinder callback) { printer.record("init"); }
            @Override public void setAlignment(int alignment, IBinder callback) { printer.record("align " + alignment); }
            @Override public void setFontSize(int fontSize, IBinder callback) { printer.record("size " + fontSize); }
            @Override public void printText(String text, IBinder callback) { printer.text(text); }
            @Override public void lineWrap(int lines, IBinder callback) { printer.record("feed " + lines); }
            @Override public void fullCut(IBinder callback) { printer.record("cut"); }
        });
        return printer;
    }

    private static void bind(Application app, String pkg, String action, IBinder binder) {
        Intent intent = new Intent().setPackage(pkg).setAction(action);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(pkg, action), binder);
    }
}
