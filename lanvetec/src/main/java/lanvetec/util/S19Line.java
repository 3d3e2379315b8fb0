/*
 * One parsed S1 record: its address, data byte count, data bytes, computed checksum and whether
 * that checksum matches the one in the record.
 */
package lanvetec.util;

public class S19Line {

    private int address;
    private int CRC;
    private boolean CRC_ok;
    private int size;
    private int[] dados;

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public void setCRC(int CRC) {
        this.CRC = CRC;
    }

    public boolean isCRC_ok() {
        return CRC_ok;
    }

    public void setCRC_ok(boolean CRC_ok) {
        this.CRC_ok = CRC_ok;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int[] getDados() {
        return dados;
    }

    public void setDados(int[] dados) {
        this.dados = dados;
    }
}
