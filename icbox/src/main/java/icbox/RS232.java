/*
 * Owns a serial port opened through the gnu.io (RXTX) library and gathers incoming bytes into a
 * shared byte array. AbrirPorta opens the port at 115200 baud, 8 data bits, 1 stop bit, no parity,
 * no flow control, and registers this object as the port's event listener. serialEvent then
 * appends each chunk of received data to buffer. getBufferByte and getBufferAudio take the whole
 * buffer and replace it with an empty array, while Envia writes to the output stream. The boolean
 * flags serialRXLock and serialTXLock mark an append or a write in progress so the other side
 * waits. setPorta must be called before AbrirPorta.
 */
package icbox;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.Vector;

public class RS232 implements Runnable, SerialPortEventListener {

    /**
     * Read by both open methods, so a change takes effect only on the next open.
     */
    public int baudrate = 115200; // baudrate da porta serial
    /**
     * Wait in ms passed to open by AbrirPortax; AbrirPorta uses 500 instead.
     */
    private int timeout = 100; // timeout para conectar na porta serial USB
    private CommPortIdentifier cp; // varíavel para listar as portas rs232
    private SerialPort serial; // objeo serial
    private OutputStream saida; // variavel para enviar comandos pela via rs232 da maquina
    private InputStream entrada; // recebe os dados
    /**
     * Used as the port name unless setPorta replaces it before opening.
     */
    private String porta = "COM1"; // comunicaçao serial
    /**
     * Started on open; it runs run(), which only sleeps briefly.
     */
    private Thread threadLeitura; // informaçoes de threads da serial
    // bloqueio dos processos de leitura e escrita da porta rs232
    private boolean serialRXLock = false; // entrada rx habliita
    /**
     * True while Envia(byte[]) writes; getBufferByte waits on it.
     */
    private boolean serialTXLock = false; // saida tx serial liberada
    /**
     * Set true by a successful open and false by close or a failed open.
     */
    private boolean bConectado; // indica conexào da porta serial

    // cria um buffer do tipo byte para gualdar os dados recebidos pela serial
    protected byte[] buffer = new byte[0];

    // retorna qual a porta serial
    protected String getPorta() {
        return (porta);
    } // final do get porta

    // método para setar a porta serial - COM1 comunicação USB
    public void setPorta(String porta) {
        this.porta = porta;
    } // final do set porta

    // limpa o buffer de recepção de dados via serila rs232
    // inicializa o buffer
    protected synchronized void clearBuffer() {
        // Drops the bytes received but not yet read; later bytes land in the new array.
        buffer = new byte[0];
    } // final do clearBuffer

    // evento close da porta:
    protected void close() {
        // Each resource is closed only if it exists. If a stream close throws IOException, the
        // later closes and the reset of bConectado are skipped.
        try {
            if (entrada != null) { // se a porta serial não for nula
                entrada.close(); //fecha a entrada serial
            } // final do if não for null
            if (saida != null) { // se a saida serial não é nula
                saida.close(); // fecha a porta de saída;
            } // final do if saida nulla
            if (serial != null) { // se a serial não é nula
                serial.close(); // serial fecha se aberto
            } // final do if serial close
            bConectado = false;
            System.out.println("porta " + porta + " fechada");
        } catch (IOException ex) {
            ex.printStackTrace(); // exibe o erro na mensagem
        } // final do try cath para fechar a porta serial

    } // final do metodo close

    // método que recebe o buffer de recepção de informações via serial rs232
    protected byte[] getBufferByte(int tamanho) {
        // Uses a 500 ms wait, the default for every query in IcBoxCommand.
        return (getBufferByte(tamanho, 500));
    } // final do poolbufferbyte

    protected byte[] getBufferByte(int tamanho, int tOut) {
        // The first phase spins without sleeping while a write is in progress, for at most tOut
        // ms; the second phase then starts a new tOut window.
        long initTime = System.currentTimeMillis();
        boolean timeOut = false;
        byte[] temp = new byte[0];
        // espera caso esteja sendo enviado alguma mensagen via serial rs232
        // pool to see if the message is being send through the serial buffer
        while ((serialTXLock) && !timeOut) {
            System.out.println("lock do tx no getbufferserial");
            timeOut = ((System.currentTimeMillis() - initTime) > tOut);
        } // final do while serial lock
        // conta quanto tempo quer eseperar pela magmen de recepção de bytes pela serial
        initTime = System.currentTimeMillis(); // seta o tempo inicial
        timeOut = false; // sem timeout ainda
        // Polls every 10 ms until tOut ms have passed since the second phase began.
        while (!timeOut) {
            // Each poll adds everything received since the last one to temp and empties the shared
            // buffer, so a reply that arrives in several pieces is gathered whole.
            int buffer_size;
            synchronized (this) {
                buffer_size = temp.length + buffer.length; // tamnho do buffer 
                temp = Arrays.copyOf(temp, buffer_size);
                System.arraycopy(buffer, 0, temp, buffer_size - buffer.length, buffer.length);
                buffer = new byte[0];
            }
            // verifica se chegou toda a mensage do termnal pela serail
            if (((buffer_size > 2))
                    && ((temp[buffer_size - 2] == 13) && (temp[buffer_size - 1] == 10))) {
                // Reached only when more than 2 bytes arrived and they end in CR (13) LF (10).
                // With tamanho 3 and the 5 bytes x, x, F, 13, 10, the last 3 bytes F CR LF are
                // returned. A reply shorter than tamanho, for example 4 bytes when 9 were asked
                // for, is returned whole.
                if (buffer_size >= tamanho) {
                    byte[] retorno = new byte[tamanho];
                    System.arraycopy(temp, buffer_size - tamanho, retorno, 0, tamanho);
                    return (retorno);
                } else {
                    byte[] retorno = new byte[buffer_size];
                    System.arraycopy(temp, 0, retorno, 0, buffer_size);
                    return (retorno);
                }// final do if
            } // final do if chegou a
            timeOut = (System.currentTimeMillis() - initTime) > tOut;
            delay_ms(10);
        } // final do while
        // On timeout, returns every byte gathered in the window, which can be an empty array.
        return (temp);
    } // final do pool na mensagem pela serial

    // método para captura de voz
    protected byte[] getBufferAudio() {
        byte[] temp = null;
        try {
            // Waits with no time limit while serialEvent is appending, then takes the whole buffer
            // in one step.
            while ((serialRXLock)) {
                // espera a recepção terminar
            } // final do while lock do rs232
            synchronized (this) {
                int buffer_size = buffer.length; // tamnho do buffer 
                temp = new byte[buffer_size];
                System.arraycopy(buffer, 0, temp, 0, buffer_size);
                buffer = new byte[0];
            }
            // verifica se tem mais de 2 bytes, senão nada
            if (temp.length > 2) {
                return (temp);
            } else {
                return (new byte[0]);
            }// final do if cehgou
        } catch (Exception e) { //catch das alterações de buffer
            e.printStackTrace(); //exibe a exceção
        }// final do trycatch
        return (new byte[0]);
    } // final do metodo getbuffer do audio

    // método que retorna a lista de portas seriais;
    protected Vector getPortList() {
        Vector portas = new Vector(); // cria uma lista de objetos

        try {
            CommPortIdentifier ips; // lista das portas
            Enumeration listaDePortas =  // enumerando a lista das portas encotradas
                    CommPortIdentifier.getPortIdentifiers(); // pega a referencia para
            // as porta ativa
            while (listaDePortas.hasMoreElements()) {// coltra a lista;
                ips = (CommPortIdentifier) listaDePortas.nextElement();
                //foram encotrted comm ports
                if (ips.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    // Only ports of type PORT_SERIAL are listed, by their system names.
                    portas.addElement(ips.getName());
                } // final do if portserial
            } // final do while
        } catch (Exception exc) {
            // A failure during enumeration becomes the exception text as a list entry, so the
            // caller gets strings in both cases.
            portas.addElement(exc.toString());
        } // final do catch

        return (portas); // retorna o vetor de portas
    } // final do metodo get serail port list

    // evento serial do rs232
    public synchronized void serialEvent(SerialPortEvent ev) {
        // Only DATA_AVAILABLE changes state; the line-status and error events fall through to the
        // break.
        switch (ev.getEventType()) {
            case SerialPortEvent.BI:
            case SerialPortEvent.OE:
            case SerialPortEvent.FE:
            case SerialPortEvent.PE:
            case SerialPortEvent.CD:
            case SerialPortEvent.CTS:
            case SerialPortEvent.DSR:
            case SerialPortEvent.RI:
            case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                break;
            case SerialPortEvent.DATA_AVAILABLE:
                try {
                    // Held for the whole append so that Envia and getBufferAudio wait. The finally
                    // clears it even when the read throws.
                    serialRXLock = true;
                    // Reads exactly what available() reports now; bytes arriving later come in a
                    // further event.
                    byte[] readBuffer = new byte[entrada.available()];
                    entrada.read(readBuffer);

                    //atualiza o buffer por completo
                    if (buffer.length > 0) {
                        // Concatenates the held bytes and then the new ones, so 3 held plus 4 new
                        // gives a 7-byte array in arrival order.
                        int total = readBuffer.length;
                        total += buffer.length;
                        byte[] aux = new byte[total];
                        System.arraycopy(buffer, 0, aux, 0, buffer.length);
                        System.arraycopy(readBuffer, 0, aux, buffer.length, readBuffer.length);
                        //grava o total de bytes do aux no buffer
                        buffer = new byte[total];
                        System.arraycopy(aux, 0, buffer, 0, total);
                    } else {
                        buffer = new byte[readBuffer.length];
                        System.arraycopy(readBuffer, 0, buffer, 0, readBuffer.length);
                    } // final do if
                } catch (IOException exx) {
                    exx.printStackTrace();
                } finally {
                    serialRXLock = false;
                }// final do try catch finally da leitura da serial
                break;
        } // final do switch
    } // fial do metod serial evenet

    // método que retorna se a porta serial esta conectada
    protected boolean Conectado() {
        return (bConectado); // retorna o valor da variavel
    } // final do serial conec

    /*
     Abre, configura e instancia os objetos e variáveis necessários
     para abrir uma conexão via porta serial. 
     */
    protected boolean AbrirPortax() {
        // Opens with this.timeout (100 ms) and the port name as owner, in the same order of steps
        // as AbrirPorta, but handles every failure in a single catch that sets bConectado false
        // and closes the port.
        try {

            cp = CommPortIdentifier.getPortIdentifier(porta); // pega o identificador da porta
            serial = (SerialPort) cp.open(porta, timeout); // abre a porta serial			
            serial.setSerialPortParams(baudrate, SerialPort.DATABITS_8,
                    SerialPort.STOPBITS_1, SerialPort.PARITY_NONE); // configurações default
            serial.setFlowControlMode(SerialPort.FLOWCONTROL_NONE); // sem controle de fluxo
            saida = serial.getOutputStream(); // pega a porta de saida dos dados
            entrada = serial.getInputStream(); // pega o stream of data de entrada de dados
            serial.addEventListener(this); // seta o evento da interface com a serial
            serial.notifyOnDataAvailable(true); // espera receber algum dado
            threadLeitura = new Thread(this); // cria uma thread da classe para controlar a leitura
            threadLeitura.setPriority(Thread.MAX_PRIORITY); // seta o valor maximo da taread (Int 10)
            threadLeitura.start(); // inicia o procsseo em background da threadLeitura
            bConectado = true; // informa que esta conectado
            return (true); // retorna que abriu a conexao com sucesso
        } catch (Exception e) { // se não conseguir realizar a conexão em true no trycatch
            bConectado = false; // atualiza as configurações para informar erro
            if (serial != null) {
                serial.close(); // libera a porta aberta antes da falha
            }
            Mensagem(
                    "Erro ao abrir porta serial " + porta + " !\nDescription: " + e
            ); // enviar mensagem na tela, como se fosse a tela da classe montada
            e.printStackTrace(); // imprime na tela de erro a informação
            return (false); // informa que nao conseguiu conectar
        } // final do try
    } // final do metodo abrir porta serial

    /**
     * Steps must run in this order: look up the identifier, refuse a port that is already owned,
     * open it, set its parameters, get the streams, add the listener, enable data notifications
     * and start the thread. Any failure returns false.
     */
    public boolean AbrirPorta() {
        CommPortIdentifier portIdentifier = null;//cria uma new porta 
        boolean retorno = false; // cria uma variavel de reforno
        bConectado = false; // restaura o status de conetcado para falso
        try {
            System.out.println("nome: " + porta + ":"); // para captura a partir da variavel de classe		
            portIdentifier
                    = // get the port identifier
                    CommPortIdentifier.getPortIdentifier(porta);
        } catch (NoSuchPortException ex) { // Serial port did not found
            ex.printStackTrace(); // show the error
            return (false); // return false
        }
        if (portIdentifier.isCurrentlyOwned()) { // the port is right now in use  or locked!
            System.out.println("Erro: Porta j\u00e1 est\u00e1 em uso ou com lock ");
            return (false);
        } // final do if if currently owned
        CommPort comPort = null; // port definition instance
        try {
            // The owner name is this class's name; open waits up to 500 ms if another application
            // holds the port.
            comPort = portIdentifier.open(// try to open serial port 
                    this.getClass().getName(), 500 // wait up to 500 ms for the port
            );
            System.out.println(
                    "comPort" + this.getClass().getName()
            );
        } catch (PortInUseException ex) { // in case of busy.
            ex.printStackTrace(); // show the error
            return (false); // return false
        } // final do try ... !catch
        if (comPort instanceof SerialPort) { // switch to serial port type 
            serial = (SerialPort) comPort; // set to serial space
            try {   // try to connect and configure the BaudRate of the serial port
                serial.setSerialPortParams(baudrate, // 115200
                        SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                serial.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            } catch (UnsupportedCommOperationException ex) { // in case of error
                ex.printStackTrace(); // show the error
                serial.close(); // release the port opened above
                Mensagem(
                        "Erro ao abrir porta serial " + porta + " !\nDescription: " + ex
                ); // enviar mensagem na tela, como se fosse a tela da classe montada
                return (false); // return false
            } // final do try ...!catch 	 	 
            try {
                entrada = serial.getInputStream();
                saida = serial.getOutputStream();
                try {
                    // gnu.io allows one listener per port, so registering a second one throws
                    // TooManyListenersException.
                    serial.addEventListener(this);
                    retorno = true;
                } catch (TooManyListenersException ex) {
                    ex.printStackTrace();
                    serial.close();
                    return (false);
                }
                // Data notifications are off by default in gnu.io; without this call serialEvent
                // would get no data events and buffer would stay empty.
                serial.notifyOnDataAvailable(true);
                // define a thread (abaixo) que executa o metodo run()
                threadLeitura = new Thread(this);
                // The thread only runs run(); received data is handled by serialEvent, not by this
                // thread.
                threadLeitura.setPriority(Thread.MAX_PRIORITY);
                threadLeitura.start();
                bConectado = true;
                retorno = true;
            } catch (IOException ex) {
                ex.printStackTrace();
                serial.close();
                Mensagem(
                        "Erro ao abrir porta serial " + porta + " !\nDescription: " + ex
                ); // enviar mensagem na tela, como se fosse a tela da classe montada	
                return (false); // return false
            }// final do try stream ...!catch entrada saida
            bConectado = true; // porta conectada
        } else { // o tipo da porta não é serial retorna false
            // Reached when the opened port is not a serial port, for example a parallel port.
            retorno = false;
        } // final if		
        return (retorno); // retorna a condição
    } // final do abrir porta

    //método para mostarr mensagem na tela
    protected void Mensagem(String msg) {
        System.out.println(msg);
    }

    // método que limpa o buffer de recepção e de envio de dados via serial
    protected void limpaBuffer() {
        // Empties the received bytes, then flushes any pending output.
        limpaBufferEntrada();
        limpaBufferSaida();
    }

    //método q limpa o buffer de entrada dos dados recebidos pela serial
    protected synchronized void limpaBufferEntrada() {
        buffer = new byte[0];
    } // final do limpaBuffeEntrada

    // limpa o buffer de saida de dados da porta serial
    protected void limpaBufferSaida() {
        try {
            // Exceptions are swallowed, including the NullPointerException when no port has been
            // opened and saida is null.
            saida.flush();
        } catch (Exception ig) {
        }
    } // final do limpaBufferSaida

    // método para ativar um delay de ms determinado pelo programador
    protected void delay_ms(int tempo) {
        try {
            Thread.sleep(tempo);
        } catch (Exception erro) {
        }
    } // final do delay em ms

    // método que gera um delay em segundos
    protected void delay_s(int tempo) {
        try {
            // The product is int arithmetic, so a tempo above 2147483 overflows; a negative result
            // makes sleep throw, and that exception is swallowed.
            Thread.sleep(tempo * 1000);
        } catch (Exception erro) {
        }
    } // final do método delay em s

    // envia uma string interpretanda como byte array
    public boolean Envia(String valor) {
        // Waits in 50 ms steps while serialEvent is appending, for up to 1 s, and then sends
        // anyway. The two messages below only report that state. The command text is turned into
        // bytes with the platform charset, which leaves the ASCII commands unchanged.
        long initTime = System.currentTimeMillis(); // armazena o tempo inicial
        // verifica se o rx lock da serial é verdadeiro
        boolean timeOut = false; // ainda sem time out
        while ((serialRXLock) && !timeOut) { // id na entrada dos dados
            // e nAo time out ainda
            delay_ms(50); // espera 50 mS
            // verifica se no limite do time out
            timeOut = ((System.currentTimeMillis() - initTime) > 1000); // geração de time out em 1 segundos 
        } // fim do while
        // avisa do time out, mas envia mesmo assim
        if (timeOut) {
            System.out.println("TimOut ao enviar pela serial"); // imprime na tela o time out
        } // fim do if
        // avisa se o rx lock ainda for true
        if (serialRXLock) {
            System.out.println("Com rxlock"); // o serialrx ainda esta ocupado
        } // final do if rx lock
        // envia
        return (Envia(valor.getBytes()));
    } // fim do metodo de envio no formato byte/string

    // método para enviar dados via serial
    public boolean Envia(byte[] valor) {
        try { // manipulador de erro
            // como vai enviar bloqueia os eventos rxlock da seiral
            serialTXLock = true; // enviando
            // Writes the whole array in one call. true only means the stream accepted the bytes,
            // not that the device answered. When no port was opened, saida is null and the catch
            // returns false.
            saida.write(valor, 0, valor.length); // envia os dados pela serial
            return (true); // dados enviados com sucesso
        } catch (Exception e) { // em caso de erro execute essas linhas de código
            e.printStackTrace(); // exibe o erro de envio de dados
            System.out.println("Erro ao enviar serial: " + e.toString()); // mostra qual o erro na serial
            return (false); // falha ao enviar os dados
        } finally {
            // The finally block clears the flag after both success and failure, so a failed write
            // never leaves getBufferByte waiting on it.
            serialTXLock = false; // libera o torneal da serial
        } // final do try e catch 
    } // fim do metodo para enviar via serial

    // runnable = thread iniciada na abertura da porta
    @Override
    public void run() {
        try {
            // The thread ends after this 5 ms sleep; incoming data keeps arriving through
            // serialEvent.
            Thread.sleep(5); // espera 5 ms
        } catch (Exception e) { // get the erro in the catch
        } // fim do try catch
    } // final do metodo run serial
} // fim da classe RS232
