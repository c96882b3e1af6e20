package modelobjects.mediaframework.export;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import modelobjects.mediaframework.FrameworkUtils;
import modelobjects.mediaframework.OutOfOrderException;
import modelobjects.mediaframework.ProjectExporter;
import modelobjects.mediaframework.project.AudioTrack;
import modelobjects.mediaframework.project.CaptionTrack;
import modelobjects.mediaframework.project.MagpieProject;
import modelobjects.mediaframework.project.ProjectTrack;
import modelobjects.mediaframework.project.XmlWritable;

public abstract class GenericSmilExporter implements ProjectExporter
{
	protected boolean smil2Enabled;

	protected GenericSmilExporter() {
	}


	/**
	 * Appended directly to the project base name, so any separating dot must be part of the
	 * suffix.
	 */
	protected abstract String getSmilFilenameSuffix();

	/**
	 * Appended after the locale in each caption file name.
	 */
	protected abstract String getCaptionTrackFilenameSuffix();

	public boolean isSmil2Enabled() {
		return smil2Enabled;
	}

	public void setSmil2Enabled(boolean smil2Enabled) {
		this.smil2Enabled = smil2Enabled;
	}

	/**
	 * Called for every caption track, detached or not. It must create captionTrackFilename inside
	 * projectDirectory.
	 */
	protected abstract void writeCaptionTrack(File projectDirectory, String captionTrackFilename,
							CaptionTrack captionTrack, double baseMediaDuration,
							int captionAreaWidth)
					throws IOException, OutOfOrderException;

	/**
	 * Adds the track's media elements to the given par, which is already attached to either the
	 * switch or the body par.
	 */
	protected abstract void writeAudioTrack(File projectDirectory, ParElement audioParElem,
							AudioTrack audioTrack, double baseMediaDuration)
					throws OutOfOrderException;


	/**
	 * Writes the SMIL and caption files beside the project file, named after it. This fails with
	 * an IOException when the project has never been saved.
	 */
	public File[] exportProject(MagpieProject project, double baseMediaDuration,
								ProjectTrack[] tracks, int baseMediaWidth,
								int baseMediaHeight, int captionAreaWidth,
								int captionAreaHeight)
					throws IOException, OutOfOrderException, UnsupportedOperationException
	{
		File projectFile = project.getProjectFile();
		if(projectFile == null) {
			throw new IOException("no valid project file");
		}
		String projectName = projectFile.getName();
		// Trim the extension to get the filename minus extension
		int extPos = projectName.lastIndexOf('.');
		String projectBaseName = (extPos == -1)
				? projectName : projectName.substring(0, extPos);
		// Use the same directory the project was loaded from.
		File projectDirectory = projectFile.getParentFile();

		return exportProject(project, projectDirectory, projectBaseName, baseMediaDuration, tracks,
				baseMediaWidth, baseMediaHeight, captionAreaWidth, captionAreaHeight);
	}

	/**
	 * <p>Master method for exporting the entire project according to the SMIL spec.</p>
	 * <p>This conversion process builds on most of the SMIL elements previously defined, and
	 * thus presupposes SMIL compliance.</p>
	 *
	 * @throws java.io.IOException if there are I/O problems writing the project data
	 */
	private File[] exportProject(MagpieProject project, File projectDirectory,
								 String projectBaseName, double baseMediaDuration,
								 ProjectTrack[] tracks, int baseMediaWidth,
								 int baseMediaHeight, int captionAreaWidth,
								 int captionAreaHeight)
					throws IOException, OutOfOrderException, UnsupportedOperationException
	{
		File smilFile = new File(projectDirectory,
								 projectBaseName + getSmilFilenameSuffix());

		final List captionTracks = new ArrayList();
		final List audioTracks = new ArrayList();

		// If false, only the first track of each type handled will produce media
		// elements in the smil!
		final boolean allowMultipleCaptionTracks = true;
		final boolean allowMultipleAudioTracks = true;

		int trackCount = tracks.length;
		// Separate and save the caption and audio tracks.
		for(int i = 0; i < trackCount; i++) {
			ProjectTrack track = tracks[i];
			if(track instanceof CaptionTrack) {
				// Add all caption tracks to the captionTracks list
				if(allowMultipleCaptionTracks || captionTracks.size() == 0) {
					CaptionTrack captionTrack = (CaptionTrack) track;
					// Prepending reverses the input order, so the first caption track in the input
					// ends up last in the list and becomes the default track further down.
					captionTracks.add(0, captionTrack);
				}
			}
			else if(track instanceof AudioTrack) {
				// Add all audio tracks to the audioTracks list
				if(allowMultipleAudioTracks || audioTracks.size() == 0) {
					AudioTrack audioTrack = (AudioTrack) track;
					audioTracks.add(0, audioTrack);

					// Use an AudioTrack's transcriptions as an extra CaptionTrack.
					CaptionTrack transcriptionTrack = audioTrack.makeCaptionTrackFromTranscriptions(project);
					if(transcriptionTrack.getTrackEntries().size() > 0) {
						// The transcription track is prepended right after its audio track, so it
						// precedes every caption track seen earlier. It is only kept when it has
						// at least one entry.
						captionTracks.add(0, transcriptionTrack);
					}
				}
			}
			else {
				// Any other track type aborts the whole export before any file is written.
				throw new UnsupportedOperationException(
						"Unrecognized track type: " + track.getTrackType());
			}
		}

		// If we have multiple caption tracks, then we have to wrap them with a
		// switch element.  Currently, this only works with RealPlayer.
		final boolean generateLocaleSwitch = this instanceof RealPlayerSmilExporter && captionTracks.size() > 1;
		final boolean generateADLocaleSwitch = this instanceof RealPlayerSmilExporter && audioTracks.size() > 1;

		// Slot 0 is the SMIL file and slot i + 1 is caption track i. Audio output is not listed.
		File[] resultFiles = new File[1 + captionTracks.size()];
		resultFiles[0] = smilFile;

		// X-coord of any one region will be (rootLayoutWidth - smilRegionWidth)/2 + 5.

		// Create a <layout> element
		int rootLayoutHeight = baseMediaHeight + (captionAreaHeight + 5);
		// Worked example: media 320x240 and caption area 400x60 give a width of 400 and a height
		// of 240 + 65 = 305. The root layout, with a 5 px margin on each side, is then 410x315.
		int rootLayoutWidth = Math.max(baseMediaWidth, captionAreaWidth);
		RootLayoutElement rootLayoutElem =
				new RootLayoutElement(rootLayoutWidth + 10, rootLayoutHeight + 10);
		LayoutElement layoutElem = new LayoutElement(rootLayoutElem);

		// Always calculate video offsets the same as caption offsets.
		// Region for the audio/video portion.
		int videoLeftMargin = (rootLayoutWidth - baseMediaWidth) / 2 + 5;
		RegionElement mainRegionElem = new RegionElement(
				"videoregion",
				baseMediaWidth,
				baseMediaHeight,
				5,
				videoLeftMargin);
		layoutElem.addRegion(mainRegionElem);

		// Region for the caption text.
		int xOffset = (rootLayoutWidth - captionAreaWidth) / 2 + 5;
		// The caption region starts 5 px below the video, whose top is also 5. In the example this
		// gives top 250 and left 5.
		int yOffset = 5 + baseMediaHeight + 5;
		RegionElement captionRegionElem = new RegionElement(
				"textregion",
				captionAreaWidth,
				captionAreaHeight,
				yOffset,
				xOffset);
		layoutElem.addRegion(captionRegionElem);

		// Create a <head> element
		HeadElement headElem = new HeadElement(layoutElem);
		headElem.addMetaElement(
				new MetaElement("title",
						(String) project.getProperty("title")));
		headElem.addMetaElement(
				new MetaElement("author",
						(String) project.getProperty("authorInfo")));
		headElem.addMetaElement(
				new MetaElement("copyright",
						(String) project.getProperty("copyright")));

		// Create a <body> element
		// The <body> must contain a single <par> element.
		ParElement parElem = new ParElement(baseMediaDuration);
		File baseMediaResource = new File(projectDirectory, project.getBaseMediaResourceName());
		// BaseMedia is always the default since the <track> that uses this is not
		// enclosed in a <switch>.
		TrackElement baseMediaTrackElem = new TrackElement("video",
				null, true,
				baseMediaResource.getName(),
				baseMediaDuration,
				"videoregion");
		parElem.addTrackElement(baseMediaTrackElem);

		// Both switches are always built but only attached when their flag is set. An unattached
		// switch never reaches the output.
		SwitchElement switchElem = new SwitchElement();
		SwitchElement adSwitchElem = new SwitchElement();
		// Only create the <switch> element if multiple locales are selected.
		if(generateLocaleSwitch) {
			parElem.addSwitchElement(switchElem);
		}
		if(generateADLocaleSwitch) {
			parElem.addSwitchElement(adSwitchElem);
		}

		// Save the audio media files.
		int audioTrackCount = audioTracks.size();
		for(int i = 0; i < audioTrackCount; i++) {
			AudioTrack audioTrack = (AudioTrack) audioTracks.get(i);
			if(generateADLocaleSwitch) {
				ParElement audioParElem;
				// Every audio alternative but the last gets a language; the last, with none, is
				// what the switch falls back to. The -1 duration keeps "dur" off these pars.
				if(i < audioTrackCount - 1) {
					audioParElem = new ParElement(-1, "on", audioTrack.getLocale().toString());
				}
				else {
					audioParElem = new ParElement(-1, "on", null);
				}
				adSwitchElem.addParElement(audioParElem);
				writeAudioTrack(projectDirectory, audioParElem, audioTrack, baseMediaDuration);
			}
			else {
				ParElement audioParElem = new ParElement(-1, "on", null);
				parElem.addParElement(audioParElem);
				writeAudioTrack(projectDirectory, audioParElem, audioTrack, baseMediaDuration);
			}
		}

		// Save the caption text files. Fall back to the basic <track> element
		// if the player doesn't support the <switch> element.
		int captionTrackCount = captionTracks.size();
		for(int i = 0; i < captionTrackCount; i++) {
			CaptionTrack captionTrack = (CaptionTrack) captionTracks.get(i);

			// Generate an actual filename.
			String trackNamePart = (captionTrackCount > 1)
					? captionTrack.getTrackName() + "." : "";
			String captionTrackFilename = projectBaseName + "." + trackNamePart +
					captionTrack.getLocale() + getCaptionTrackFilenameSuffix();
			// Keep track of each file we'll generate.
			resultFiles[i + 1] = new File(projectDirectory, captionTrackFilename);

			// Tracks only carry their locale when enclosed in a <switch>.
			// The last track is the default by SMIL standard.
			ProjectTrack trackArg = (generateLocaleSwitch) ? captionTrack : null;
			// Only the last list entry is the default. A switch chooses its first matching child,
			// so the default must come last to act as the fallback.
			boolean isDefaultTrack = (i == captionTrackCount - 1);
			TrackElement captionTrackElem = new TrackElement("textstream", trackArg,
					isDefaultTrack, captionTrackFilename,
					baseMediaDuration, "textregion");
			// A detached track is still written to disk and listed in the result files, but the
			// SMIL never refers to it.
			if(!captionTrack.isDetached()) {

				if(generateLocaleSwitch) {
					switchElem.addTrackElement(captionTrackElem);
				}
				else {
					parElem.addTrackElement(captionTrackElem);
				}
			}
			writeCaptionTrack(projectDirectory, captionTrackFilename,
							captionTrack, baseMediaDuration, captionAreaWidth);
		}

		// Finally, assemble the pieces into a complete smil element.
		BodyElement bodyElem = new BodyElement(parElem);
		SmilElement smilElem = makeSmilElement(headElem, bodyElem);
		Writer fileWriter = new OutputStreamWriter(new FileOutputStream(smilFile), "UTF-8");
		PrintWriter out = new PrintWriter(new BufferedWriter(fileWriter));
		// The hand-written declaration says UTF-8, matching the writer's encoding.
		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		smilElem.writeAsXML(out, false);
		out.close();

		return resultFiles;
	}

	/**
	 * Hook for subclasses that need a different root element around the same head and body.
	 */
	protected SmilElement makeSmilElement(final HeadElement head, final BodyElement body)
	{
		return new SmilElement(head, body);
	}

	public static class SmilElement extends XmlWritable
	{
		HeadElement head;
		BodyElement body;

		public SmilElement(final HeadElement head, final BodyElement body)
		{
			super("smil");
			this.head = head;
			this.body = body;
		}

		public List getChildren()
		{
			ArrayList children = new ArrayList();
			children.add(head);
			children.add(body);
			return children;
		}

		/**
		 * The SMIL 1.0 namespace is added each time attributes are collected for output.
		 */
		public List getNamespaceAttributes()
		{
			addNamespaceAttribute("xmlns", "http://www.w3.org/TR/REC-smil");
			return super.getNamespaceAttributes();
		}

	}

	public static class HeadElement extends XmlWritable
	{
		LayoutElement layout;
		List metaElements;

		public HeadElement(final LayoutElement layout)
		{
			super("head");
			this.layout = layout;
		}

		void addMetaElement(MetaElement metaElement) {
			if(metaElements == null) {
				metaElements = new ArrayList();
			}
			metaElements.add(metaElement);
		}

		/**
		 * Meta elements come before the layout in the head.
		 */
		public List getChildren()
		{
			ArrayList children = new ArrayList();
			if(metaElements != null) {
				children.addAll(metaElements);
			}
			children.add(layout);
			return children;
		}

	}

	public static class MetaElement extends XmlWritable
	{
		String name;
		String content;

		public MetaElement(final String name, final String content)
		{
			super("meta");
			this.name = name;
			// A missing property becomes an empty string, so the content attribute is always
			// written.
			this.content = (content == null) ? "" : content;
		}

		public Map getAttributes()
		{
			setAttribute("name", name);
			setAttribute("content", content);
			return super.getAttributes();
		}

		public List getChildren() {
			return Collections.EMPTY_LIST;
		}
	}

	public static class LayoutElement extends XmlWritable
	{
		RootLayoutElement rootLayout;
		List regions;

		public LayoutElement(final RootLayoutElement rootLayout)
		{
			super("layout");
			this.rootLayout = rootLayout;
		}

		void addRegion(RegionElement regionElement) {
			if(regions == null) {
				regions = new ArrayList();
			}
			regions.add(regionElement);
		}

		public List getChildren()
		{
			ArrayList children = new ArrayList();
			children.add(rootLayout);
			if(regions != null) {
				children.addAll(regions);
			}
			return children;
		}
	}

	/**
	 * We have to include the root-layout element, but the SMIL specification
	 * appears to mandate only the width, height, and background-color attributes:
	 * <![CDATA[
	 *   <?xml version="1.0" encoding="ISO-8859-1"?>
	 *   <!DOCTYPE smil
	 *     PUBLIC
	 *       '-//W3C//DTD SMIL 1.0//EN'
	 *       'http://www.w3.org/TR/REC-smil/SMIL10.dtd'>
	 *   <smil xmlns="http://www.w3.org/TR/REC-smil">
	 *     <head>
	 *       <!--
	 *         Specify the canvas area and background color
	 *       -->
	 *       <layout>
	 *         <root-layout
	 *       	background-color="opaque-color"
	 *       	width="length"
	 *       	height="length"
	 *         />
	 *       </layout>
	 * 	   </head>
	 *   </smil>
	 * ]]>
	 */
	public static class RootLayoutElement extends XmlWritable
	{
		int width;
		int height;

		public RootLayoutElement(final int width, final int height)
		{
			super("root-layout");
			this.width = width;
			this.height = height;
		}

		/**
		 * The root background is always black. Width and height are written as plain integers.
		 */
		public Map getAttributes()
		{
			setAttribute("background-color", "black");
			setAttribute("width", Integer.toString(width));
			setAttribute("height", Integer.toString(height));
			return super.getAttributes();
		}

		public List getChildren() {
			return Collections.EMPTY_LIST;
		}
	}


	/**
	 * A region element with an id, size, position and background-color:
	 * <![CDATA[
	 *   <?xml version="1.0" encoding="ISO-8859-1"?>
	 *   <!DOCTYPE smil
	 *     PUBLIC
	 *       '-//W3C//DTD SMIL 1.0//EN'
	 *       'http://www.w3.org/TR/REC-smil/SMIL10.dtd'>
	 *   <smil xmlns="http://www.w3.org/TR/REC-smil">
	 *     <head>
	 *       <!--
	 *         Specify the region areas and background color
	 *       -->
	 *       <layout>
	 *         <region
	 *       	background-color="#000000"
	 *       	id="region1"
	 *       	width="400px"
	 *       	height="100px"
	 *       	top="100px"
	 *       	left="100px"
	 *         />
	 *       </layout>
	 * 	   </head>
	 *   </smil>
	 * ]]>
	 */
	public static class RegionElement extends XmlWritable
	{
		String regionId;
		int width;
		int height;
		int top;
		int left;

		public RegionElement(final String regionId, final int width,
							 final int height, final int top, final int left)
		{
			super("region");
			this.width = width;
			this.height = height;
			this.top = top;
			this.left = left;
			this.regionId = regionId;
		}

		public Map getAttributes()
		{
			setAttribute("background-color", "black");
			setAttribute("id", regionId);
			setAttribute("width", Integer.toString(width));
			setAttribute("height", Integer.toString(height));
			setAttribute("top", Integer.toString(top));
			setAttribute("left", Integer.toString(left));
			return super.getAttributes();
		}

		public List getChildren() {
			return Collections.EMPTY_LIST;
		}
	}


	public static class BodyElement extends XmlWritable
	{
		ParElement parElem;

		public BodyElement(final ParElement parElem)
		{
			super("body");
			this.parElem = parElem;
		}

		public List getChildren()
		{
			ArrayList children = new ArrayList();
			children.add(parElem);
			return children;
		}

	}

	public static class ParElement extends XmlWritable
	{
		List children;
		double duration;

		String systemAudioDesc;
		String systemLanguage;

		public ParElement(final double duration)
		{
			this( duration, null , null);
		}

		public ParElement(final double duration, final String systemAudioDesc, final String systemLanguage)
		{
			super("par");
			this.duration = duration;
			this.systemAudioDesc = systemAudioDesc;
			this.systemLanguage = systemLanguage;
			children = new ArrayList();
		}

		void addSwitchElement(SwitchElement switchElem) {
			children.add(switchElem);
		}

		void addTrackElement(TrackElement trackElem) {
			children.add(trackElem);
		}

		void addAudioElement(AudioElement audioElem) {
			children.add(audioElem);
		}

		void addParElement(ParElement parElem) {
			children.add(parElem);
		}

		public List getChildren()
		{
			return children;
		}

		public Map getAttributes()
		{
			// A non-positive duration, such as the -1 used for nested pars, omits "dur", so the
			// par ends with its children.
			if (this.duration > 0.0) {
				setAttribute("dur", FrameworkUtils.getTimeString(duration));
			}

			if(this.systemAudioDesc != null) {
				setAttribute("systemAudioDesc", systemAudioDesc);
			}
			if(this.systemLanguage != null) {
				setAttribute("system-language", systemLanguage);
			}
			return super.getAttributes();
		}
	}

	public static class SwitchElement extends XmlWritable
	{
		List children = new ArrayList();

		public SwitchElement()
		{
			super("switch");
		}

		public Map getAttributes()
		{
			return super.getAttributes();
		}

		void addTrackElement(TrackElement trackElem) {
			children.add(trackElem);
		}

		void addAudioElement(AudioElement audioElem) {
			children.add(audioElem);
		}

		void addParElement(ParElement parElem) {
			children.add(parElem);
		}

		public List getChildren()
		{
			return children;
		}

	}


	public static class TrackElement extends XmlWritable
	{
		ProjectTrack track;
		String srcURI;
		String regionRef;
		double duration;
		boolean isDefaultTrack;

		public TrackElement(final String trackElementName,
							final ProjectTrack track,
							final boolean isDefaultTrack,
							final String srcURI,
							final double duration,
							final String regionRef)
		{
			super(trackElementName);
			this.track = track;
			this.srcURI = srcURI;
			this.regionRef = regionRef;
			this.duration = duration;
			this.isDefaultTrack = isDefaultTrack;
		}

		public Map getAttributes()
		{
			setAttribute("src", srcURI);
			setAttribute("region", regionRef);
			if (this.duration > 0.0) {
				setAttribute("dur", FrameworkUtils.getTimeString(duration));
			}
			if(track != null) {
				Locale trackLocale = track.getLocale();
				setAttribute("alt", track.getTrackName());
				// The default track carries no explicit "system-language".
				if(!isDefaultTrack) {
					setAttribute("system-language", trackLocale.toString());
				}
				setAttribute("system-captions", "on");
				setAttribute("title", track.getTrackName());
			}


			return super.getAttributes();
		}

		public List getChildren() {
			return Collections.EMPTY_LIST;
		}
	}

	public static class AudioElement extends XmlWritable
	{
		String audioURI;
		double baseStartTime;
		double baseEndTime;
		double clipStartTime;
		double clipEndTime;

		public AudioElement(final String audioURI, final double baseStartTime,
							final double baseEndTime, final double clipStartTime,
							final double clipEndTime)
		{
			super("audio");
			this.audioURI = audioURI;
			this.baseStartTime = baseStartTime;
			this.baseEndTime = baseEndTime;
			this.clipStartTime = clipStartTime;
			this.clipEndTime = clipEndTime;
		}

		public Map getAttributes()
		{
			setAttribute("src", audioURI);
			// A negative time omits the attribute, while 0 is written. Each of the four times is
			// checked on its own.
			if (baseStartTime >= 0.0) {
				setAttribute("begin", FrameworkUtils.getTimeString(baseStartTime));
			}
			if (baseEndTime >= 0.0) {
				setAttribute("end", FrameworkUtils.getTimeString(baseEndTime));
			}

			if (clipStartTime >= 0.0) {
				setAttribute("clip-begin", FrameworkUtils.getTimeString(clipStartTime));
			}
			if (clipEndTime >= 0.0) {
				setAttribute("clip-end", FrameworkUtils.getTimeString(clipEndTime));
			}
			return super.getAttributes();
		}

		public List getChildren() {
			return Collections.EMPTY_LIST;
		}
	}
}
