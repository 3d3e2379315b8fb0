/*
 * Drives a USB device from the JCommUSB library through vendor control transfers: sector erase,
 * programming or verifying data in blocks, and a CRC query. Erase and block writes follow the same
 * sequence: a write transfer carrying the command code and a range in two 16-bit fields, a sleep
 * of the caller's delay in milliseconds, then a one-byte status read with request 0x8F where 1
 * means success. The constructor opens the device found at the given index; if that throws, myUSB
 * stays null, and only is_connected checks for that.
 */
package lanvetec.util;

import com.icaste.JCommUSB_2_0.USBDevice;
import com.icaste.JCommUSB_2_0.USBException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class USBICbox {
    
    private USBDevice myUSB;
    
    /**
     * path is the index passed to getAttachedDevicePath, although the printed message always says
     * index 0.
     */
    public USBICbox(int path) {
        try {

            String szPath = USBDevice.getAttachedDevicePath(path);
            System.out.println("Device Path of Device at index 0 = " + szPath);

            myUSB = new USBDevice(szPath);

        } catch (USBException ex) {
            Logger.getLogger(USBICbox.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Returns false both when no device was opened and when the connection query throws.
     */
    public boolean is_connected(){
        boolean retorno = false;
        
        try {
            if( myUSB == null)
                return false;
            
            retorno = myUSB.deviceIsConnected();
            
        } catch (USBException ex) {
            Logger.getLogger(USBICbox.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return retorno;
    }
    
    /**
     * Sends code 0x82 with the first and last sector, waits, then reads the status byte; false
     * comes from a USBException or a status other than 1.
     */
    public boolean sector_erase(short inicio_setor, short fim_setor, int delay){
        byte[] bufferIn = new byte[8];
        byte[] data;
        
        try {
            myUSB.writeE0VendorControl(
                        (short) 0, (short) 0x82, inicio_setor, fim_setor, bufferIn, 0, 1);
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
            }
            
            data = new byte[1];
            
            // Every status read here first selects setting 0 of interface 0.
            myUSB.setInterfaceCurrentSetting(0, 0);
            myUSB.readE0VendorControl((short) 0, (short) 0x8F, (short)0, (short)0, data, 0, 1);
            
        } catch (USBException e) {
            e.printStackTrace();
            return false;
        }
        
        return (data[0] & 0xff) == 1;
    }
    
    /**
     * Sends dados in blocks of at most 8 bytes, each to its own start address, using code 0x87
     * instead of 0x81 when verify is set. Only the low 8 bits of each int are sent.
     */
    public boolean flash_program(int endereco, int quantidade, int[] dados, boolean verify, int delay){
        boolean resultado = true;
        
        final int program_code = 0x81;
        final int verify_code = 0x87;
        
        int action = program_code;
        
        int size = 0;
        if(verify) action = verify_code;
        
        //apenas um bloco a ser transmitido
        if (quantidade <= 8) { 
            
            size = quantidade;
            
            byte[] buffer = new byte[quantidade];
            
            for(int i=0; i< size; i++){
                buffer[i] = (byte)((dados[i] & 0xff));
            }
            
            resultado = writeBlock(action, endereco,  buffer, quantidade,  delay);
            
        }else{
            
            // Rounds up: quantidade 20 gives 20/8 = 2, plus 1 for the remainder, so 3 blocks.
            int iteracoes = quantidade / 8;
            
            if (quantidade % 8 != 0) {
                iteracoes++;
            }
            
            for(int f=1; f<=iteracoes; f++){
                
                if(f == iteracoes){ // ultimo bloco a ser transmitido
                    // The last block takes the remainder: for 20 bytes, 20 - 8*2 = 4 bytes
                    // starting at offset 16.
                    size = quantidade - (8*(f - 1));
                }else{
                    size = 8;
                }
                
                byte[] buffer = new byte[size];
                
                for(int i=0; i< size; i++){
                    buffer[i] = (byte)((dados[i + (8*(f - 1))] & 0xff));
                }
                
                boolean resultado_secao = writeBlock(action, endereco + (8*(f - 1)),  buffer, size,  delay);
                
                   if (!resultado_secao) {
                      System.out.println("erro no bloco: " + Integer.toHexString(endereco + (8*(f - 1))) + " : " + Integer.toHexString(endereco + (8*(f - 1)) + size));
                   }
                
                   // A failed block doesn't stop the loop, so every block is still sent and the
                   // result is false if any block failed.
                   resultado = resultado && resultado_secao;
            }
            
        }
        
        return resultado;
        
    }
    
   /**
    * Sends one block with its inclusive address range, for example endereco 0x100 and 8 bytes give
    * 0x100 to 0x107. It succeeds only when the transfer count equals quantidade and the status
    * byte is 1.
    */
   private boolean writeBlock(int action, int endereco, byte[] buffer, int quantidade, int delay) {
        int w=0;
        boolean write=false, check = false;
        
         //verificando se dados basicos foram gravados pelo comando da CBOX
        byte[] data = new byte[1];
            
       try {
                // The short casts keep only the low 16 bits of both addresses.
                w= myUSB.writeE0VendorControl((short)0, (short)action, (short)endereco, (short)(endereco + quantidade - 1), buffer, 0, quantidade);
                write = (w == quantidade);
                
                //Pausa para o recebimento de pacotes
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ex) {

                }
                
                myUSB.setInterfaceCurrentSetting(0, 0);
                myUSB.readE0VendorControl((short) 0, (short) 0x8F, (short)0, (short)0, data, 0, 1);
                check = (data[0] & 0xff) == 1;
               
                if(!check){
                   System.out.println("comando " + Integer.toHexString(action) + " no bloco de endereco " + Integer.toHexString(endereco) + " : " + Integer.toHexString(endereco + quantidade - 1));
                    System.out.println("erro: " + (data[0] & 0xff) );
               }

               
            }catch (USBException e) {
                e.printStackTrace();
            }
   
       
       // An exception leaves check false, since it is set only after the status read, so the block
       // counts as failed.
       return write && check;
        
    }
    
    /**
     * Works in two calls: with inicio true it sends code 0x83 with value 1 and waits; with inicio
     * false it reads two bytes back with request 0x83. The start call, and a read that throws,
     * return two zero bytes.
     */
    public byte[] CRC_verify(boolean inicio, int delay){
        byte[] data = new byte[2];
        byte[] buffer = new byte[1];
        
            
       try {
               if(inicio){
                   myUSB.writeE0VendorControl((short)0, (short)0x83, (short)1, (short)0, buffer, 0, 1);
                   //Pausa para o recebimento de pacotes
                   try {
                       Thread.sleep(delay);
                   } catch (InterruptedException ex) {

                   }
               }else{
                   myUSB.setInterfaceCurrentSetting(0, 0);
                   myUSB.readE0VendorControl((short) 0, (short) 0x83, (short)0, (short)0, data, 0, 2);
                   System.out.println("crc: " + Integer.toHexString(data[0] & 0xff) + " " + Integer.toHexString(data[1] & 0xff));
               }
               
            }catch (USBException e) {
                e.printStackTrace();
            }
        
       return data;
    }
   
    
}
