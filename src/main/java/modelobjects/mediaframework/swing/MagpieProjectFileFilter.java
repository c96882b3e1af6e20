package modelobjects.mediaframework.swing;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and MAGpie project files (*.magpie) in the project file choosers.
 */
public class MagpieProjectFileFilter extends FileFilter
{
  private final Captionator captionator;

  public MagpieProjectFileFilter(Captionator captionator)
  {
    this.captionator = captionator;
  }

  public boolean accept(File f)
  {
    return f.isDirectory() || f.getName().toLowerCase().endsWith(".magpie");
  }

  public String getDescription()
  {
    return "MAGpie projects (*.magpie)";
  }
}
