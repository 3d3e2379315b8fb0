/*
 * Reads and writes whole files either as text or as raw bytes, keeping the last content in fields:
 * Texto for text, valores for bytes and NomeArquivo for the name used by the no-argument
 * overloads. The open methods fill these fields and the save methods write from them or from their
 * arguments. A file name with an empty last component shows an error dialog, and write and read
 * failures show a dialog with the exception text.
 */
package lanvetec.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.swing.JOptionPane;

public class ManipulaArquivo {
	private byte[] valores;
	private String Texto;
	private String NomeArquivo;
	
	
	public void setNomeArquivo(String vData){
		NomeArquivo = vData;
	}
	
	public String getNomeArquivo(){
		return NomeArquivo;
	}
	
	public void setValores(byte[] valor){
		valores = valor;
	}
	
	public byte[] getValores(){
		return valores;
	}
	
	public void setTexto(String pTexto){
		Texto = pTexto;
	}
	
	public String getTexto(){
		return Texto;
	}
	
	public void SalvarArquivoBin(String pNome, byte[] dados)
	{
		// An empty name returns without any dialog, while a null name throws NullPointerException
		// on equals.
		if (pNome.equals(""))
			return;	
		setNomeArquivo(pNome);
		
		File arquivoNome = new File(pNome);
		// A path such as "/" has an empty last name component and ends up in the error dialog.
		if ((arquivoNome == null) || (arquivoNome.getName().equals("")))
		{
	            JOptionPane.showMessageDialog(null, "Nome de Arquivo Invalido",
	                                             "Nome de Arquivo Invalido",
	                                             JOptionPane.ERROR_MESSAGE);
                }
		else
		{
			try (RandomAccessFile file = new RandomAccessFile(arquivoNome, "rw"))
			{
				// The bytes are recorded before writing, so valores holds them even if the write
				// then fails.
				valores = dados;
				file.write(dados);
				// Cuts off what a longer file of the same name held past the new bytes.
				file.setLength(dados.length);
			}
			catch(Exception e)
			{
				JOptionPane.showMessageDialog(null, "File error: " + e.toString());
			}
		}
	}
	
	public void SalvarArquivo(String pNome)
	{
		if (pNome.equals(""))
			return;
		File arquivoNome = new File(pNome);
		if ((arquivoNome == null) || (arquivoNome.getName().equals("")))
		{
	            JOptionPane.showMessageDialog(null, "Nome de Arquivo Inv\ufffdlido",
	                                             "Nome de Arquivo Inv\ufffdlido",
	                                             JOptionPane.ERROR_MESSAGE);
                }
		else
		{
			try
			{
				// Texto must have been set before, and getBytes encodes it with the platform
				// default charset; this comes before the delete, so a missing Texto keeps the file.
				byte[] dados = Texto.getBytes();
				// Deleting first makes the file end where the new text ends, because
				// RandomAccessFile overwrites in place without truncating.
				arquivoNome.delete();
				try (RandomAccessFile file = new RandomAccessFile(arquivoNome, "rw"))
				{
					file.write(dados);
				}
			}
			catch(Exception e)
			{
				JOptionPane.showMessageDialog(null, "File error: " + e.toString());
			}
		}
		
	}
	
	/**
	 * Uses whatever name was last stored by setNomeArquivo, ExisteArquivo, SalvarArquivoBin or
	 * AbreArquivoBinario; the String overloads of SalvarArquivo and AbreArquivo don't store it.
	 */
	public void SalvarArquivo()
	{
		SalvarArquivo(NomeArquivo);
	}
	
	/**
	 * Returns bare names, not paths; if pasta is not a directory listFiles returns null and the
	 * length access throws NullPointerException.
	 */
	public String[] getArquivo(String pasta)
	{
		File file = new File(pasta);
		@SuppressWarnings("unused")
		int arq = file.listFiles().length;
		return file.list();
	}
	
	public boolean ExisteArquivo(String arquivo)
	{
		// The checked name also replaces NomeArquivo, which changes what the no-argument save and
		// open methods use afterwards.
		setNomeArquivo(arquivo);
		File file = new File(getNomeArquivo());
		return file.exists();
	}
	
		
	//ABRE ARQUIVO NO FORMATO TXT
	public void AbreArquivo(String pNome)
	{
		if (pNome.equals(""))
			return;
		
		try{
			File file = new File(pNome);
			if (!file.exists())
			{
				// A missing file yields empty text rather than an error dialog.
				this.Texto = "";
				return;
			}
			String textoEntrada = "";

			FileInputStream isTwo = new FileInputStream(file.getPath());

			DataInputStream dsTwo = new DataInputStream(isTwo);

			// The buffer is sized from available(), the bytes left in the file, so one read is
			// meant to take the whole content.
			byte[] data = new byte[dsTwo.available()];
			dsTwo.read(data);
			// Decoded with the platform default charset.
			textoEntrada = new String(data);
			
			this.Texto = textoEntrada;
			dsTwo.close();
			isTwo.close();
		}catch(IOException e){
			JOptionPane.showMessageDialog(null, "File error: " + e.toString());
		}
		
	}
	
	/**
	 * Unlike AbreArquivo there is no existence check, so a missing file raises
	 * FileNotFoundException and shows the dialog.
	 */
	public void AbreArquivoBinario(String pNome)
	{
		if (pNome.equals(""))
			return;	
		setNomeArquivo(pNome);
		try{
			File file = new File(getNomeArquivo());

			FileInputStream isTwo = new FileInputStream(file.getPath());

			DataInputStream dsTwo = new DataInputStream(isTwo);

			byte[] data = new byte[dsTwo.available()];
			dsTwo.read(data);

			this.valores = data;
			dsTwo.close();
			isTwo.close();
		}catch(IOException e){
			JOptionPane.showMessageDialog(null, "File error: " + e.toString());
		}


	}

	public void AbreArquivo()	
	{
		AbreArquivo(NomeArquivo);
	}
}
