/*
 * Checks that a binary save replaces the whole file, and that a text save with nothing to write
 * shows a "File error" message and leaves the file as it was.
 */
package lanvetec;

import static lanvetec.Gui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import javax.swing.UIManager;

import lanvetec.util.ManipulaArquivo;

import org.junit.jupiter.api.Test;

/** Saving files through lanvetec.util.ManipulaArquivo. */
class ManipulaArquivoTest {

    @Test
    void binarySaveReplacesALongerFile() throws Exception {
        File file = File.createTempFile("dados", ".bin");
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
        new ManipulaArquivo().SalvarArquivoBin(file.getPath(), new byte[] {9, 8});
        // The old file had 4 bytes, so the read must show exactly the 2 new bytes, with no old
        // bytes left at the end.
        assertArrayEquals(new byte[] {9, 8}, Files.readAllBytes(file.toPath()));
    }

    @Test
    void textSaveWithNoTextKeepsTheFileAndSaysSo() throws Exception {
        File file = File.createTempFile("texto", ".txt");
        file.deleteOnExit();
        Files.writeString(file.toPath(), "antigo");
        // Saved on another thread because the error dialog is modal; the test thread answers it.
        new Thread(() -> new ManipulaArquivo().SalvarArquivo(file.getPath())).start();
        // The title and OK text come from UIManager, so the dialog is found whatever the default
        // locale's strings are.
        String message = answer(UIManager.getString("OptionPane.messageDialogTitle"),
                UIManager.getString("OptionPane.okButtonText"));
        assertTrue(message.contains("File error"));
        assertEquals("antigo", Files.readString(file.toPath()));
    }
}
