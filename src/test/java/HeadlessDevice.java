/*
 * Builds the emulator that every test shares, with no window. `init` boots it only once, guarded
 * by the `emulator` field. `startMIDlet` always boots again with JAD arguments and then starts the
 * named MIDlet. `boot` supplies a context whose display, input, fonts and resources the emulator
 * asks for. It puts the in-memory record store option at the front of whatever arguments it is
 * given.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Sets up MicroEmulator's default device with no display, so images, graphics and canvases work
 * in tests, or starts a MIDlet on it as the emulator does; record stores are kept in memory.
 */
public class HeadlessDevice {
  /**
   * Null until the first boot. `init` treats a non-null value as "already booted", and the
   * emulator it holds owns the in-memory record stores.
   */
  public static Common emulator;

  public static synchronized void init ( ) {
    // A second call keeps the same emulator, so records written by one GameDriver stay readable by
    // a later one in the same JVM.
    if (emulator == null) boot (new ArrayList ( ));
  }

  /**
   * Starts the MIDlet with the JAD properties of snake.jad.
   */
  public static void startMIDlet (String midletClass) {
    // The options come first and the MIDlet class name last. `boot` then prepends the record store
    // option, giving --rms memory --propertiesjad snake.jad and the class.
    List args = new ArrayList ( );
    args.add ("--propertiesjad");
    args.add ("snake.jad");
    args.add (midletClass);
    boot (args);
    emulator.initMIDlet (true);
  }

  private static void boot (List args) {
    // Set before the context below creates the J2SE display and font manager.
    System.setProperty ("java.awt.headless", "true");
    EmulatorContext context = new EmulatorContext ( ) {
      DisplayComponent display = new NoUiDisplayComponent ( );
      InputMethod input = new J2SEInputMethod ( );
      DeviceDisplay deviceDisplay = new J2SEDeviceDisplay (this);
      FontManager fonts = new J2SEFontManager ( );

      public DisplayComponent getDisplayComponent ( ) {
        return display;
      }

      public InputMethod getDeviceInputMethod ( ) {
        return input;
      }

      public DeviceDisplay getDeviceDisplay ( ) {
        return deviceDisplay;
      }

      public FontManager getDeviceFontManager ( ) {
        return fonts;
      }

      // A name without a leading slash is resolved against HeadlessDevice's package, which is the
      // default package here, so it resolves from the classpath root.
      public InputStream getResourceAsStream (String name) {
        return HeadlessDevice.class.getResourceAsStream (name);
      }

      // Returns false: no platform request is ever carried out.
      public boolean platformRequest (String url) {
        return false;
      }
    };
    emulator = new Common (context);
    // Inserted at index 0 and 1 so the option pair precedes any arguments the caller already put
    // in the list.
    args.add (0, "--rms");
    args.add (1, "memory");
    emulator.initParams (args, new DeviceEntry ("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
  }
}
