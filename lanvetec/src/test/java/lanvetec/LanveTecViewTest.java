/*
 * Tests the firmware updater window with one serial device, started on PORT for the whole class,
 * and a USB device that each test attaches or detaches through plug. Each test begins detached and
 * ends by disposing every window, dialogs included. The helpers connect over serial, start a
 * window with the USB device attached, run an update with the test firmware file, and check that
 * its records landed in flash.
 */
package lanvetec;

import static lanvetec.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import icbox.SerialStandIn;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The firmware updater window, with the serial and USB stand-ins. */
class LanveTecViewTest {

    static SerialStandIn device;
    LanveTecView2 window;

    @BeforeAll
    static void startDevice() throws Exception {
        device = new SerialStandIn(SerialStandIn.PORT);
    }

    @AfterAll
    static void stopDevice() throws Exception {
        device.close();
    }

    @BeforeEach
    void unplug() throws Exception {
        // Detaching before each test means a window always starts with no USB device unless the
        // test plugs it in first.
        plug(false);
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Runs on the event thread and also closes any dialog a failed test left open, so that the
        // next test's lookups do not find it.
        edt(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    boolean hasPort(String port) {
        JComboBox<?> combo = one(window, JComboBox.class);
        for (int i = 0; i < combo.getItemCount(); i++) {
            if (port.equals(combo.getItemAt(i))) {
                return true;
            }
        }
        return false;
    }

    void connect() throws Exception {
        edt(() -> one(window, JComboBox.class).setSelectedItem(SerialStandIn.PORT));
        click(button(window, "Conectar"));
        // Waiting for this label is how the helper knows the connection was made.
        label(window, "Conectado");
    }

    /** Starts the window, then attaches the USB device. */
    void startAttached(String mp) throws Exception {
        // The serial 00000041 is written to the configuration; in production mode the window is
        // expected to offer the next number.
        window = start(mp, "00000041");
        plug(true);
        label(window, "USB Modo BootLoader conectado");
    }

    void update() throws Exception {
        openFile(window, firmware());
        // The confirmation dialog has to name the firmware version, V2.1.0, read from the file.
        assertTrue(answer("Confirmação", "Sim").contains("V2.1.0"));
    }

    void firmwareIsInFlash() throws Exception {
        // 15 records of 16 bytes each, from 0x8000 to 0x80EF, built by data for each address.
        for (int addr = 0x8000; addr < 0x80F0; addr += 16) {
            assertTrue(flashHolds(addr, data(addr, 16)));
        }
    }

    void exitsAtNextUsbChange() throws Exception {
        plug(false);
        // After a finished update the window is expected to close at the next USB change, here the
        // unplug.
        waitFor(() -> !window.isDisplayable());
    }

    @Test
    void startCreatesConfigListsPortsAndShowsUsbIcon() throws Exception {
        window = start(null, null);
        // With no configuration file the program writes the defaults mp 0, serial 00000001 and
        // lastdir ".".
        assertEquals("0", config().getProperty("mp"));
        assertEquals("00000001", config().getProperty("serial"));
        assertEquals(".", config().getProperty("lastdir"));
        assertTrue(hasPort(SerialStandIn.PORT));
        assertNotNull(label(window, "USB Desconectado").getIcon());
    }

    @Test
    void refreshListsANewPort() throws Exception {
        window = start("0", "00000001");
        // No device is linked at PORT2 yet, so it must not be in the list until the second device
        // starts and the list is refreshed.
        assertFalse(hasPort(SerialStandIn.PORT2));
        try (SerialStandIn second = new SerialStandIn(SerialStandIn.PORT2)) {
            click(button(window, "Atualizar portas"));
            waitFor(() -> hasPort(SerialStandIn.PORT2));
        }
    }

    @Test
    void connectShowsVersionAndDisconnects() throws Exception {
        window = start("0", "00000001");
        connect();
        label(window, "Versão de firmware atual: 1.0.5");
        click(button(window, "Desconectar"));
        label(window, "Desconectado");
        // Polled, because the button may be enabled only after the label has changed.
        waitFor(() -> button(window, "Conectar").isEnabled());
    }

    @Test
    void bootloaderCommandReachesDevice() throws Exception {
        window = start("0", "00000001");
        connect();
        click(button(window, "Ativar Modo BootLoader"));
        label(window, "Modo Bootloader habilitado");
        waitFor(() -> {
            try {
                return device.log().contains("bootloader enabled");
            } catch (Exception e) {
                return false;
            }
        });
        // the bootloader leaves no way to disconnect, so the port is closed here for the next tests
        ((icbox.IcBox) field(window, "serialIcbox")).closeCOMPort();
    }

    @Test
    void usbAttachDetachAndRecoveryAtStart() throws Exception {
        // Plugging in before start puts the window in recovery mode: serial connect is disabled
        // and the open-file button is shown from the beginning.
        plug(true);
        window = start("0", "00000001");
        label(window, "Modo bootloader recovery.");
        assertFalse(button(window, "Conectar").isEnabled());
        assertTrue(button(window, "Abrir arquivo").isShowing());
        plug(false);
        JLabel usb = label(window, "USB Desconectado");
        waitFor(() -> !button(window, "Abrir arquivo").isShowing());
        assertTrue(button(window, "Conectar").isEnabled());
        plug(true);
        // assertSame checks that one label shows both USB states.
        assertSame(usb, label(window, "USB Modo BootLoader conectado"));
        waitFor(() -> button(window, "Abrir arquivo").isShowing());
    }

    @Test
    void updateWritesFirmwareKeepsSerialAndExitsAtUsbChange() throws Exception {
        startAttached("0");
        // The serial sector is programmed beforehand; outside production mode the update must
        // leave it untouched, as checked after the success dialog.
        flash(0xF800, "12345678".getBytes(StandardCharsets.US_ASCII), true);
        update();
        assertTrue(answer("Sucesso na atualização", "OK").contains("Atualização realizada com sucesso"));
        firmwareIsInFlash();
        assertTrue(flashHolds(0x8200, new byte[] {1, 0, 0, 0, 0, 0, 0, 0}));
        assertTrue(flashHolds(0xF800, "12345678".getBytes(StandardCharsets.US_ASCII)));
        exitsAtNextUsbChange();
    }

    @Test
    void unplugDuringUpdateEndsInError() throws Exception {
        startAttached("0");
        openFile(window, firmware());
        dialog("Confirmação");
        // The USB device is removed while the confirmation is still open, so the update that
        // starts after Sim fails and the window closes.
        plug(false);
        answer("Confirmação", "Sim");
        assertTrue(answer("Erro", "OK").contains("Erro durante atualização"));
        waitFor(() -> !window.isDisplayable());
    }

    @Test
    void productionWritesIncrementsAndSavesSerial() throws Exception {
        // mp 11111111 selects production mode, and the serial field shows 00000042, one more than
        // the saved 00000041.
        startAttached("11111111");
        JTextField serial = one(window, JTextField.class);
        assertEquals("00000042", serial.getText());
        // The single check box repeats the run after each success, adding one to the serial each
        // time; the next test leaves it unticked.
        click(one(window, JCheckBox.class));
        update();
        assertTrue(answer("Sucesso na gravação", "OK").contains("00000042"));
        assertEquals("00000042", config().getProperty("serial"));
        assertTrue(flashHolds(0xF800, "00000042".getBytes(StandardCharsets.US_ASCII)));
        firmwareIsInFlash();
        // Each repeat asks again with the next serial, 00000043, writes it to flash and saves it;
        // answering Não ends the runs.
        assertTrue(answer("Confirmação", "Sim").contains("00000043"));
        assertTrue(answer("Sucesso na gravação", "OK").contains("00000043"));
        assertEquals("00000043", config().getProperty("serial"));
        assertTrue(flashHolds(0xF800, "00000043".getBytes(StandardCharsets.US_ASCII)));
        answer("Confirmação", "Não");
        exitsAtNextUsbChange();
    }

    @Test
    void productionRunWithoutAutoIncrementLetsTheNextFileBeOpened() throws Exception {
        startAttached("11111111");
        update();
        answer("Sucesso na gravação", "OK");
        waitFor(() -> button(window, "Abrir arquivo").isEnabled());
    }

    @Test
    void badSerialIsRefusedAndCancelClosesWindow() throws Exception {
        // Production mode here is reached through serial: connect, send the bootloader command,
        // then attach the USB device.
        window = start("11111111", "00000041");
        connect();
        click(button(window, "Ativar Modo BootLoader"));
        plug(true);
        label(window, "USB Modo BootLoader conectado");
        JTextField serial = one(window, JTextField.class);
        // Three digits are refused for length, and 12a45678 for its letter; only 00000050 gets to
        // the confirmation.
        edt(() -> serial.setText("123"));
        openFile(window, firmware());
        assertTrue(answer("Informe o Serial", "OK").contains("8 dígitos"));
        edt(() -> serial.setText("12a45678"));
        openFile(window, firmware());
        assertTrue(answer("Informe o Serial", "OK").contains("números"));
        edt(() -> serial.setText("00000050"));
        openFile(window, firmware());
        answer("Confirmação", "Não");
        // Declining the update and then confirming the cancel closes the window, stops the
        // checkUSB thread and leaves the serial client disconnected.
        assertTrue(answer("Cancela atualização", "Sim").contains("Atualização cancelada"));
        waitFor(() -> !window.isDisplayable());
        Thread poll = (Thread) field(window, "checkUSB");
        waitFor(() -> !poll.isAlive());
        assertFalse(((icbox.IcBox) field(window, "serialIcbox")).getIsConnected());
    }

    @Test
    void refusedFileOrAnswerLetsAnotherFileBeOpened() throws Exception {
        startAttached("0");
        // An empty file is not valid firmware, so opening it must fail without showing a
        // confirmation.
        File bad = File.createTempFile("bad", ".bin");
        bad.deleteOnExit();
        openFile(window, bad);
        // fileName taking the file's path shows that the window accepted the pick before refusing
        // the contents.
        waitFor(() -> bad.getAbsolutePath().equals(field(window, "fileName")));
        edt(() -> { }); // the click that opened the file has disabled the button by now
        waitFor(() -> button(window, "Abrir arquivo").isEnabled());
        openFile(window, firmware());
        answer("Confirmação", "Não");
        // Declining the cancel keeps the window open, re-enables opening a file, and USB polling
        // goes on, as the unplug below shows.
        answer("Cancela atualização", "Não");
        waitFor(() -> button(window, "Abrir arquivo").isEnabled());
        plug(false);
        label(window, "USB Desconectado");
    }

    @Test
    void cancelledFileDialogOpensNothingAndPollingGoesOn() throws Exception {
        startAttached("0");
        click(button(window, "Abrir arquivo"));
        JFileChooser chooser = one(dialog("Abrir Arquivo"), JFileChooser.class);
        SwingUtilities.invokeLater(chooser::cancelSelection);
        plug(false);
        label(window, "USB Desconectado");
        // A cancelled pick leaves fileName empty, and the unplug is still noticed, so polling did
        // not stop for the dialog.
        assertEquals("", field(window, "fileName"));
    }
}
