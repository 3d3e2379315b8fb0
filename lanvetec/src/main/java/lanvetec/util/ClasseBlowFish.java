/*
 * Decodes a firmware file: its text is the hex form of a Blowfish (ECB, PKCS5 padding) cipher
 * text made with the key held here, and the plain text is the '|' separated list of S1 records and
 * the version that LanveTecView2.parserArquivo reads.
 */
package lanvetec.util;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ClasseBlowFish {

    private static final byte[] CHAVE = "IcBoxFirmware#13".getBytes(StandardCharsets.US_ASCII);

    /**
     * Throws when the text is not hex or does not decrypt with the key, for example a file that
     * was never encrypted.
     */
    public static String getDecript(String texto) throws Exception {
        Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CHAVE, "Blowfish"));
        byte[] dados = cipher.doFinal(HexFormat.of().parseHex(texto.trim()));
        return new String(dados, StandardCharsets.US_ASCII);
    }
}
