/*
 * Helpers that start LanveTecView2 through main and work it as a user would. start writes the
 * configuration file and returns the new frame once it shows. waitFor polls a condition and is
 * used by every lookup that has to wait, while the searches walk the component tree. Clicks and
 * file picks are posted to the Swing event thread, so a modal dialog never blocks the test thread.
 * The last helpers build S1 records the way the test firmware files hold them, and program or
 * verify flash through USBDevice, which counts as attached while the USB file exists.
 */
package lanvetec;

import static org.junit.jupiter.api.Assertions.*;

import com.icaste.JCommUSB_2_0.USBDevice;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Starts the window as main does and works it the way a user does. */
class Gui {

    static final File USB = new File("target/icbox-usb");
    static final File CONFIG = new File("config/firmware_update.properties");

    static {
        // Set when the class loads, before any USBDevice call reads the property.
        System.setProperty("icbox.usb", USB.getAbsolutePath());
    }

    /** Writes the configuration (none when mp is null), then starts the program. */
    static LanveTecView2 start(String mp, String serial) throws Exception {
        // Deleted first so that, when mp is null, the program starts with no configuration and has
        // to create one.
        CONFIG.delete();
        if (mp != null) {
            CONFIG.getParentFile().mkdirs();
            try (FileWriter out = new FileWriter(CONFIG)) {
                out.write("mp=" + mp + "\nserial=" + serial + "\nlastdir=.\n");
            }
        }
        // Frames that already exist are noted so that a window left over from an earlier test is
        // not returned.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        LanveTecView2.main(new String[0]);
        return waitFor(() -> (LanveTecView2) Arrays.stream(Frame.getFrames())
                .filter(f -> f instanceof LanveTecView2 && f.isShowing() && !before.contains(f))
                .findFirst().orElse(null));
    }

    static Properties config() throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(CONFIG)) {
            p.load(in);
        }
        return p;
    }

    static void plug(boolean in) throws Exception {
        if (in) {
            USB.createNewFile();
        } else {
            USB.delete();
        }
    }

    /** A private field of the window, for the rules tests and for cleaning up. */
    static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s; both null and Boolean.FALSE mean "not yet", so
     * the same helper waits for objects and for true.
     */
    static <T> T waitFor(Supplier<T> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        // fail throws, so a timeout ends the test with "timed out"; its generic return type lets
        // it be returned as T.
        return fail("timed out");
    }

    /**
     * Depth first, with each component listed before its children, so one returns the first match
     * in that order.
     */
    static <T extends Component> List<T> all(Container c, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    static <T extends Component> T one(Container c, Class<T> type) {
        return all(c, type).get(0);
    }

    static AbstractButton button(Container c, String text) {
        return all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null);
    }

    /** Waits for a label whose text starts with the given text. */
    static JLabel label(Container c, String text) throws Exception {
        return waitFor(() -> all(c, JLabel.class).stream()
                .filter(l -> l.getText() != null && l.getText().startsWith(text)).findFirst().orElse(null));
    }

    static void click(AbstractButton button) {
        // invokeLater rather than invokeAndWait, because a click that opens a modal dialog would
        // otherwise hold the test thread until the dialog closes.
        SwingUtilities.invokeLater(button::doClick);
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    /** Waits for the dialog with this title, presses the option and returns the message shown. */
    static String answer(String title, String option) throws Exception {
        JDialog dialog = dialog(title);
        JOptionPane pane = one(dialog, JOptionPane.class);
        click(button(dialog, option));
        // The pane was taken before the click, so its message can still be read after the dialog
        // has closed.
        waitFor(() -> !dialog.isShowing());
        return pane.getMessage().toString();
    }

    static JDialog dialog(String title) throws Exception {
        return waitFor(() -> (JDialog) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
                .findFirst().orElse(null));
    }

    /** Clicks "Abrir arquivo" and picks the file in the open dialog. */
    static void openFile(LanveTecView2 window, File file) throws Exception {
        click(button(window, "Abrir arquivo"));
        JFileChooser chooser = one(dialog("Abrir Arquivo"), JFileChooser.class);
        // Runs on the event thread while the modal open dialog is showing; approving it returns
        // the file to the window.
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    static File firmware() {
        return new File("src/test/resources/firmware.bin");
    }

    /** Data bytes of the record at addr in the test firmware files. */
    static byte[] data(int addr, int n) {
        byte[] data = new byte[n];
        for (int j = 0; j < n; j++) {
            // Byte j is addr + 7j cut to 8 bits; for addr 0x8010 and j = 2 this is 0x801E, stored
            // as 0x1E.
            data[j] = (byte) (addr + j * 7);
        }
        return data;
    }

    /** An S1 record, as the firmware file holds it, with a right or wrong checksum. */
    static String record(int addr, byte[] data, boolean rightChecksum) {
        // The count byte is the number of data bytes plus 3, for the two address bytes and the
        // checksum.
        StringBuilder s = new StringBuilder(String.format("%02X%04X", data.length + 3, addr));
        int sum = data.length + 3 + (addr >> 8) + (addr & 0xff);
        for (byte b : data) {
            s.append(String.format("%02X", b & 0xff));
            sum += b & 0xff;
        }
        // The checksum is 255 minus the low byte of the sum of the count, address and data bytes.
        // For 0x8010 with data 1, 2, 0xFE: 6 + 0x80 + 0x10 + 1 + 2 + 0xFE = 407, low byte 151,
        // checksum 104 (0x68); a wrong checksum is one more, 0x69.
        return "S1" + s + String.format("%02X", (255 - (sum & 0xff) + (rightChecksum ? 0 : 1)) & 0xff);
    }

    /** Programs the simulated flash, as the device's own bootloader would. */
    static void flash(int addr, byte[] bytes, boolean erase) throws Exception {
        // Each call opens a new USBDevice, but the flash is static there, so it is the same memory
        // the window writes to.
        USBDevice device = new USBDevice(USBDevice.getAttachedDevicePath(0));
        if (erase) {
            // Erasing first sets the range to 0xFF, because programming over bytes that are not
            // erased would leave the AND of old and new values.
            device.writeE0VendorControl((short) 0, (short) 0x82, (short) addr, (short) (addr + bytes.length - 1), bytes, 0, 1);
        }
        device.writeE0VendorControl((short) 0, (short) 0x81, (short) addr, (short) 0, bytes, 0, bytes.length);
    }

    /** Asks the simulated device to verify the flash at addr against the bytes. */
    static boolean flashHolds(int addr, byte[] bytes) throws Exception {
        USBDevice device = new USBDevice(USBDevice.getAttachedDevicePath(0));
        // Besides comparing the bytes, this request adds them to the device's running sum, and the
        // status read below reports the result of the compare.
        device.writeE0VendorControl((short) 0, (short) 0x87, (short) addr, (short) 0, bytes, 0, bytes.length);
        byte[] status = new byte[1];
        device.readE0VendorControl((short) 0, (short) 0x8F, (short) 0, (short) 0, status, 0, 1);
        return status[0] == 1;
    }
}
