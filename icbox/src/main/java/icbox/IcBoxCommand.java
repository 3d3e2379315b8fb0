/*
 * Builds icbox text commands, each starting with @C and ending in CR LF, and sends them through
 * the RS232 object taken from its IcBox. Each method follows the same steps: write with Envia,
 * call getBufferByte to wait for a reply ending in CR LF, then check the first byte or the whole
 * text. A reply starting with 'F' (byte 70) means a command was accepted, and queries answer with
 * ASCII digits. Replies come from the byte buffer shared with RS232's event handler, so bytes that
 * arrive after a call has timed out stay there for the next call to read.
 */
package icbox;

/////// class responsável por enviar os comandos para o icbox atraves da serial
// e receber alguns dados tbm,
// sem manipular o buffer de recepção de informações do icbox, passa
// diretamente para a classe responsav'el por controlar os dados RS232
public class IcBoxCommand {

    ////// inicializa as variaveis:
    private IcBox icBox = null; // objeto do icbox
    /**
     * The same RS232 instance the IcBox owns, fetched once in the constructor.
     */
    private RS232 serial = null;  // objeto de comunicação da serial
    // constantes
    // quantas tetativas no máximo tentar enviar dados pela serial
    protected static final int TENTATIVAS = 3;

    // construtor da classe: recebe o icbox que fornece a serial
    protected IcBoxCommand(IcBox icBox) {
        this.icBox = icBox;
        // Both IcBox constructors create the RS232 object, so it is never null at this point.
        serial = this.icBox.getSerial();
    } // final do contrutor

    // metodos para testar o rs232:
    protected void teste() {
        // Only enumerates the ports and ignores the list; nothing is sent to the device.
        serial.getPortList();
    } // final do teste

    // retorna e confgura os dados do icbox na inicialização
    protected boolean displayIcboxInfo() {
        // Sends @CX up to TENTATIVAS (3) times until the reply is exactly F CR LF. The first
        // attempt waits 1000 ms and later ones use the 500 ms default. On success it sends @CV and
        // stores the reply as the firmware version in the IcBox.
        String retorno = ""; // armazena a string de retorno do icBox
        boolean bolRetorno = false; // resultado condição do icbox
        int cont = 0; // variavel de contadpr de dados recebidos
        do { // arma o loop de envio de dados (@CX) -show icbox config - tenta enviar ate 3 vezes ou ate receber o resultado certo
            // esperado
            cont++; // adiciona mais 1 no contador de tentativa de comando
            // A failed write still uses up an attempt, so three failed writes end the loop with
            // retorno still empty and the method returning false.
            if (serial.Envia("@CX\r\n")) { // trate enviar o comando pelo rs232, se pk é verdadeiro, executa o if
                byte[] ret; // cria um byte de retorno para a serial
                if (cont == 1) { // se é a primeira tentativa
                    ret = serial.getBufferByte(3, 1000); // espera 1000mS
                    // pela resposta do icbox
                } else {
                    ret = serial.getBufferByte(3); // espera 500mS pela resposta do icbox
                } // fim do if
                // getBufferByte keeps only the last 3 bytes of a longer terminated reply, so a
                // reply such as xF CR LF still compares equal to F CR LF here.
                retorno = new String(ret); // converte o valor do ret para uma string
                System.out.println("tentativa :" + cont); // imprime na tela o numero de tentativas
            } // fim do if retornou algo do envio da serial
        } while (!retorno.equals("F\r\n") && cont < TENTATIVAS); // fim do loop
        // termina o loop fazendo a verificação se retornou certo e se ainda
        // tem mais tentativas
        bolRetorno = retorno.equals("F\r\n"); // se o resultado foi certo
        // verifica a versão do firmware do icbox
        if (bolRetorno) { // se o firmware retornou a mensagem correta
            serial.Envia("@CV\r\n"); // envia o comando pelo rs232 para o icbox
            // The write result is not checked. The version is whatever getBufferByte returns: up
            // to 9 trailing bytes of a terminated reply, or the bytes from its last poll when it
            // times out.
            byte[] ret = serial.getBufferByte(9); // respota de 9 bytes
            icBox.setVersionInfo(new String(ret)); // armazena o valor da versao
            // do firmware na variavel do IcBox
            System.out.println("Firmware IxBox versao: " + new String(ret));
        } // final do if bolResposta
        return bolRetorno; // retorna o resultado da conexão ou não com o icbox
    } // final do metodo displayInfo

    // metodo que verifica se o icbox esta onhook (comando @CG?)
    protected boolean getOnHook() {
        // Retries @CG? while fewer than 2 characters have come back, for at most 3 attempts. Any
        // reply other than exactly 0 CR LF, including an empty one after three failures, is
        // reported as not on-hook.
        String retorno = ""; // retorno da chamada
        int cont = 0; // numero de tentativas da porta
        boolean ret_serial = false; // inicializa o retorno da serial
        do { // laço para pegar o icbox onHOok ou offHook
            if (serial.Envia("@CG?\r\n")) { // caso conseguiu enviar o coamdno pela serial
                byte[] ret = serial.getBufferByte(3); // pega o resultado do char de volta do icbox, com espera max de 500 mS
                retorno = new String(ret); // grava o resultado já em string na retorno
            } // fim do if caso verdadeiro enviou o comando e passou conforme esperado
            cont++; // conta quantoas vezes tentou enviar o comando @CG?
        } while (retorno.length() < 2 && cont < TENTATIVAS); // enquanto nao tenho pelometos 2 bytes de retorno e ainda nao foi o maximo de tentatvias
        // verifica se o resultado do icBox é onhook ou offhook:
        if (retorno.equals("0\r\n")) { // resposta 0 = onhook
            ret_serial = true;
        } else {
            ret_serial = false;
        } // final do if icbox onhook
        return (ret_serial); // retorna false or true se resultado for ou não onhook
    }  // final do metodo getonhook do icBox

    // metodo que pega o nivel do rx, executa comando @CN?\r\n
    protected int getRXLevel() {
        int retorno = 0; // cria o retorno do nivel do rx do icbox
        byte ret_value = 0; // informa o valor do retorno atraves de byte esperando um value 
        try {
            if (serial.Envia("@CN?\r\n")) { //pergunta o RX via serial se retonrnou já valor assume abaixo do if, max time 500 mS
                byte[] ret = serial.getBufferByte(3); // pega o retorno do icbox 
                // A reply shorter than 2 bytes leaves ret_value at 0, so the method returns 0.
                if (ret.length > 1) { // pelo menos 2 bytes de retorno
                    ret_value = ret[0]; // grava o retunrn value na variavel
                } // final do resultado maior que 1, (2 bytes)
                // For a reply of 5 CR LF, the byte 53 minus 48 gives 5. A reply of 0 gives 0
                // because 48 is not above 48, which is the same value returned when the write or
                // read fails.
                if (ret_value > 48) { // acima do caractere '0'
                    retorno = ret_value - 48; // grava o resultado numero na variavel retianda o 1 char do asc2
                }//  final do value maio que 48
            } // final do if conseguiu enviar o rx request
        } catch (Exception e) {
            e.printStackTrace(); // exibe o erro na função
        } // final do catch
        System.out.println("rx level from icbox: " + retorno);
        return (retorno); // retorna o valor do rx
    } // ficm do metodo get RX nivel do icboxgetRXLevel

    // metodo  que seta  o nivel do rx, executa comando @CN.\r\n\ onde . = valor de 0  a 9
    protected boolean setRXLevel(int valor) {
        boolean retorno = false;
        byte ret_value = 0; // primeiro byte da resposta do icbox
        try {
            // For valor 7 the command is @CN7 CR LF. No range check is done here, so 12 would be
            // sent as @CN12.
            if (serial.Envia("@CN" + valor + "\r\n")) { // envia o comando pra setar o nivel do RX
                // The 800 ms wait is longer than the 500 ms default used by the queries.
                byte[] ret = serial.getBufferByte(3, 800); // pega o retorno do icbox maximo de delay do response 800 ms
                if (ret.length > 1) { // pelo menos 2 bytes de retorno
                    ret_value = ret[0]; // grava o retunrn value na variavel
                } // final do resultado maior que 1
                // Only the first byte is checked; an empty or short reply leaves ret_value at 0
                // and yields false.
                retorno = (ret_value == 70); // Grava o resultado se for verdadeiro ou não, 70 = 'F' (0x46) resposta de sucesso
            } // final do if conseguiu enviar o rx request
        } catch (Exception e) {
            e.printStackTrace(); // exibe o erro na função
        } // final do catch
        if (!retorno) {
            System.out.println("erro ao setar rx level  no icbox: " + valor);
        } else {
            System.out.println("rx level setado no icbox: " + valor);
        } // final do if e else
        return (retorno); // retorna se o valor do rx foi setado com sucesso,
    } // final do metodo setRXLevel	

    // modo do rx (1=auto, 2=DTMF, 3= FSK): 
    // metodo que pega o modo do rx, executa comando @CM?\r\n
    protected int getRX_Mode() {
        int retorno = 0; // cria o retorno do modo do rx do icbox
        byte ret_value = 0; // informa o valor do retorno atraves de byte esperando um value 
        try {
            // Same exchange as getRXLevel with @CM?. A reply of 3 CR LF gives 51 - 48 = 3, and 0
            // is returned when nothing valid arrives.
            if (serial.Envia("@CM?\r\n")) { //pergunta o RX via serial se retonrnou já valor assume abaixo do if, max time 500 mS
                byte[] ret = serial.getBufferByte(3); // pega o retorno do icbox 
                if (ret.length > 1) { // pelo menos 2 bytes de retorno
                    ret_value = ret[0]; // grava o retunrn value na variavel
                } // final do resultado maior que 1, (2 bytes)
                if (ret_value > 48) { // acima do caractere '0'
                    retorno = ret_value - 48; // grava o resultado numero na variavel retianda o 1 char do asc2
                }//  final do value maio que 48
            } // final do if conseguiu enviar o rx request
        } catch (Exception e) {
            e.printStackTrace(); // exibe o erro na função
        } // final do catch
        System.out.println("rx mode from icbox (1=auto, 2=DTMF, 3= FSK): " + retorno);
        return (retorno); // retorna o modo do rx
    } // fim do metodo getRX_Mode

    // metodo  que seta  o modo do rx, executa comando @CM.\r\n\ onde . = modo
    protected boolean setRXMode(int valor) {
        boolean retorno = false;
        byte ret_value = 0; // primeiro byte da resposta do icbox
        try {
            // valor is appended unchanged, so setRXMode(2) sends @CM2 CR LF.
            if (serial.Envia("@CM" + valor + "\r\n")) { // envia o comando pra setar o modo do RX
                byte[] ret = serial.getBufferByte(3, 800); // pega o retorno do icbox maximo de delay do response 800 ms
                if (ret.length > 1) { // pelo menos 2 bytes de retorno
                    ret_value = ret[0]; // grava o retunrn value na variavel
                } // final do resultado maior que 1
                retorno = (ret_value == 70); // Grava o resultado se for verdadeiro ou não, 70 = 'F' (0x46) resposta de sucesso
            } // final do if conseguiu enviar o rx request
        } catch (Exception e) {
            e.printStackTrace(); // exibe o erro na função
        } // final do catch

        if (!retorno) {
            System.out.println("erro ao setar rx mode  no icbox: " + valor);
        } else {
            System.out.println("rx mode setado no icbox: " + valor);
        } // final do if e else
        return (retorno); // retorna se o modo do rx foi setado com sucesso,
    } // final do metodo setRXMode

    // pega o numero ID do icbox, executa comando @CS?\r\n
    protected String getIdNumber() {
        String retValue = ""; // string de retorno
        try {
            if (serial.Envia("@CS?\r\n")) {
                // Expects three ASCII digits then CR LF. For a reply of 042 CR LF, each byte minus
                // 48 gives 0, 4 and 2, concatenated as "042".
                byte[] ret = serial.getBufferByte(5);
                // tamanho minimo do buffer de retorno: 3 digitos do id + dados finais
                if (ret.length > 3) {
                    // Needs more than 3 bytes; a shorter reply leaves the empty string. A
                    // non-digit byte becomes a negative or multi-digit number in the text.
                    retValue = Integer.toString(ret[0] - 48)
                            + Integer.toString(ret[1] - 48)
                            + Integer.toString(ret[2] - 48);
                }// final do maoir que 3
            } // final do if
        } catch (Exception e) {
            e.printStackTrace(); // exibe o erro na função
        } // final do catch
        System.out.println("id  icbox: " + retValue);
        return (retValue);
    } // final do metodo que pega o Iddentifier do icbox

    // metodo setIdNumber(String id)
    protected boolean setIdNumber(String valor) {
        boolean retorno = false; // header ou return
        byte ret_value = 0; // primeiro byte da resposta do icbox
        try {
            // The string is appended as given, so "123" sends @CS123 CR LF.
            if (serial.Envia("@CS" + valor + "\r\n")) {
                byte[] ret = serial.getBufferByte(3, 800);
                if (ret.length > 1) { // tamnaho minimo de retorno
                    ret_value = ret[0];
                } // final do if
                retorno = (ret_value == 70); // 70 = 'F' (0x46) resposta de sucesso
            } // final do if
        } catch (Exception e) {
            e.printStackTrace(); // exibe o erro na função
        } // final do catch
        if (!retorno) {
            System.out.println("erro ao setar o numero ID  no icbox: " + valor);
        } else {
            System.out.println("numero ID setado no icbox: " + valor);
        } // final do if e else
        return retorno; // retorna se o id conseguiu ser setado ou nõa
    } // final do metodo que seta o Iddentifier do icbox

// metodo que disca o numero mandando o comando @CI número\r\n
    protected boolean dialNumber(String numero) {
        boolean retorno = false;
        try {
            // The number text is appended unchanged, so "1234" sends @CI1234 CR LF and waits the
            // 500 ms default.
            if (serial.Envia("@CI" + numero + "\r\n")) {
                byte[] ret = serial.getBufferByte(3); // return is F\r\n(3 bytes)
                // Success needs the returned bytes to be exactly F CR LF; any longer terminated
                // reply is first cut to its last 3 bytes by getBufferByte.
                retorno = (new String(ret)).equals("F\r\n");
            } // final do if foi enviado algo
        } catch (Exception e) {
            e.printStackTrace(); // exibe o erro na função
        } // final do catch
        if (retorno) {
            System.out.println("discou " + retorno + ":");
        } // final do if discou sucesso
        return (retorno);
    }  // final do metodo dialNumber do IcBox

    // definir captura por voz:
    protected boolean setAudioCapture(int i) { // 0=disable, 1=enable, 2=Enable On-hook option
        boolean retorno = false;
        byte ret_value = 0;
        try {
            // envia o comando @CC + i  onde I = 0(disable), 1(Enable) or 2(Enable On-hook)
            if (serial.Envia("@CC" + i + "\r\n")) {
                // For i = 2 the command is @CC2 CR LF; the reply is read with an 800 ms wait and
                // its first byte is compared with 'F' (70).
                byte[] ret = serial.getBufferByte(3, 800);
                if (ret.length > 1) { // tamnaho minimo de retorno
                    ret_value = ret[0];
                } // final do if
                retorno = (ret_value == 70); // 70 = 'F' (0x46) resposta de sucesso
            } // final do if
        } catch (Exception e) {
            e.printStackTrace(); // exibe o erro na função
        } // final do catch
        return retorno;
    } // final do metodo setAudioCAptura
} // final da classe IcBoxCommand
