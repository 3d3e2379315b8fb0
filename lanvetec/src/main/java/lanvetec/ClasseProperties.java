/*
 * Keeps a key/value configuration in a properties file under a "config" directory relative to the
 * working directory, and creates it with default entries on first use. The constructor loads it
 * once into the in-memory Properties; setValor changes one entry and rewrites the whole file from
 * memory. Errors are printed and swallowed, so after a failed load getProperties returns an empty
 * or partly filled object.
 */
package lanvetec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class ClasseProperties {
	private String filePath = "config";
	private String fileName = "firmware_update.properties";
	private String fs = File.separator;

	private Properties properties = null;
	private File arquivoProperties = null;
        private String lastDir = "";
	
	public ClasseProperties() {
		loadProps();
	}

	public Properties getProperties() {
		return properties;
	}

	public void setValor(String key, String valor){
		try {
			properties.setProperty(key,valor);
			// store writes every entry currently in memory and replaces the file, so keys added
			// elsewhere through getProperties are saved here too.
			try (FileOutputStream saida = new FileOutputStream(filePath + fs + fileName)) {
				properties.store(saida,null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadProps(){
		try {
			properties = new Properties();
		    File arquivoProperties = new File(filePath + fs + fileName);
		    // On first run this writes the default file, so the load below has something to read.
		    if(!arquivoProperties.exists())
		    	createArquivoProperties();
		    this.arquivoProperties = new File(filePath + fs + fileName);
			try (FileInputStream entrada = new FileInputStream(this.arquivoProperties)) {
				properties.load(entrada);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void createArquivoProperties() {
		try {
		    File diretorio = new File(this.filePath);
		    if(!diretorio.exists())
		    	   	diretorio.mkdir();
		    Properties props = new Properties();
		    props.setProperty("mp", "0");
		    props.setProperty("serial", "00000001");
		    props.setProperty("lastdir", ".");
		    
			try (FileOutputStream saida = new FileOutputStream(this.filePath + this.fs + this.fileName)) {
				props.store(saida,null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
