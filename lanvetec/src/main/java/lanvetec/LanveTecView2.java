/*
 * Swing window that writes a firmware image to a device over USB, with an optional serial-port
 * link used to read the current version and to send the command that starts the device's
 * bootloader. A background thread polls USB every second and switches the window between its
 * serial-only and update layouts as the device appears and disappears. Choosing a file starts a
 * worker thread. That thread decodes the file, parses S1 records into S19data, then erases,
 * programs and sum-checks the flash, retrying with longer delays, and finally writes an 8-digit
 * serial (production mode only) and a fixed 8-byte block. Shared boolean fields carry each stage's
 * outcome to the next, and threadEnabled pauses the polling while a run is in progress. The last
 * serial and last file path persist through ClasseProperties.
 */
package lanvetec;

import com.icaste.JCommUSB_2_0.USBDevice;
import com.icaste.JCommUSB_2_0.USBException;

import lanvetec.util.ClasseBlowFish;
import lanvetec.util.ExtensionFileFilter;
import lanvetec.util.S19Line;
import lanvetec.util.USBICbox;
import lanvetec.util.clsUtil;

import icbox.IcBox;

import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.Timer;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.filechooser.FileFilter;

import org.apache.log4j.Logger;

/**
 * Three threads share this object's fields: the event thread, the USB polling thread and the
 * update thread. Each stage writes its *_OK flag, and atualizaFirmware reads those flags to decide
 * whether to go on.
 */
public class LanveTecView2 extends JFrame {

    final Logger logger = Logger.getLogger(LanveTecView2.class);
    private String fileName = "";
    private JFileChooser fc = null;
    private FileReader input = null;
    private BufferedReader bufRead = null;
    /**
     * Whole input file joined without line breaks, later replaced by the getDecript output that
     * parserArquivo splits on '|'.
     */
    private StringBuffer strBfArquivo = null;
    private String linha = null;
    /**
     * Count of '|' tokens in the decoded text; the file is accepted only when it exceeds 10, and
     * setMaximumPb sizes the bars from it.
     */
    private int numLinha = 0;
    /**
     * S19Line records kept by parserArquivo, in file order; only addresses below
     * INICIO_FLASH_PROTEGIDA and not equal to SERIAL_NUMBER_ADDRESS get in. GravaUc and checkCRC
     * both walk it, and PreparaNovaGravacao reuses it without reading the file again.
     */
    private Vector S19data;
    /**
     * Upper bound of the area this code touches: records at or above it are dropped, and apagaUc
     * stops erasing before it, so its last sector is 0xFA00 to 0xFBFF.
     */
    private int INICIO_FLASH_PROTEGIDA = 0xfc00;
    /**
     * Address of the 8-byte serial number: its record is never taken from the file, its sector is
     * erased only in production mode, and gravaSerialNumber writes it separately.
     */
    private int SERIAL_NUMBER_ADDRESS = 0xf800;
    private boolean SERIAL_CONNECTED = false;
    /**
     * Stage results, each set by its own method (parserArquivo, apagaUc, GravaUc, checkCRC) and
     * cleared by ResetFlags; in atualizaFirmware a stage runs only when the flag before it is
     * true.
     */
    private boolean PARSE_OK = false;
    private boolean ERASE_OK = false;
    private boolean PROGRAM_OK = false;
    private boolean CRC_OK = false;
    /**
     * Once set, the polling loop disposes the window at the next attach or detach change it sees.
     */
    private boolean APPLICATION_EXIT = false;
    /**
     * True while the serial port is open and has passed checkConnectionStatus; recovery-mode
     * status text is written only when it is false.
     */
    private boolean serialConnection = false;
    /**
     * ASCII codes of the 8 serial digits, filled by validaSerial and written at
     * SERIAL_NUMBER_ADDRESS; getCRCSerial derives the expected check value from them.
     */
    private int[] serialValidado = new int[8];
    /**
     * Enabled when the "mp" property equals "11111111"; shows the serial panel and makes each
     * update also write a serial number.
     */
    private boolean MODO_PRODUCAO = false;
    /**
     * Set when the device is already present on USB at startup; together with MODO_PRODUCAO it
     * decides whether validaSerial checks the field.
     */
    private boolean MODO_RECOVERY = false;
    /**
     * 16-bit running sum of the data bytes of kept records, turned into 65535 minus that sum at
     * the end of parsing and compared with the device's answer in checkCRC.
     */
    private int crc_acumulador = 0x0000;
    private Thread checkUSB;
    private Thread threadAtualizacao;
    private USBICbox usbIcbox;
    private IcBox serialIcbox;
    /**
     * Written by the polling thread and read once by the constructor after its one-second wait.
     */
    boolean hasUSBAtacched = false;
    /**
     * Gate for the polling loop: while false the loop only sleeps, so no USB check or layout
     * change happens during file selection or an update.
     */
    boolean threadEnabled = false;
    private clsUtil clsUtil;
    private String versao = "";
    private ClasseProperties properties;
    /**
     * Delay plus one of the attempt whose CRC passed, which is the value GravaUc used in that
     * attempt.
     */
    private int delayOk = 0;

    /**
     * Builds the form and starts the USB poll, then picks the starting layout from the first poll
     * result before it reads the saved properties.
     */
    public LanveTecView2() {
        initComponents();

        setTitle("Atualizador Firmware ICBOX - build 26-08-2013");
        logger.info("LanveTecView - Inicio execução firmware update.");
        clsUtil = new clsUtil();

        messageTimer = new Timer(10, null);
        busyIconTimer = new Timer(10, null);

        // Polling thread; CheckUSBDevice returns only through an exception other than a
        // USBException, which it logs and polls on, and this run method logs anything thrown,
        // which ends the thread.
        checkUSB = new Thread() {

            @Override
            public void run() {
                try {
                    CheckUSBDevice();
                } catch (Exception ex) {
                    logger.error(LanveTecView2.class.getName(), ex);
                }
            }
        };
        threadEnabled = true;
        checkUSB.start();

        btHabilitarUpgrade.setText("Ativar Modo BootLoader");
        btAtualizarPortas.setText("Atualizar portas");
        btConectarSerial.setText("Conectar");

        try {
            Thread.sleep(1000); // aguarda a primeira verificação do dispositivo USB

        } catch (InterruptedException ex) {
            logger.error(LanveTecView2.class.getName(), ex);
        }

        // Device already on USB at startup means bootloader recovery mode: the serial controls are
        // locked and the update panel is shown at once.
        if (hasUSBAtacched) {
            usbIcbox = new USBICbox(0);
            setRecoveryStatus(true);
            MODO_RECOVERY = true;
            logger.info("Modo recovery detectado");
            System.out.println("Modo revocery detectado");
        } else {
            btHabilitarUpgrade.setVisible(false);
            lbVersao.setText("Versão de firmware atual:");
            lbStatusSerial.setText("Desconectado");
            painelAtualizacao.setVisible(false);
        }
        // Fills the port combo box, replacing the placeholder items set in initComponents.
        initSerialIcBox();

        changeSize(false);

        properties = new ClasseProperties();
        String modo = properties.getProperties().getProperty("mp");
        String serial = properties.getProperties().getProperty("serial");
        edtSerial.setText(serial);
        // The saved serial is the last one written successfully, so incrementing it offers the
        // next number. The validaSerial call inside runs before MODO_PRODUCAO is set, so it checks
        // the field only in recovery mode.
        incrementaSerial();

        if (modo.equals("11111111")) {
            MODO_PRODUCAO = true;
            logger.info("Modo producao habilitado, edit do serial e auto incremento habilitado. serial:" + serial);
        }

        if (!MODO_PRODUCAO) {
            edtSerial.setVisible(false);
            chkAutoIncrementar.setVisible(false);
            jPanel3.setVisible(false);

        } else {
            if (chkAutoIncrementar.isSelected()) {
                incrementaSerial();
            }
        }

    }

    /**
     * Locks every serial-port control and shows the update panel, leaving opening a firmware file
     * as the only action; status labels are overwritten only when no serial session is open.
     */
    private void setRecoveryStatus(boolean arg) {
        btConectarSerial.setEnabled(false);
        btHabilitarUpgrade.setEnabled(false);
        btAtualizarPortas.setEnabled(false);
        comboSerialPort.setEnabled(false);
        painelAtualizacao.setVisible(true);
        if (!serialConnection) {
            lbStatusSerial.setText("Modo bootloader recovery.");
            lbVersao.setText("Versão de firmware atual: desconhecido");
        }
    }

    /**
     * Layout for no device on USB: serial controls usable, update panel hidden, bootloader button
     * disabled until a serial connection succeeds.
     */
    private void setInitialStatus() {
        btConectarSerial.setEnabled(true);
        btHabilitarUpgrade.setEnabled(false);
        btAtualizarPortas.setEnabled(true);
        comboSerialPort.setEnabled(true);
        painelAtualizacao.setVisible(false);
        lbStatusSerial.setText("");
        lbVersao.setText("Versão de firmware atual:");
    }

    /**
     * Runs for the life of the polling thread, checking once a second. Only the first attached
     * device is inspected, and it counts as present when its path contains "15a2" and either
     * "0045" or "0035". Layout work happens only on a change between polls: attach creates a fresh
     * usbIcbox and switches to the update layout, and detach restores setInitialStatus.
     */
    public void CheckUSBDevice() throws InterruptedException, USBException {
        boolean changed = false;
        boolean prev = false;

        while (true) {
            try {
                if (threadEnabled) {
                    int qtde;
                    qtde = USBDevice.getNumAttachedDevices();
                    prev = hasUSBAtacched;
                    if (qtde > 0) {
                        String path = USBDevice.getAttachedDevicePath(0);
                        hasUSBAtacched = (path.contains("15a2") && (path.contains("0045") || path.contains("0035")));
                    } else {
                        hasUSBAtacched = false;
                    }

                    if (prev != hasUSBAtacched) {
                        changed = true;
                    } else {
                        changed = false;
                    }

                    // The icon and its text are refreshed on every pass, not only on changes.
                    setUSBIcon(hasUSBAtacched);

                    if (changed) {
                        if (hasUSBAtacched) {
                            // A new USBICbox on device index 0 is made at each attach, so later
                            // erase and program calls go to the device that just appeared.
                            usbIcbox = new USBICbox(0);
                            painelAtualizacao.setVisible(hasUSBAtacched);
                            changeSize(hasUSBAtacched);
                            setUSBIcon(hasUSBAtacched);
                            if (!serialConnection) {
                                setRecoveryStatus(false);
                            }
                        } else {
                            setInitialStatus();
                        }
                        // APPLICATION_EXIT is acted on only here, at a plug or unplug, which is
                        // why the success and failure messages ask the user to disconnect the
                        // device. Interrupting this thread makes the next Thread.sleep throw
                        // InterruptedException, which leaves the loop and reaches the run method's
                        // catch.
                        if (APPLICATION_EXIT) {
                            logger.info("Aplicacao encerrada");
                            encerraAplicacao();
                        }
                    }
                }
            } catch (USBException e) {
                e.printStackTrace();
                logger.error(e);
            }
            Thread.sleep(1000);
        }
    }

    /**
     * Closes the window and the serial port and stops the polling thread, so nothing keeps the
     * program running.
     */
    private void encerraAplicacao() {
        dispose();
        serialIcbox.closeCOMPort();
        checkUSB.interrupt();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new JLabel();
        painelConexao = new JPanel();
        comboSerialPort = new JComboBox<>();
        btConectarSerial = new JButton();
        btAtualizarPortas = new JButton();
        btHabilitarUpgrade = new JButton();
        lbStatusSerial = new JLabel();
        lbVersao = new JLabel();
        jLabel3 = new JLabel();
        painelAtualizacao = new JPanel();
        lbArquivo = new JLabel();
        lbApagar = new JLabel();
        lbGravar = new JLabel();
        lbCRC = new JLabel();
        pbParser = new JProgressBar();
        pbApagar = new JProgressBar();
        pbGravar = new JProgressBar();
        pbCRC = new JProgressBar();
        jPanel3 = new JPanel();
        jLabel7 = new JLabel();
        edtSerial = new JTextField();
        chkAutoIncrementar = new JCheckBox();
        btAbrirArquivo = new JButton();
        jLabel2 = new JLabel();

        jLabel1.setText("jLabel1");

        // Closing the window ends the JVM, together with the polling and update threads.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        painelConexao.setBorder(
            BorderFactory.createTitledBorder("Configuração da Porta Serial"));

        // Placeholder entries; initSerialIcBox clears them and lists the real ports.
        comboSerialPort.setModel(new DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        btConectarSerial.setText("Conectar");
        
        btConectarSerial.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btConectarSerialActionPerformed(evt);
            }
        });

        btAtualizarPortas.setText("Atualizar Portas");
        btAtualizarPortas.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btAtualizarPortasActionPerformed(evt);
            }
        });

        btHabilitarUpgrade.setText("Habilitar modo bootloader");
        btHabilitarUpgrade.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btHabilitarUpgradeActionPerformed(evt);
            }
        });

        // The placeholder texts here, on lbVersao and on jLabel2 are replaced by the constructor,
        // the status methods or setUSBIcon.
        lbStatusSerial.setText("jLabel1");

        lbVersao.setText("jLabel2");

        jLabel3.setText("Build04122013");

        GroupLayout painelConexaoLayout = new GroupLayout(painelConexao);
        painelConexao.setLayout(painelConexaoLayout);
        painelConexaoLayout.setHorizontalGroup(painelConexaoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(painelConexaoLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(painelConexaoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(painelConexaoLayout.createSequentialGroup()
                        .addGroup(painelConexaoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(lbStatusSerial)
                            .addComponent(lbVersao))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(btHabilitarUpgrade, GroupLayout.PREFERRED_SIZE, 180, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, painelConexaoLayout.createSequentialGroup()
                        .addComponent(comboSerialPort, GroupLayout.PREFERRED_SIZE, 120, GroupLayout.PREFERRED_SIZE)
                        .addGap(40)
                        .addComponent(btConectarSerial)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 49, Short.MAX_VALUE)
                        .addComponent(btAtualizarPortas, GroupLayout.PREFERRED_SIZE, 116, GroupLayout.PREFERRED_SIZE)))
                .addGap(25))
            .addGroup(GroupLayout.Alignment.TRAILING, painelConexaoLayout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel3)
                .addContainerGap())
        );
        painelConexaoLayout.setVerticalGroup(painelConexaoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(painelConexaoLayout.createSequentialGroup()
                .addGap(21)
                .addGroup(painelConexaoLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(comboSerialPort, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btConectarSerial)
                    .addComponent(btAtualizarPortas))
                .addGap(18)
                .addGroup(painelConexaoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(painelConexaoLayout.createSequentialGroup()
                        .addComponent(lbStatusSerial)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(lbVersao))
                    .addComponent(btHabilitarUpgrade))
                .addGap(18)
                .addComponent(jLabel3)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Update panel; it is visible only while a device is on USB or in recovery mode.
        painelAtualizacao.setBorder(
            BorderFactory.createTitledBorder("Atualização de Firmware"));

        lbArquivo.setText("Clique em \"Abrir Arquivo\"");

        lbApagar.setText("Apagar");

        lbGravar.setText("Gravar");

        lbCRC.setText("Validar");

        // Serial-number panel; the constructor hides it outside production mode.
        jPanel3.setBorder(BorderFactory.createTitledBorder("Número de Série Interno"));

        jLabel7.setText("Serial interno:");

        chkAutoIncrementar.setText("Auto Incrementar");
        chkAutoIncrementar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                chkAutoIncrementarActionPerformed(evt);
            }
        });

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel7)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(edtSerial, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE)
                .addGap(49)
                .addComponent(chkAutoIncrementar)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        jPanel3Layout.setVerticalGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGap(18)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel7)
                    .addComponent(edtSerial, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(chkAutoIncrementar))
                .addContainerGap(34, Short.MAX_VALUE))
        );

        btAbrirArquivo.setText("Abrir arquivo");
        btAbrirArquivo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btAbrirArquivoActionPerformed(evt);
            }
        });

        GroupLayout painelAtualizacaoLayout = new GroupLayout(painelAtualizacao);
        painelAtualizacao.setLayout(painelAtualizacaoLayout);
        painelAtualizacaoLayout.setHorizontalGroup(painelAtualizacaoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(painelAtualizacaoLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(painelAtualizacaoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(painelAtualizacaoLayout.createSequentialGroup()
                        .addGroup(painelAtualizacaoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(lbApagar)
                            .addComponent(lbCRC)
                            .addComponent(lbGravar)
                            .addComponent(lbArquivo)
                            .addComponent(btAbrirArquivo))
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(painelAtualizacaoLayout.createSequentialGroup()
                        .addGroup(painelAtualizacaoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(pbParser, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(pbApagar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(pbGravar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(pbCRC, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addContainerGap())))
        );
        painelAtualizacaoLayout.setVerticalGroup(painelAtualizacaoLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(painelAtualizacaoLayout.createSequentialGroup()
                .addComponent(btAbrirArquivo)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(lbArquivo)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(pbParser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18)
                .addComponent(lbApagar, GroupLayout.PREFERRED_SIZE, 14, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pbApagar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(27)
                .addComponent(lbGravar)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pbGravar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(28)
                .addComponent(lbCRC)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(pbCRC, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18)
                .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );

        jLabel2.setText("jLabel2");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(painelConexao, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(painelAtualizacao, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel2)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(26)
                .addComponent(painelConexao, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(painelAtualizacao, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jLabel2)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs on the event thread. It resets the progress display, lets the user pick a file and
     * checks the serial field. It then hands parsing and flashing to a new thread, so the dialogs
     * and USB transfers of that work do not hold up this handler.
     */
    private void btAbrirArquivoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btAbrirArquivoActionPerformed
        setResetPb();
        if (abreArquivo()) {
            if (validaSerial()) {

                // Disabled before the thread starts, so a second click cannot begin a parallel run
                // on the same usbIcbox and shared flags.
                btAbrirArquivo.setEnabled(false);

                threadAtualizacao = new Thread() {
                    @Override
                    public void run() {
                        iniciaProcesso();
                    }
                };

                threadAtualizacao.start();
                return;
            }
        }
        // No run was started, so the polling paused by abreArquivo goes on again.
        threadEnabled = true;
    }//GEN-LAST:event_btAbrirArquivoActionPerformed

    /**
     * Toggles the serial session: when connected, it closes the port and returns the controls to
     * their state before connection; otherwise it tries to connect through checkSerialConnection.
     */
    private void btConectarSerialActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btConectarSerialActionPerformed
        if (serialConnection) {
            serialIcbox.closeCOMPort();
            btConectarSerial.setText("Conectar");
            comboSerialPort.setEnabled(true);
            btAtualizarPortas.setEnabled(true);
            btHabilitarUpgrade.setVisible(false);
            lbStatusSerial.setText("Desconectado");
            lbVersao.setText("");
            painelConexao.setEnabled(false);
            serialConnection = false;
        } else {
            checkSerialConnection();
        }
        logger.info("Botao conectar serial selecionado");

    }//GEN-LAST:event_btConectarSerialActionPerformed

    private void btHabilitarUpgradeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btHabilitarUpgradeActionPerformed
        serialIcbox.getSerial().Envia("@CW\r\n".getBytes());
        lbStatusSerial.setText("Modo Bootloader habilitado");
        btConectarSerial.setEnabled(false);
        btHabilitarUpgrade.setEnabled(false);
        logger.info("Botao habilitar upgrade selecionado");
    }//GEN-LAST:event_btHabilitarUpgradeActionPerformed

    /**
     * The serial field is read-only while auto-increment is on, since incrementaSerial then sets
     * its value.
     */
    private void chkAutoIncrementarActionPerformed(ActionEvent evt) {//GEN-FIRST:event_chkAutoIncrementarActionPerformed
        if (chkAutoIncrementar.isSelected()) {
            edtSerial.setEnabled(false);            
        }else {
            edtSerial.setEnabled(true);
        }
        logger.info("check auto incrementar selecao:"+chkAutoIncrementar.isSelected() );
    }//GEN-LAST:event_chkAutoIncrementarActionPerformed

    /**
     * Rebuilds serialIcbox and the port list, so ports added after startup appear.
     */
    private void btAtualizarPortasActionPerformed(ActionEvent evt) {//GEN-FIRST:event_btAtualizarPortasActionPerformed
        initSerialIcBox();
         logger.info("Botao atualizar portas selecionado");
    }//GEN-LAST:event_btAtualizarPortasActionPerformed

    /**
     * Runs on the update thread. It parses the file, asks for confirmation showing the version
     * found, and calls atualizaFirmware when the answer is yes. Answer 0 is treated as yes and 1
     * as no, and any other value does nothing. On no, a second dialog explains how to abort, and
     * answer 0 there closes the window and the serial port and ends the USB polling. When nothing
     * is flashed, opening a file and the polling are available again.
     */
    private void iniciaProcesso() {
        logger.info("Incio Processo atualizacao");
        if (parserArquivo()) {
            lbArquivo.setText("Arquivo válido");
            if (PARSE_OK) {         
                // Stays empty when no file parsed so far ended with a non-S1 token longer than 3
                // characters.
                if (versao.equals("")) {
                    versao = "não identificada";
                }
                int opcao = clsUtil.getRetornoConfirmacao(this, "Deseja realmente atualizar para a \r\n versão : " + versao + "?\r\n Todo as informações serão apagadas!", "Confirmação");
                logger.info("Deseja realmente atualizar para a  versão : " + versao + "?" );
                
                if (opcao == 0) {
                    //yes
                    atualizaFirmware();
                }
                if (opcao == 1) {
                    //no

                    final int opcao2 = clsUtil.getRetornoConfirmacao(this, "Atualização cancelada.\r\n Atenção! Remova o IcBox da porta USB para cancelar a atualização, \r\n aguarde 10 segundos e conecte novamente.", "Cancela atualização");
                     logger.info("Atualização cancelada. Atenção! Remova o IcBox da porta USB para cancelar a atualização, "
                     + " aguarde 10 segundos e conecte novamente.");
                    if (opcao2 == 0) {
                        encerraAplicacao();
                    }
                }
                if (opcao != 0) {
                    btAbrirArquivo.setEnabled(true);
                    threadEnabled = true;
                }

            }

        } else {
            btAbrirArquivo.setEnabled(true);
            threadEnabled = true;
        }
    }

    /**
     * Drives the erase, program and check cycle up to five times, one delay per attempt from the
     * table (1, 2, 5, 10 and 20, logged as msecs), stopping at the first attempt whose CRC
     * matches. After a passing cycle it writes the serial number in production mode, then the
     * verification bytes, each with its own five tries. The outcome decides between saving the
     * serial and offering another unit, and exiting at the next USB change.
     */
    private void atualizaFirmware() {
        int[] delay = new int[]{1, 2, 5, 10, 20, 50};
        int tentativa = 0;
        boolean sucesso = false;
        // Polling is paused for the whole run, so an attach or detach cannot replace usbIcbox
        // mid-transfer; the last statement of the method sets it back to true on every path,
        // unless PreparaNovaGravacao has started the next run, which then keeps it paused.
        threadEnabled = false;

        while (!sucesso && tentativa < 5) {
            logger.info("Inicio ciclo com delay de " + delay[tentativa] + " msecs");
            if (PARSE_OK) {
                apagaUc(delay[tentativa]);
                if (ERASE_OK) {
                    // Programming uses one more than the erase and check of the same attempt; for
                    // example, the third attempt erases with 5, programs with 6 and checks with 5.
                    GravaUc(delay[tentativa] + 1);
                    if (PROGRAM_OK) {
                        checkCRC(delay[tentativa]);
                        System.out.println("CRC:" + CRC_OK);
                        if (CRC_OK) {
                            sucesso = CRC_OK;
                            delayOk = delay[tentativa] + 1;
                        }else {
                            logger.error("Erro ao verificar CRC");
                        }
                        
                    }else {
                        logger.error("Erro ao programar");
                    }

                } else {
                    logger.error("Erro ao apagar");
                }

            } else {
                logger.error("Erro ao parsear");
            }
            tentativa++;
        }

        boolean sucesso_byte = false;
        boolean sucesso_serial = false;
        // Serial and verification-byte writes happen only after the attempt that ended the loop
        // passed every stage.
        if (PARSE_OK && ERASE_OK && PROGRAM_OK && CRC_OK && sucesso) {
            if (MODO_PRODUCAO) {
                tentativa = 0;

                while (!sucesso_serial && tentativa < 5) {
                    sucesso_serial = gravaSerialNumber(delay[tentativa]);
                    tentativa++;
                }

                if (sucesso_serial) {
                    logger.info("Numero serial gravado com sucesso.");
                } else {
                    logger.info("Erro ao gravar numero de série interno.");
                }
            } else {
                // Outside production mode no serial is written, so that step counts as passed.
                sucesso_serial = true;
            }
            tentativa = 0;

            // The verification bytes at 0x8200 are written last, after the image and the serial
            // have been checked.
            while (!sucesso_byte && tentativa < 5) {
                sucesso_byte = gravaByteVerificacao(delay[tentativa]);
                tentativa++;
            }
        }

        if ((sucesso == true) && (sucesso_serial == true) && (sucesso_byte == true)) {
            logger.info("Atualizacao concluída com sucesso");
            if (MODO_PRODUCAO) {
                // Saving the serial only after full success keeps the stored value at the last
                // number actually written, which the constructor increments on the next start.
                properties.setValor("serial", edtSerial.getText());
                if (MODO_PRODUCAO) {
                    clsUtil.getRetornoInformacao(this, "Atualização realizada com sucesso.\r\n O número serial gravado é: " + edtSerial.getText() + "\r\n Para completar o processo, desconecte o IcBox da porta USB", "Sucesso na gravação");
                    logger.info("Atualização realizada com sucesso. O número serial gravado é: " + edtSerial.getText() + 
                    " Para completar o processo, desconecte o IcBox da porta USB");
                    threadEnabled = true;
                    if (chkAutoIncrementar.isSelected()) {
                        // Starts the next unit with the same parsed image. This call runs on the
                        // current update thread, so the thread started by PreparaNovaGravacao may
                        // begin before this method reaches its last line.
                        PreparaNovaGravacao();
                    } else {
                        btAbrirArquivo.setEnabled(true);
                    }
                }
            } else {
                clsUtil.getRetornoInformacao(this, "Atualização realizada com sucesso.\r\n Para completar o processo, desconecte o IcBox da porta USB, \r\n aguarde 10 segundos e conecte novamente. \r\n Esta aplicação se encerrará automaticamente.", "Sucesso na atualização");
                logger.info("Atualização realizada com sucesso.Para completar o processo, desconecte o IcBox da porta USB, aguarde 10 segundos e conecte novamente. Esta aplicação se encerrará automaticamente.");
                threadEnabled = true;
                APPLICATION_EXIT = true;
            }
        } else {
            // Failure clears all stage flags and the progress labels; the window then closes at
            // the next USB change.
            ResetFlags();
            clsUtil.getRetornoInformacao(this, "Erro durante atualização.\r\n Desconecte o IcBox porta USB, reinicie esta aplicação e \r\n reconecte o Icbox na porta USB.", "Erro");
            logger.info("Erro durante atualização.Desconecte o IcBox porta USB, reinicie esta aplicação e reconecte o Icbox na porta USB.");
            threadEnabled = true;
            APPLICATION_EXIT = true;
        }
        if (threadAtualizacao == Thread.currentThread()) {
            threadEnabled = true;
        }

    }

    /**
     * Writes the 8 values {1,0,0,0,0,0,0,0} at 0x8200, retrying once with delay + 100 instead of
     * delay + 20, then reads them back through the device's sum check. Returns true only when the
     * write succeeded and the sum matches; a failing read-back call is only printed.
     */
    private boolean gravaByteVerificacao(int delay) {
        boolean retorno = false;
        boolean verifica_byte = false;
        int[] vetor_verificacao = new int[]{0x1, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,};

        retorno = usbIcbox.flash_program(0x8200, 8, vetor_verificacao, false, delay + 20);

        if (!retorno) {
            retorno = usbIcbox.flash_program(0x8200, 8, vetor_verificacao, false, delay + 100);
        }
        // Same call order as checkCRC: CRC_verify(true, ...) first, then flash_program with its
        // fourth argument true over the same bytes, then CRC_verify(false, ...) for the two-byte
        // result.
        usbIcbox.CRC_verify(true, 10);

        if (!usbIcbox.flash_program(0x8200, 8, vetor_verificacao, true, delay)) {
            verifica_byte = false;
            System.out.println("erro ao verificar endereço byte de verificação " + Integer.toHexString(0x8200));
        }

        byte result[] = usbIcbox.CRC_verify(false, delay);

        // The two returned bytes form a big-endian 16-bit value: bytes 0x00, 0x01 give 1, and
        // 65535 - 1 = 0xFFFE, the only passing value here since the written bytes sum to 1.
        int CRC = ((result[0] & 0xff) << 8) + ((result[1] & 0xff));

        CRC = 65535 - CRC;
        System.out.println("CRC-byte_verificador: " + Integer.toHexString(CRC));

        if (CRC == 0xFFFE) {
            verifica_byte = true;
            System.out.println("CRC byte verificação ok!");
            System.out.println("retorno: " + retorno);
        } else {
            System.out.println("o crc do byte de validação deveria ser  " + "fffe . o calculo foi: " + Integer.toHexString(CRC));
        }
        return retorno && verifica_byte;
    }

    /**
     * Same write-then-sum pattern as gravaByteVerificacao, applied to the 8 ASCII digits in
     * serialValidado at SERIAL_NUMBER_ADDRESS; the expected value comes from getCRCSerial instead
     * of a constant.
     */
    private boolean gravaSerialNumber(int delay) {

        boolean retorno = false;
        boolean verifica_CRC = false;

        retorno = usbIcbox.flash_program(SERIAL_NUMBER_ADDRESS, 8, serialValidado, false, delay + 20);

        if (!retorno) {
            retorno = usbIcbox.flash_program(SERIAL_NUMBER_ADDRESS, 8, serialValidado, false, delay + 100);
        }

        usbIcbox.CRC_verify(true, 10);

        if (!usbIcbox.flash_program(SERIAL_NUMBER_ADDRESS, 8, serialValidado, true, delay)) {
            verifica_CRC = false;
            System.out.println("erro ao verificar endereço do serial " + Integer.toHexString(SERIAL_NUMBER_ADDRESS));
        }

        byte result[] = usbIcbox.CRC_verify(false, delay);

        int CRC = ((result[0] & 0xff) << 8) + ((result[1] & 0xff));

        CRC = 65535 - CRC;
        int crc_calculado = getCRCSerial();
        System.out.println("CRC-serial: " + Integer.toHexString(CRC));
        System.out.println("CRC-serial calculadocumulador: " + Integer.toHexString(crc_calculado));

        // Example: serial "00000123" sums to 5*48 + 49 + 50 + 51 = 390, so the device must return
        // 0x0186 for 65535 - 390 = 0xFE79 to match.
        if (CRC == crc_calculado) {
            verifica_CRC = true;
            System.out.println("o crc serial: " + Integer.toHexString(CRC));
            System.out.println("retorno: " + retorno);
        } else {
            System.out.println("o crc do serial nao esta correto. o calculo foi: " + Integer.toHexString(CRC));
        }
        return retorno && verifica_CRC;
    }

    /**
     * Clears PARSE_OK and S19data, pauses polling, and asks for a .bin file, starting at the last
     * path saved under "lastdir". Returns true, with fileName set, only for an approved file that
     * exists; that file's full path is then stored as the next "lastdir".
     */
    private boolean abreArquivo() {
        String old_path = "";
        PARSE_OK = false;
        S19data = new Vector();
        threadEnabled = false;

        fc = new JFileChooser();

        fc.setDialogType(JFileChooser.OPEN_DIALOG);

        fc.setDialogTitle("Abrir Arquivo");

        String[] arrStrExt = new String[]{"bin", "BIN"};
        String strExt = "bin / BIN";
        FileFilter filter = new ExtensionFileFilter(strExt, arrStrExt);
        fc.setFileFilter(filter);

        old_path = properties.getProperties().getProperty("lastdir");
        if (!(old_path == null) && !(old_path.trim().equals(""))) {
            fc.setSelectedFile(new File(old_path));
        }

        // A result other than approve, such as cancel, selects no file.
        if (fc.showOpenDialog(fc) != JFileChooser.APPROVE_OPTION) {
            logger.error("erro ao selecionar arquivo");
            fileName = "";
            return false;
        }

        File file = fc.getSelectedFile();

        if (null == file) {
            logger.error("Arquivo selecionado ESTA NULO");
            fileName = "";
            return false;

        } else if (!file.exists()) {
            logger.error("Arquivo selecionado não existe");
            fileName = "";

            return false;
        }

        fileName = file.getAbsolutePath();

        properties.setValor("lastdir", fc.getSelectedFile().getAbsolutePath());
        return true;
    }

    /**
     * Reads the whole file into one string, passes it through ClasseBlowFish.getDecript and splits
     * the result on '|'. Tokens starting with "S1" become S19Line records through getS19Line,
     * which also feeds crc_acumulador, and a final non-S1 token is taken as the version. The file
     * passes when every kept record's checksum matches and there are more than 10 tokens; only
     * then is PARSE_OK set.
     */
    private boolean parserArquivo() {
        int seq = 0;

        lbArquivo.setText(fileName);
        String[] linhas;

        try {
            input = new FileReader(fileName);
        } catch (FileNotFoundException ex) {
            logger.error("Não conseguiu abrir o arquivo " + fileName);
        }

        bufRead = new BufferedReader(input);
        strBfArquivo = new StringBuffer();
        this.linha = null;
        numLinha = 0;

        pbParser.setIndeterminate(true);
        try {
            // Lines are appended without separators, so the structure of the decoded text comes
            // only from the '|' delimiters.
            while ((this.linha = bufRead.readLine()) != null) {
                strBfArquivo.append(this.linha);
                seq++;
                pbParser.setValue(seq);
            }
            bufRead.close();
            try {
                // If decoding throws, the exception is printed and the raw text is tokenized
                // instead.
                strBfArquivo = new StringBuffer(ClasseBlowFish.getDecript(strBfArquivo.toString()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            StringTokenizer tokens = new StringTokenizer(strBfArquivo.toString(), "|");
            numLinha = tokens.countTokens();
            // Bar maxima come from the token count; the stage methods later set their own maxima.
            setMaximumPb(numLinha);

            setResetPb();
            seq = 0;
            String linha;
            linhas = new String[numLinha - 2];
            crc_acumulador = 0x0000;
            int vector_seq = 0;
            while (tokens.hasMoreTokens()) {
                S19Line temp_line;
                linha = tokens.nextToken();
                // Tokens of 3 characters or fewer are skipped but still counted for progress.
                if (linha.length() > 3) {
                    if (linha.substring(0, 2).equals("S1")) {
                        temp_line = getS19Line(linha.substring(2, linha.length()));
                        // Records at the serial address or at or above INICIO_FLASH_PROTEGIDA are
                        // parsed but not stored, so they are never programmed or checked;
                        // getS19Line has already left their bytes out of crc_acumulador.
                        if ((temp_line.getAddress() != SERIAL_NUMBER_ADDRESS) && (temp_line.getAddress() < INICIO_FLASH_PROTEGIDA)) {
                            S19data.add(vector_seq, temp_line);
                            vector_seq++;
                        }
                    } else {
                        // o último token que não é linha S1 contém a versão
                        if (tokens.hasMoreTokens() == false) {
                            versao = linha;
                        }
                    }
                }
                seq++;
                pbParser.setValue(seq);
            }
            // Example: kept data bytes summing to 0x1234 leave crc_acumulador at 65535 - 0x1234 =
            // 0xEDCB, the value checkCRC expects.
            crc_acumulador = crc_acumulador & 0xffff;
            crc_acumulador = 65535 - crc_acumulador;

        } catch (IOException ex) {
            ex.printStackTrace();
            logger.error("parserArquivo", ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.error("parserArquivo", ex);
        }

        seq = S19data.size();
        boolean CRC_OK = true;
        // The first stored record with a bad checksum ends parsing with false, leaving PARSE_OK
        // false and the parser bar indeterminate.
        for (int f = 0; f < seq; f++) {
            final S19Line line = (S19Line) S19data.get(f);

            CRC_OK = CRC_OK && line.isCRC_ok();
            if (!line.isCRC_ok()) {
                System.out.println("erro de CRC no endereço:" + Integer.toHexString(line.getAddress()));
                logger.error("erro de CRC no endereço:" + Integer.toHexString(line.getAddress()));

                return false;
            }
        }
        pbParser.setIndeterminate(false);
        pbParser.setMaximum(10);
        pbParser.setValue(10);
        // The token count test rejects input with 10 tokens or fewer even when every stored record
        // checks out.
        if (CRC_OK && numLinha > 10) {
            System.out.println("Arquivo verificado com sucesso. CRC:" + Integer.toHexString(crc_acumulador));
            System.out.println("Versao:" + versao);
            PARSE_OK = true;
            logger.info("Arquivo verificado com sucesso. CRC:" + Integer.toHexString(crc_acumulador));
            logger.info("Versao:" + versao);
            return true;
        } else {
            System.out.println("Erro na validação do arquivo de entrada. Por favor, verifiqie");
            logger.error("Erro na validação do arquivo de entrada. Por favor, verifiqie");
            threadEnabled = true;

            return false;
        }

    }

    /**
     * Erases 0x200-byte sectors from 0x8000 up to the last one ending below
     * INICIO_FLASH_PROTEGIDA: 0x8000 to 0x81FF, 0x8200 to 0x83FF, and so on up to 0xFA00 to
     * 0xFBFF, 62 sectors in all. The first failing sector stops the loop with ERASE_OK false.
     */
    private void apagaUc(int delay) {
        int start_address = 0x8000;
        int deslocamento = 0x01FF;
        int iteracao = 0;
        int inicio_setor = start_address;
        int fim_setor = start_address + deslocamento;

        pbApagar.setMaximum(60);
        ERASE_OK = true;

        while (inicio_setor + deslocamento < INICIO_FLASH_PROTEGIDA) {
            iteracao++;
            lbApagar.setText("Apagando endereço 0x" + Integer.toHexString(inicio_setor));

            // The bar and console are updated only at every tenth sector.
            if (iteracao % 10 == 0) {
                pbApagar.setValue(iteracao);
                System.out.println("Apagando: " + Integer.toHexString(inicio_setor));
            }

            // Outside production mode the sector 0xF800 to 0xF9FF is skipped, keeping the unit's
            // existing serial number; in production mode it is erased and then rewritten by
            // gravaSerialNumber.
            if ((inicio_setor == SERIAL_NUMBER_ADDRESS) && (!MODO_PRODUCAO)) {
                System.out.println("Numero serial preservado: " );
            } else {
                // Both bounds are narrowed to short; addresses from 0x8000 up become negative Java
                // shorts but keep their 16-bit pattern.
                if (!usbIcbox.sector_erase((short) inicio_setor, (short) fim_setor, delay)) {
                    System.out.println("erro ao apagar setor : " + Integer.toHexString(inicio_setor) + " : " + Integer.toHexString(fim_setor));
                    logger.error("erro ao apagar setor : " + Integer.toHexString(inicio_setor) + " : " + Integer.toHexString(fim_setor));
                    ERASE_OK = false;
                    break;
                }
            }

            inicio_setor = inicio_setor + deslocamento + 1;
            fim_setor = inicio_setor + deslocamento;
        }
        if (ERASE_OK) {
            pbApagar.setValue(iteracao);
            lbApagar.setText("Concluído");
            logger.info("Apagamento da flash ok.");
        } else {
            lbApagar.setText("Erro ao apagar a flash.");
            logger.error("Erro ao apagar a flash.");
        }
    }

    /**
     * Writes each stored record at its address with flash_program, fourth argument false. A
     * failing record clears PROGRAM_OK but the loop goes on, so every record is attempted and each
     * failure is logged.
     */
    private void GravaUc(int delay) {
        PROGRAM_OK = true;

        if (usbIcbox != null) {
            pbGravar.setMaximum(S19data.size());

            if (S19data != null && S19data.size() != 0) {
                final int size = S19data.size();
                for (int f = 0; f < size; f++) {
                    final S19Line linha = (S19Line) S19data.get(f);

                    // Label and bar are updated only at every 100th record.
                    if (f % 100 == 0) {
                        pbGravar.setValue(f);
                        lbGravar.setText("Gravando endereço 0x" + Integer.toHexString(linha.getAddress()));
                    }
                    if (linha.getAddress() != SERIAL_NUMBER_ADDRESS) {
                        if (!usbIcbox.flash_program(linha.getAddress(), linha.getSize(), linha.getDados(), false, delay)) {
                            PROGRAM_OK = false;
                            System.out.println("erro ao programar endereço: " + Integer.toHexString(linha.getAddress()));
                            logger.error("Erro ao programar o endereco: " + Integer.toHexString(linha.getAddress()));
                        }
                    } else {
                        System.out.println("Linha numero serial preservada");
                        logger.info("Pagina do serial preservado.");

                    }
                }
            }
        }
        if (PROGRAM_OK) {
            pbGravar.setValue(S19data.size());
            lbGravar.setText("Concluído");
            logger.info("Gravacao do firmware executado com sucesso.");

        } else {
            lbGravar.setText("Erro ao gravar");
            logger.error("Erro na gravacao do firmware");

        }
    }

    /**
     * Feeds every stored record to the device through flash_program with its fourth argument true,
     * between CRC_verify(true) and CRC_verify(false). It then compares 65535 minus the returned
     * 16-bit value with crc_acumulador. Per-record failures are only printed, and the outcome
     * comes from that comparison.
     */
    private void checkCRC(int delay) {
        CRC_OK = false;
        usbIcbox.CRC_verify(true, delay);
        pbCRC.setMaximum(S19data.size());

        if (S19data != null && S19data.size() != 0) {
            final int size = S19data.size();

            for (int f = 0; f < size; f++) {
                final S19Line linha = (S19Line) S19data.get(f);
                if (f % 100 == 0) {
                    pbCRC.setValue(f);
                    lbCRC.setText("Verificando endereço 0x" + Integer.toHexString(linha.getAddress()));
                }

                if (linha.getAddress() != SERIAL_NUMBER_ADDRESS) {
                    if (!usbIcbox.flash_program(linha.getAddress(), linha.getSize(), linha.getDados(), true, delay)) {
                        CRC_OK = false;
                        System.out.println("erro ao verificar endereço macro: " + Integer.toHexString(linha.getAddress()));
                    }
                }
            }
        }

        byte result[] = usbIcbox.CRC_verify(false, delay);

        int CRC = ((result[0] & 0xff) << 8) + ((result[1] & 0xff));

        CRC = 65535 - CRC;
        System.out.println("CRC-flash: " + Integer.toHexString(CRC));
        System.out.println("CRC-acumulador: " + Integer.toHexString(crc_acumulador));

        // A computed value of 0, meaning the device returned 0xFFFF, leaves CRC_OK false as set at
        // the start of the method.
        if (CRC != 0) {
            CRC_OK = CRC == crc_acumulador;
        }

        if (CRC_OK) {
            pbCRC.setValue(S19data.size());
            lbCRC.setText("Verificação concluída");
            logger.info("CRC da verificacao ok >>" + CRC);
        } else {
            lbCRC.setText("Erro ao verificar");
            logger.error("CRC da verificacao erro >>" + CRC + " era para ser >>" + crc_acumulador);
        }

    }

    /**
     * Opens the port chosen in the combo box and keeps it only if checkConnectionStatus succeeds,
     * then shows the version reported over serial and unlocks the bootloader button. Any exception
     * ends in an error dialog, including the one from a null selection when the list is empty.
     */
    private void checkSerialConnection() {
        try {

            String porta = (String) comboSerialPort.getSelectedItem();

            // The literal text "null" is treated like an empty entry.
            if (!porta.equals("null") && !porta.equals("")) {
                lbStatusSerial.setText("Abrindo porta de comunicação.");

                serialIcbox.openCOMPort(porta);

                // On a failed status check the port is closed again, so a later click can reopen
                // it.
                if (serialIcbox.checkConnectionStatus()) {
                    lbStatusSerial.setText("Conectado");
                    String versaoInfo = serialIcbox.getVersionInfo();
                    lbVersao.setText("Versão de firmware atual: " + versaoInfo);

                    btConectarSerial.setText("Desconectar");
                    comboSerialPort.setEnabled(false);
                    btAtualizarPortas.setEnabled(false);
                    btHabilitarUpgrade.setVisible(true);
                    btHabilitarUpgrade.setEnabled(true);
                    serialConnection = true;
                    logger.info("comunicacao serial estabelecida. Versao atual firmware:" + versaoInfo);

                } else {
                    serialIcbox.closeCOMPort();
                    lbStatusSerial.setText("Não foi possível estabelecer comunicação.");
                    logger.error("Não foi possivel estabelecer comunicação serial");
                }
            }

        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, "Ocorreu um erro ao abrir a porta de comunicação.", "IcBox firmware", JOptionPane.ERROR_MESSAGE);
        }

    }

    /**
     * Uses the Nimbus look and feel when it is installed, otherwise the default one, and builds
     * the window on the event dispatch thread.
     */
    public static void main(String args[]) {
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(LanveTecView2.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(LanveTecView2.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(LanveTecView2.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(LanveTecView2.class.getName()).log(Level.SEVERE, null, ex);
        }

        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                new LanveTecView2().setVisible(true);
            }
        });

    }

    // Declares various controls required for busy indicator animation
    private final Icon[] busyIcons = new Icon[15];
    private final javax.swing.Timer messageTimer;
    private final javax.swing.Timer busyIconTimer;
    private int busyIconIndex = 0;
    private JDialog aboutBox;
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton btAbrirArquivo;
    private javax.swing.JButton btAtualizarPortas;
    private javax.swing.JButton btConectarSerial;
    private javax.swing.JButton btHabilitarUpgrade;
    private javax.swing.JCheckBox chkAutoIncrementar;
    private javax.swing.JComboBox comboSerialPort;
    private javax.swing.JTextField edtSerial;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JLabel lbApagar;
    private javax.swing.JLabel lbArquivo;
    private javax.swing.JLabel lbCRC;
    private javax.swing.JLabel lbGravar;
    private javax.swing.JLabel lbStatusSerial;
    private javax.swing.JLabel lbVersao;
    private javax.swing.JPanel painelAtualizacao;
    private javax.swing.JPanel painelConexao;
    private javax.swing.JProgressBar pbApagar;
    private javax.swing.JProgressBar pbCRC;
    private javax.swing.JProgressBar pbGravar;
    private javax.swing.JProgressBar pbParser;
    // End of variables declaration//GEN-END:variables

    private void setUSBIcon(boolean conectado) {

        // Loads the green or red image from the classpath on every call and sets the matching
        // text; the polling loop calls it once a second.
        if (conectado) {

            final Icon icone = new ImageIcon(getClass().getResource("/img/usb_green.png"));
            jLabel2.setIcon(icone);
        } else {
            final Icon icone = new ImageIcon(getClass().getResource("/img/usb_red.png"));
            jLabel2.setIcon(icone);
        }
        jLabel2.setVisible(true);
        if (conectado) {
            jLabel2.setText("USB Modo BootLoader conectado");
        } else {
            jLabel2.setText("USB Desconectado");
        }
    }

    /**
     * Parses one record body, the text after "S1": 2 hex digits of byte count, 4 of address, the
     * data, then a 2-digit checksum. Example "068000010203" + "73": count 6 gives 3 data bytes {1,
     * 2, 3} at 0x8000. The checksum 0x73 matches calculaCRC("068000010203"), which is 255 - 0x8C.
     */
    private S19Line getS19Line(String linha) {

        S19Line s19line = new S19Line();
        int qtde_bytes = 0;
        String dados = "";
        int CRC_calculado = 0;
        int endereco = 0;

        qtde_bytes = Integer.parseInt(linha.substring(0, 2), 16) - 3; // menos dois de endreço e mais um de crc
        endereco = Integer.parseInt(linha.substring(2, 6), 16);

        dados = linha.substring(6, linha.length() - 2);
        String dados_CRC = linha.substring(0, linha.length() - 2);
        int CRC = Integer.parseInt(linha.substring(linha.length() - 2, linha.length()), 16);
        // With no data or an odd number of data digits the computed checksum stays 0, so the
        // record passes only if its stated checksum is 00, and its bytes are left out of
        // crc_acumulador.
        if ((dados.length() > 0) && (dados.length() % 2 == 0)) {
            CRC_calculado = calculaCRC(dados_CRC);
            if ((endereco < INICIO_FLASH_PROTEGIDA) && (endereco != SERIAL_NUMBER_ADDRESS)) {//evita calcuar os endereços protegidos, ou seja, que nao vao ser regravados
                soma_calcula(dados);                    //soma ao crc global
            }

        }
        s19line.setAddress(endereco);
        s19line.setCRC(CRC_calculado);
        s19line.setCRC_ok(CRC == CRC_calculado);
        s19line.setSize(qtde_bytes);
        s19line.setDados(getArraydados(dados));
        return s19line;
    }

    /**
     * Returns 255 minus the low byte of the sum of all hex byte pairs; for "04800001" the sum is
     * 0x85 and the result 0x7A. A trailing odd digit is ignored.
     */
    private int calculaCRC(String dados) {
        int CRC = 0;
        int tamanho = dados.length();

        for (int pos = 0; (pos + 2) <= tamanho; pos += 2) {
            int valor = Integer.parseInt(dados.substring(pos, pos + 2), 16);
            CRC += valor;
        }
        CRC = CRC & (0xff);
        CRC = 255 - CRC;

        return CRC;
    }

    /**
     * Adds each data byte into crc_acumulador, masking to 16 bits after every byte so the sum
     * wraps: 0xFFFF plus 0x02 becomes 0x0001.
     */
    private void soma_calcula(String dados) {
        int tamanho = dados.length();
        int pos = 0;

        while ((pos + 2) <= tamanho) {
            int valor = Integer.parseInt(dados.substring(pos, pos + 2), 16);
            pos += 2;
            crc_acumulador += valor;
            crc_acumulador = crc_acumulador & 0xffff;
        }
    }

    /**
     * Hex pairs to ints: "0A1B" gives {10, 27}; an odd trailing digit is dropped.
     */
    private int[] getArraydados(String dados) {
        int tamanho = dados.length();
        int pos = 0;
        int pos_array = 0;
        int[] array = new int[tamanho / 2];

        while ((pos + 2) <= tamanho) {
            array[pos_array] = Integer.parseInt(dados.substring(pos, pos + 2), 16);
            pos += 2;
            pos_array++;
        }

        return array;
    }

    /**
     * All four bars get the token count minus 5 as maximum; apagaUc, GravaUc and checkCRC replace
     * their own bar's value later.
     */
    private void setMaximumPb(int numLinha) {
        pbParser.setMaximum(numLinha - 5);
        pbApagar.setMaximum(numLinha - 5);
        pbGravar.setMaximum(numLinha - 5);
        pbCRC.setMaximum(numLinha - 5);
    }

    /**
     * Zeroes all bars and clears the four stage labels; it runs before each file choice and from
     * ResetFlags.
     */
    private void setResetPb() {
        pbParser.setValue(0);
        pbApagar.setValue(0);
        pbGravar.setValue(0);
        pbCRC.setValue(0);
        lbApagar.setText("");
        lbArquivo.setText("");
        lbCRC.setText("");
        lbGravar.setText("");
    }

    /**
     * Clears the stage flags as well, so nothing left from a failed run satisfies the checks of a
     * later one.
     */
    private void ResetFlags() {
        lbApagar.setText("");
        lbArquivo.setText("");
        lbCRC.setText("");
        lbGravar.setText("");
        PARSE_OK = false;
        ERASE_OK = false;
        CRC_OK = false;
        PROGRAM_OK = false;
        setResetPb();
    }

    /**
     * Replaces serialIcbox with a new instance and refills the combo box from its port list.
     */
    private void initSerialIcBox() {
        serialIcbox = new IcBox();
        Vector lista = serialIcbox.getPortList();
        Iterator it = lista.iterator();
        comboSerialPort.removeAllItems();
        while (it.hasNext()) {
            comboSerialPort.addItem((String) it.next());
        }

    }

    /**
     * Picks the taller size when the update panel is in use, then packs and centres the window on
     * screen.
     */
    private void changeSize(boolean arg) {
        pack();
        setResizable(true);

        if (arg) {
            setSize(300, 450);
        } else {
            setSize(300, 200); // [Default size]
        }

        pack();
        setLocationRelativeTo(null);

    }

    /**
     * Checks the field only in production or recovery mode and otherwise returns true at once. The
     * text must be exactly 8 characters, each parsed as a one-digit number, and is stored as ASCII
     * codes: "00012345" becomes {48, 48, 48, 49, 50, 51, 52, 53}. A bad character resets
     * serialValidado to zeros and returns false.
     */
    private boolean validaSerial() {
        boolean retorno = false;
        String serial = "";

        if ((!MODO_PRODUCAO) && (!MODO_RECOVERY)) {
            return true;
        }
        serial = edtSerial.getText().trim();
        System.out.println("Serial no edit:" + serial);

        if (!(serial.length() == 8)) {
            clsUtil.getRetornoInformacao(this, "O número serial tem que ser 8 dígitos", "Informe o Serial");
            System.out.println("O número serial tem que ser 8 dígitos");
            logger.info("Serial invalido>>" + serial + "<<");
            return false;
        }
        for (int f = 0; f < serial.length();) {
            int valor = 0;
            String strValor = serial.substring(f, f + 1);
            try {
                valor = Integer.parseInt(strValor);                
            } catch (Exception e) {
                clsUtil.getRetornoInformacao(this, "O número serial só pode ser composto por números  \r\n \"" + serial + "\"", "Informe o Serial");
                System.out.println("o número serial só pode ser composto por números");
                serialValidado = new int[8];
                logger.info("Serial invalido>>" + serial + "<<");
                e.printStackTrace();
                return false;
            }
            
            serialValidado[f] = valor + 0x30; // para gravar em formato ascii
            f++;
        }
        for (int i = 0; i < serialValidado.length; i++){
            System.out.print(serialValidado[i] + " ");
        }
        
        logger.info("Serial >>" + serial +"<< valido");
        retorno = true;
        return retorno;
    }

    /**
     * Returns 65535 minus the plain sum of the eight codes, the same form as the device value in
     * gravaSerialNumber; for "00000000" that is 65535 - 384 = 0xFE7F.
     */
    private int getCRCSerial() {
        int crc = 0;
        int somado = 0;
        for (int f = 0; f < serialValidado.length; f++) {
            somado += serialValidado[f];
        }
        crc = 65535 - somado;
        return crc;
    }

    /**
     * Sets up the next unit in a production run without reading the file again. It clears the
     * erase, program and check flags but keeps PARSE_OK, S19data and crc_acumulador. It increments
     * the serial, which also refreshes serialValidado, and on confirmation runs atualizaFirmware
     * on a new thread. Refusing sets APPLICATION_EXIT, so the window closes at the next USB
     * change.
     */
    private void PreparaNovaGravacao() {
        pbApagar.setValue(0);
        pbGravar.setValue(0);
        pbCRC.setValue(0);
        setRecoveryStatus(true);
        if (PARSE_OK) {
            ERASE_OK = false;
            PROGRAM_OK = false;
            CRC_OK = false;
            if (chkAutoIncrementar.isSelected()) {
                incrementaSerial();
            }

            final int opcao = clsUtil.getRetornoConfirmacao(this, "Deseja realmente gravar a \r\n versão : " + versao + " e o \r\n número serial: " + edtSerial.getText() + " ?", "Confirmação");

            if (opcao == 0) {
                //yes
                threadAtualizacao = new Thread() {
                    @Override
                    public void run() {
                        atualizaFirmware();
                    }
                };
                logger.info("Nova gravacao preparada. Versao " + versao + " Serial: " + edtSerial.getText());
                threadAtualizacao.start();
            } else {
                //no
                APPLICATION_EXIT = true;
                threadEnabled = true;
                logger.info("Nova gravacao recusada");
            }

        }
    }

    /**
     * Adds one to the field, pads it on the left with zeros to 8 digits, then validates again so
     * serialValidado follows: "00000041" becomes "00000042". A value past 99999999 gets 9 digits
     * and no padding, which validaSerial rejects when it checks; non-numeric text is only logged.
     */
    private void incrementaSerial() {
        String atual = "", novo = "";
        int valor = 0;
        atual = edtSerial.getText().trim();
        try {
            valor = Integer.parseInt(atual);
            valor++;
            String strvalor = "";
            for (int f = 0; f < (8 - String.valueOf(valor).length()); f++) {
                strvalor = strvalor + "0";
            }
            strvalor = strvalor + String.valueOf(valor);
            edtSerial.setText(strvalor);
            logger.info("Serial incrementado para " + strvalor);
            validaSerial();
        } catch (Exception e) {
            e.printStackTrace();
              logger.error(LanveTecView2.class.getName(), e);
        }

    }
}
