/*
 * Shows Swing option dialogs with fixed button labels and returns the index of the chosen button
 * (0 for the first, -1 if the dialog is closed), plus a static helper that folds two bytes into an
 * int.
 */
package lanvetec.util;

import java.awt.Component;

import javax.swing.JOptionPane;

public class clsUtil {
	private Object[] options = {"Sim", "Não"};
	private Object[] options1 = {"OK"};

	
	public int getRetornoConfirmacao(Component comp,String mensagem,String titulo){
		int selecionado = 
		JOptionPane.showOptionDialog(comp,
		    mensagem, titulo,
			JOptionPane.YES_NO_OPTION,
		    JOptionPane.QUESTION_MESSAGE,
		    null,
		    this.options,
		    this.options[0]);
		return selecionado;
	}
	
	public int getRetornoInformacao(Component comp,String mensagem,String titulo){
		int selecionado = 
		JOptionPane.showOptionDialog(comp,
		    mensagem, titulo,
			JOptionPane.YES_NO_OPTION,
		    JOptionPane.INFORMATION_MESSAGE,
		    null,
		    this.options1,
		    this.options1[0]);
		return selecionado;
	}
        
        public static int bytetoInt(byte bytes[])
	{
	    int result = 0;
	    for (int i=0; i<2; i++) {
	        // Adds 128 to each signed byte: {0x01, 0x02} gives 128+1 = 129, then 129*256 + 128 + 2
	        // = 33154. The array needs at least two bytes.
	        result = (result<<8) + 128 + bytes[i];
	    }
	    return result;
	}
}
