/*
 * Opens media from a file or URL as a QuickTime Movie and builds a MovieController and a QTPlayer
 * drawable for it. Both public constructors pass a URL string to the private constructor, which
 * creates the movie through a DataRef and then calls initFromMovie; afterwards they record the URL
 * for getMediaURL.
 */
package modelobjects.mediaframework.quicktime;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import modelobjects.mediaframework.MediaException;
import modelobjects.mediaframework.MediaObject;
import modelobjects.mediaframework.MediaRuntimeException;

import quicktime.QTException;
import quicktime.app.display.QTDrawable;
import quicktime.app.players.QTPlayer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.movies.media.DataRef;

public class QuickTimeMediaObject implements MediaObject
{

    private Movie movie;
    private MovieController movieController;
    private QTDrawable qtDrawable;
    private URL mediaURL;
    
    public URL getMediaURL() {
        return mediaURL;
    }
    
    public void close() {
        try {
            if(movieController != null) {
            }
        } catch(Exception e) {
            System.out.println("Error closing MediaObject: " + e);
        }
    }

    public QuickTimeMediaObject(File mediaFile)
        throws IOException, MediaException, MediaRuntimeException
    {
        this("file://" + mediaFile.getAbsolutePath());
        this.mediaURL = mediaFile.toURL();
    }
    
    public QuickTimeMediaObject(URL mediaURL)
        throws IOException, MediaException, MediaRuntimeException
    {
        this(mediaURL.toExternalForm());
        this.mediaURL = mediaURL;
    }

    /**
     * QuickTime failures become MediaException and runtime failures become MediaRuntimeException.
     */
    private QuickTimeMediaObject(String mediaURL)
        throws IOException, MediaException, MediaRuntimeException
    {
        try {
            // create a data ref for the media URL
            DataRef mediaDataRef = new DataRef(mediaURL);

            // create a movie from that DataRef
            movie = Movie.fromDataRef(mediaDataRef, 1);

            initFromMovie(movie);
        }
        catch (QTException qte) {
            throw new MediaException(qte);
        }
        catch (RuntimeException rte) {
            throw new MediaRuntimeException(rte);
        }
    }

    /**
     * Duration in the movie's time-scale units, queried live from the movie.
     */
    public long getFrameCount() throws MediaRuntimeException {
        try {
            return movie.getDuration();
        }
        catch (Exception e) {
            throw new MediaRuntimeException(e);
        }
    }

    public int getTimeScale() throws MediaRuntimeException {
        try {
            return movie.getTimeScale();
        }
        catch (Exception e) {
            throw new MediaRuntimeException(e);
        }
    }

    public Movie getMovie()
    {
        return movie;
    }

    public MovieController getMovieController()
    {
        return movieController;
    }

    public QTDrawable getQTDrawable()
    {
        return qtDrawable;
    }

    /**
     * Creates the controller before the QTPlayer, because the player is built around that
     * controller; a QTException from either becomes MediaException.
     */
    private void initFromMovie(Movie movie)
        throws MediaException
    {
        try {
            this.movie = movie;
            int controllerFlags = 26;
            movieController = new MovieController(movie, controllerFlags);
            qtDrawable = new QTPlayer(movieController);
        }
        catch (QTException qte) {
            throw new MediaException(qte);
        }
    }

}
