/*
 * Checks the private parsing and flash methods of one LanveTecView2, opened with the USB device
 * attached for the whole class. They are reached through reflection: call invokes a method by name
 * and set writes a field. parse writes a plain file of S1 records followed by the version, joined
 * by '|', and runs parserArquivo on it. Flash contents are then checked through the Gui helpers.
 */
package lanvetec;

import static lanvetec.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import lanvetec.util.S19Line;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the update rests on: records, checksums, the skipped areas and the sum check. */
class ParserRulesTest {

    static LanveTecView2 window;

    @BeforeAll
    static void startWithDevice() throws Exception {
        plug(true);
        window = start("0", "00000001");
        // Waits until the window has opened the USB device, which the flash tests need.
        waitFor(() -> field(window, "usbIcbox"));
    }

    @AfterAll
    static void close() throws Exception {
        edt(window::dispose);
        plug(false);
    }

    /**
     * Takes the first declared method with the name, so methods that share a name are not told
     * apart.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : LanveTecView2.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(window, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static void set(String name, Object value) throws Exception {
        Field f = LanveTecView2.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(window, value);
    }

    /** Parses a plain (not encrypted) file made of the records and the version. */
    static boolean parse(List<String> records, String version) throws Exception {
        File file = File.createTempFile("firmware", ".bin");
        file.deleteOnExit();
        List<String> tokens = new ArrayList<>(records);
        tokens.add(version);
        // The file is not encrypted; a fresh Vector is then set so records from an earlier parse
        // do not pile up.
        Files.writeString(file.toPath(), String.join("|", tokens));
        set("fileName", file.getPath());
        set("S19data", new Vector());
        return (Boolean) call("parserArquivo");
    }

    static List<String> records(int count) {
        List<String> records = new ArrayList<>();
        for (int addr = 0x8000; addr < 0x8000 + 16 * count; addr += 16) {
            records.add(record(addr, data(addr, 16), true));
        }
        return records;
    }

    @Test
    void s1RecordIsParsedAndItsChecksumChecked() throws Exception {
        // substring(2) drops the S1 prefix, as getS19Line expects; the count byte 6 gives a size
        // of 3 data bytes.
        S19Line good = (S19Line) call("getS19Line", record(0x8010, new byte[] {1, 2, (byte) 0xFE}, true).substring(2));
        assertEquals(0x8010, good.getAddress());
        assertEquals(3, good.getSize());
        assertArrayEquals(new int[] {1, 2, 0xFE}, good.getDados());
        assertTrue(good.isCRC_ok());
        assertFalse(((S19Line) call("getS19Line", record(0x8010, new byte[] {1, 2, 3}, false).substring(2))).isCRC_ok());
    }

    @Test
    void serialAddressAndProtectedAreaAreLeftOutOfDataAndSum() throws Exception {
        // Ten records from 0x8000 to 0x809F, plus one at the serial address 0xF800 and one at
        // 0xFC00; only the ten are expected to be kept.
        List<String> records = records(10);
        records.add(record(0xF800, data(0xF800, 8), true));
        records.add(record(0xFC00, data(0xFC00, 16), true));
        assertTrue(parse(records, "V9.9.9"));
        assertEquals(10, ((Vector<?>) field(window, "S19data")).size());
        int sum = 0;
        for (int addr = 0x8000; addr < 0x80A0; addr += 16) {
            for (byte b : data(addr, 16)) {
                sum += b & 0xff;
            }
        }
        // The expected value is 65535 minus the sum of the data bytes of the ten kept records
        // alone.
        assertEquals(65535 - sum, field(window, "crc_acumulador"));
        assertEquals("V9.9.9", field(window, "versao"));
    }

    @Test
    void badChecksumOrTooFewTokensRefuseTheFile() throws Exception {
        List<String> records = records(12);
        // Index 5 is the record at 0x8050, replaced by one with a wrong checksum.
        records.set(5, record(0x8050, data(0x8050, 16), false));
        assertFalse(parse(records, "V1"));
        // Twelve records pass in the next test while nine are refused here, so the file is also
        // rejected for having too few tokens.
        assertFalse(parse(records(9), "V1"));
        assertFalse((Boolean) field(window, "PARSE_OK"));
    }

    @Test
    void checkCrcComparesTheDeviceSumWithTheFile() throws Exception {
        assertTrue(parse(records(12), "V1"));
        // The flash is erased and then programmed with the parsed records before the device's sum
        // is compared with the file's.
        call("apagaUc", 1);
        call("GravaUc", 2);
        call("checkCRC", 1);
        assertTrue((Boolean) field(window, "CRC_OK"));
        // Writing 0 without erasing ANDs the byte to 0: at 0x8003 the record holds 0x8000 + 21 cut
        // to 8 bits, which is 0x15, so the device sum drops by 21 and the check must fail.
        flash(0x8003, new byte[] {0}, false);
        call("checkCRC", 1);
        assertFalse((Boolean) field(window, "CRC_OK"));
    }

    @Test
    void onlyProductionModeErasesTheSerialSector() throws Exception {
        byte[] serial = "87654321".getBytes();
        byte[] erased = new byte[8];
        Arrays.fill(erased, (byte) 0xFF);
        // The serial sector holds a known serial before each erase.
        flash(0xF800, serial, true);
        call("apagaUc", 1);
        assertTrue(flashHolds(0xF800, serial));
        set("MODO_PRODUCAO", true);
        // Only with MODO_PRODUCAO set may the erase reach the serial sector, so after this call it
        // must read all 0xFF.
        call("apagaUc", 1);
        set("MODO_PRODUCAO", false);
        // The flag was cleared before this check, so tests that run later see normal mode again.
        assertTrue(flashHolds(0xF800, erased));
    }
}
