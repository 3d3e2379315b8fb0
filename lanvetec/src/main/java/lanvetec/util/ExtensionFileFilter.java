/*
 * File chooser filter that shows folders and the files whose extension is one of those given,
 * case ignored.
 */
package lanvetec.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class ExtensionFileFilter extends FileFilter {

    private String description;
    private String[] extensions;

    public ExtensionFileFilter(String description, String[] extensions) {
        this.description = description;
        this.extensions = extensions;
    }

    @Override
    public boolean accept(File file) {
        // Folders are always shown so the user can move between them.
        if (file.isDirectory()) {
            return true;
        }
        String nome = file.getName();
        // The last dot counts, so firmware.v2.BIN gives BIN, and a name with no dot is rejected.
        int ponto = nome.lastIndexOf('.');
        if (ponto < 0) {
            return false;
        }
        String extensao = nome.substring(ponto + 1);
        for (String ext : extensions) {
            // Case is ignored, so BIN matches an entry bin.
            if (ext.equalsIgnoreCase(extensao)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
