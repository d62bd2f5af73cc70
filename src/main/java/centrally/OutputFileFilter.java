package centrally;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows directories and files ending in "." + ext.
 */
public class OutputFileFilter extends FileFilter {
  String ext;
  String description;

  public OutputFileFilter(String ext, String description) {
    this.ext = ext;
    this.description = description;
  }

  public boolean accept(File f) {
    // The match ignores case, so "LOG.TXT" passes for ext "txt". Directories always pass so the
    // user can move between folders.
    return f.isDirectory() || f.getName().toLowerCase().endsWith("." + ext.toLowerCase());
  }

  public String getDescription() {
    return description + " (*." + ext + ")";
  }
}
