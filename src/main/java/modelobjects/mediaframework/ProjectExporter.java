package modelobjects.mediaframework;

import java.io.File;
import java.io.IOException;

import modelobjects.mediaframework.project.MagpieProject;
import modelobjects.mediaframework.project.ProjectTrack;

/**
 * Writes the given tracks of a project in some presentation format.
 */
public interface ProjectExporter
{
    /**
     * Returns the files written, never null; the first one is the file to play.
     */
    File[] exportProject(MagpieProject project, double baseMediaDuration,
                         ProjectTrack[] tracks, int baseMediaWidth, int baseMediaHeight,
                         int captionAreaWidth, int captionAreaHeight)
        throws IOException, OutOfOrderException;
}
