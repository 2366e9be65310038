/*
 * A file chooser that, when the user approves a directory, works out the ZIP path InstallableZip
 * would write for it. If that file already exists, it asks whether to overwrite before approving.
 */
package cyrevel.application;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class CreateZipFileChooser extends JFileChooser {
    private static final long              serialVersionUID = 1L;


    public CreateZipFileChooser (final String currentDirectoryPath)  {
        super (currentDirectoryPath);
    }


    @Override
    public void approveSelection () {
        final File directoryToZip = new File (this.getSelectedFile ().getAbsolutePath ());
        final String zipFilePath = InstallableZip.getZipFilePath (directoryToZip);

        if (new File (zipFilePath).exists ()) {
            final int result = JOptionPane.showConfirmDialog (this, zipFilePath + " already exists, overwrite?", "Existing file",
                    JOptionPane.YES_NO_OPTION);

            // Only a Yes answer calls the parent approval. No, or closing the dialog, returns
            // without approving, so the chooser stays open for another choice.
            switch (result) {
                case JOptionPane.YES_OPTION:
                    super.approveSelection ();
                    return;
                default:
                    return;
            }
        }

        super.approveSelection ();
    }

}
