/*
 * Tests the IcBox serial client against one device process that the class starts once and stops at
 * the end, with a fixed audio pattern written to a temporary file and passed to the device through
 * --audio. Before each test a fresh IcBox opens PORT, and the open must succeed; after each test
 * the port is closed. Some tests start a second device on PORT2 with their own flags. The last
 * test drives RS232 directly, with no device, to check how a reply that arrives in pieces is put
 * back together.
 */
package icbox;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The icbox library's device calls against the serial stand-in. */
class IcBoxTest {

    /**
     * Byte i is (i * 31 + 7) cut to 8 bits, for example i = 9 gives 286, stored as 30. Because 31
     * is odd, every run of 256 bytes holds each byte value once, so the 160 bytes compared in the
     * capture test are all different.
     */
    static byte[] audio = new byte[4000];
    /**
     * Shared by all tests; its log is read to see what reached the device.
     */
    static SerialStandIn device;
    IcBox icBox;

    @BeforeAll
    static void startDevice() throws Exception {
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i * 31 + 7);
        }
        File file = File.createTempFile("audio", ".raw");
        Files.write(file.toPath(), audio);
        // Started once for the whole class, so any state a test sets on the device, such as the RX
        // level, stays for the tests that run after it.
        device = new SerialStandIn(SerialStandIn.PORT, "--audio", file.getPath());
    }

    @AfterAll
    static void stopDevice() throws Exception {
        device.close();
    }

    @BeforeEach
    void open() {
        icBox = new IcBox();
        // Asserted here so that every test begins connected to PORT.
        assertTrue(icBox.openCOMPort(SerialStandIn.PORT));
    }

    @AfterEach
    void close() {
        icBox.closeCOMPort();
    }

    @Test
    void listsTheDevicePort() {
        icBox.closeCOMPort();
        assertTrue(new IcBox().getPortList().contains(SerialStandIn.PORT));
    }

    @Test
    void handshakeReadsVersionAndChecksConnection() {
        assertTrue(icBox.getIsConnected());
        // The version string keeps the CR LF that ends the device's reply.
        assertEquals("1.0.5\r\n", icBox.getVersionInfo());
        assertTrue(icBox.checkConnectionStatus());
    }

    @Test
    void openFailsOnAMissingPortOrEmptyName() {
        IcBox other = new IcBox();
        assertFalse(other.openCOMPort(""));
        // PORT2 is among the configured serial ports, but no device serves it at this point, so
        // the open must fail and leave the instance unconnected.
        assertFalse(other.openCOMPort(SerialStandIn.PORT2));
        assertFalse(other.getIsConnected());
    }

    @Test
    void onHookAnswerFollowsTheLine() throws Exception {
        assertTrue(icBox.getOnHook());
        icBox.closeCOMPort();
        // The try block stops this second device when it ends, and the client is closed inside the
        // block so the port is released before the device goes away.
        try (SerialStandIn offHook = new SerialStandIn(SerialStandIn.PORT2, "--off-hook")) {
            IcBox other = new IcBox();
            assertTrue(other.openCOMPort(SerialStandIn.PORT2));
            assertFalse(other.getOnHook());
            other.closeCOMPort();
        }
    }

    @Test
    void audioCaptureStreamsTheDeviceAudio() {
        assertTrue(icBox.setAudioCaptureOn());
        // 500 ms gives the device time to send at least 160 bytes, which must match the start of
        // the audio file.
        icBox.delay_ms(500);
        byte[] got = icBox.getBufferAudio();
        assertTrue(got.length >= 160);
        assertArrayEquals(Arrays.copyOf(audio, 160), Arrays.copyOf(got, 160));
        assertTrue(icBox.setAudioCaptureOff());
        // Clearing after capture is turned off drops bytes still in flight; the 200 ms wait then
        // shows that no more arrive.
        icBox.clearBuffer();
        icBox.delay_ms(200);
        assertEquals(0, icBox.getBufferAudio().length);
        assertTrue(icBox.setAudioCaptureOnHookOn());
        // Capture is turned off again so that later tests do not receive audio.
        assertTrue(icBox.setAudioCaptureOff());
    }

    @Test
    void audioCaptureOnAClosedPortIsRefused() {
        icBox.closeCOMPort();
        assertFalse(icBox.setAudioCaptureOn());
    }

    @Test
    void rxLevelIsSetAndReadBackAndOutOfRangeRefused() {
        assertTrue(icBox.setRXLevel(7));
        assertEquals(7, icBox.getRXLevel());
        // 12 is out of range; the refused call must leave the level at the 7 set before.
        assertFalse(icBox.setRXLevel(12));
        assertEquals(7, icBox.getRXLevel());
    }

    @Test
    void rxModeIsSetAndReadBackAndOutOfRangeRefused() {
        assertTrue(icBox.setRXMode(3));
        assertEquals(3, icBox.getRXMode());
        assertFalse(icBox.setRXMode(4));
        assertEquals(3, icBox.getRXMode());
    }

    @Test
    void idNumberIsSetAndReadBack() {
        assertTrue(icBox.setIdNumber("042"));
        assertEquals("042", icBox.getIdNumber());
        // A two-digit id is refused where three digits are accepted.
        assertFalse(icBox.setIdNumber("42"));
    }

    @Test
    void dialReachesTheDevice() throws Exception {
        assertTrue(icBox.dialNumber("5551234"));
        assertTrue(device.log().contains("dialled 5551234"));
    }

    @Test
    void rawReplyBufferAndClear() {
        // A raw command goes straight through the serial object; the device answers @CZ with the
        // three bytes E CR LF, read here with a 500 ms limit.
        icBox.getSerial().Envia("@CZ\r\n");
        assertEquals("E\r\n", new String(icBox.getBufferByte(3, 500)));
        icBox.getSerial().Envia("@CX\r\n");
        icBox.delay_ms(200);
        // The reply to @CX has had 200 ms to arrive and is thrown away, so the read below finds
        // nothing and returns empty after its 200 ms limit.
        icBox.clearBuffer();
        assertEquals(0, icBox.getBufferByte(3, 200).length);
    }

    @Test
    void replyArrivingInPiecesIsReturnedWhole() {
        // This RS232 has no port open; the test fills its buffer field directly.
        RS232 rs232 = new RS232();
        rs232.buffer = "1.0".getBytes();
        new Thread(() -> {
            rs232.delay_ms(100);
            // The second piece replaces the buffer under the object's lock, so the reader must
            // already have taken "1.0" and has to add the new piece to it.
            synchronized (rs232) {
                rs232.buffer = ".5\r\n".getBytes();
            }
        }).start();
        // 9 bytes are asked for but only 7 ever arrive, so the read ends at its 500 ms limit and
        // returns the 7 bytes joined.
        assertEquals("1.0.5\r\n", new String(rs232.getBufferByte(9, 500)));
    }
}
