/*
 * Wraps a serial link to an icbox device. openCOMPort hands the port name to RS232, opens it, and
 * then builds an IcBoxCommand that shares the same RS232 object and runs the @CX/@CV handshake.
 * Device queries and settings are forwarded to that IcBoxCommand, while the buffer and port-list
 * helpers go straight to RS232. IcBoxCommand writes the connection flag and firmware version back
 * into this object during the handshake. Every device method needs openCOMPort to have opened the
 * port first, because icBoxCommand stays null until then.
 */
package icbox;

import java.util.Vector;

public class IcBox {

    // iniciliza as variaveis do programa:
    private String COMPort = ""; // porta do rs232
    private RS232 serial = null; //construtor do rs232
    private String versionInfo = ""; // versao do firmware do icbox
    private boolean isConnected = false; // nao conectado por padrao
    /**
     * Created only inside openCOMPort once the port opens, so getOnHook, setRXLevel, dialNumber
     * and the others throw NullPointerException if called before that.
     */
    private IcBoxCommand icBoxCommand = null; // variavel para acessar
    // os métodos do icBoxCommand

    public IcBox(String COMPort) { // se recebi o nome da porta
        // Only a non-empty name replaces the field, and a null argument throws here. The name is
        // only stored; it reaches RS232 later, in openCOMPort.
        if (!COMPort.equals("")) {
            this.COMPort = COMPort; // atualiza a variavel da porta
        }
        // RS232 is built at once so that getPortList works before any port is opened.
        serial = new RS232(); //etyancia o objeto rs232
    } // final do contrutor icbox

    public IcBox() {
        serial = new RS232(); //etyancia o objeto rs232
    }// final do contrutor icbox sem delcarar a porta serial a ser usada

    public RS232 getSerial() {
        return serial;
    }

    public boolean openCOMPort(String COMPort) {
        boolean retorno = false;
        if (COMPort.equals("")) {
            return false; // se recebi uma string de porta vazia aborta
        }
        this.COMPort = COMPort; // atualiza o valor da variavel
        serial.setPorta(COMPort); // seta a porta serial do classe rs232
        // On failure the method returns false without creating the command object.
        retorno = serial.AbrirPorta(); // abre a porta do rs 232 do objeto icbox
        // The command object is created whenever the port opens, even if the handshake below then
        // fails, so later device calls still reach the open port.
        if (retorno) { // se conseguiu abrir a porta
            // cria o objeto de controle do icbox.
            icBoxCommand = new IcBoxCommand(this);
            // configura o icbox e retorna sucesso se ok
            retorno = icBoxCommand.displayIcboxInfo();
            if (retorno) {
                System.out.println("Conectado!"); // imprime na tela a estado da conexão 
            }
            // isConnected follows the handshake result, not just the open port; when the port
            // fails to open, it keeps its previous value.
            setIsConectted(retorno); // seta a variável que informa se conectou ou não.
        }
        return retorno; // se porta abriu ou não
    } // final do metodo para abrir a porta serial

    public void closeCOMPort() {
        // Closes the streams and the port, and clears isConnected.
        serial.close(); // fecha a porta ssrial do icBox
        setIsConectted(false);
    } // final do do close da porta

    protected void setIsConectted(boolean arg) {
        isConnected = arg; // atualia variavel idendicano conexao ou não
    } // final do setIsConnected

    public boolean getIsConnected() {
        return isConnected; // retorna se o icbox esta conectado
    } // determina se ta conectado ou não

    public String getVersionInfo() {
        // retorna a versao o firmware carradeg no icbox
        return versionInfo;
    } // final do get version info

    // Metodos para enviar e receber dados rs232 atraves do icbox

    public void clearBuffer() {
        serial.clearBuffer();
    } // final do clearBuffer

    public byte[] getBufferByte(int tamanho, int tOut) {
        // Waits up to tOut ms for a reply ending in CR LF and returns at most tamanho trailing
        // bytes.
        return (serial.getBufferByte(tamanho, tOut)); // passa a chamada pro rs232
    } // final de getbufferbite

    public byte[] getBufferAudio() {
        return (serial.getBufferAudio()); // passa a chamada pro rs232
    } // final de getBufferAudio

    public void delay_ms(int tempo) {
        try {
            // An interruption is swallowed and only ends the wait early.
            Thread.sleep(tempo);
        } catch (Exception erro) {
        }
    } // final do delay em ms

    protected void setVersionInfo(String arg) {
        versionInfo = arg; // reserva a informacao da versao do firmware
    } // final versioninfo

    public Vector getPortList() {
        if (serial != null) {
            // Yields the serial port names, or the exception text as the only entry if enumeration
            // failed.
            return serial.getPortList(); // passa a chamada pra retornar a lista
            // de portas seriais
        } // final do if serial != null
        return (new Vector()); // se nao tiver nada dentro pode ficar vazio
    } // final do getPortList

    // metodos do icbox
    public boolean getOnHook() { //verdadeiro se tiver onhook
        // True only when the device answers exactly 0 followed by CR LF.
        return icBoxCommand.getOnHook();
    } // final metodo getOnHook

    // metodos de configuracao de captura de audil;
    public boolean setAudioCaptureOn() {
        // The codes 1, 2 and 0 used below are placed directly into the @CC command by
        // IcBoxCommand.
        return (icBoxCommand.setAudioCapture(1)); // ativa a captura de audio
    }// Final do setAudioCaptureOn

    public boolean setAudioCaptureOnHookOn() {
        return (icBoxCommand.setAudioCapture(2)); // ativa captura de audio em onhook
    }// Final do setAudioCaptureOnHookOn

    public boolean setAudioCaptureOff() {
        return (icBoxCommand.setAudioCapture(0)); // desativa a caputura de audio
    }// Final do captura auddio off

    // configura o nivel rx
    public int getRXLevel() {
        // Returns the reply digit as an int; it is 0 both for a device level of 0 and for a failed
        // read.
        return (icBoxCommand.getRXLevel());
    } // final rx level

    public boolean setRXLevel(int arg) {
        return (icBoxCommand.setRXLevel(arg));
    }

    public int getRXMode() {
        // (1=auto, 2=DTMF, 3= FSK): 
        return (icBoxCommand.getRX_Mode());
    } // final rx mode

    public boolean setRXMode(int arg) {
        return (icBoxCommand.setRXMode(arg));
    }

    public String getIdNumber() {
        return icBoxCommand.getIdNumber(); // passa a chamada pro icBoxCommand
    }

    public boolean setIdNumber(String arg) {
        return icBoxCommand.setIdNumber(arg); // passa a chamada pro icBoxCommand
    }

    public boolean checkConnectionStatus() {
        // Repeats the whole handshake, including the firmware query, so the stored version is
        // refreshed on success.
        return (icBoxCommand.displayIcboxInfo());
    } // final do metodo checkConnectionStatus

    public boolean dialNumber(String numero) {
        return (icBoxCommand.dialNumber(numero));
    } // final do metodo dial 
} // fim da classe IcBox
