// A replacement for Processing's video library Movie, whose GStreamer 0.10 is not available: it hands
// decoding to gst1-java-core over GStreamer 1.x and has only the members that the sketch calls.
package processing.video;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.EnumSet;

import org.freedesktop.gstreamer.Buffer;
import org.freedesktop.gstreamer.Bus;
import org.freedesktop.gstreamer.Caps;
import org.freedesktop.gstreamer.FlowReturn;
import org.freedesktop.gstreamer.Format;
import org.freedesktop.gstreamer.Gst;
import org.freedesktop.gstreamer.Sample;
import org.freedesktop.gstreamer.Structure;
import org.freedesktop.gstreamer.elements.AppSink;
import org.freedesktop.gstreamer.elements.PlayBin;
import org.freedesktop.gstreamer.event.SeekFlags;
import org.freedesktop.gstreamer.event.SeekType;

import processing.core.PApplet;
import processing.core.PImage;

public class Movie extends PImage {
	PlayBin playbin;
	AppSink sink;
	Method movieEvent;
	float rate = 1;

	// Newest decoded frame, written on GStreamer's thread and taken by read().
	int[] frame;
	int frameWidth, frameHeight;
	boolean available;

	public Movie(PApplet parent, String filename) {
		super(0, 0, ARGB);
		this.parent = parent;

		File file = new File(parent.dataPath(filename));
		if (!file.exists())
			parent.die("Movie file not found: " + file);

		try {
			movieEvent = parent.getClass().getMethod("movieEvent", Movie.class);
		} catch (NoSuchMethodException e) {
		}

		if (!Gst.isInitialized())
			Gst.init("Movie");

		sink = new AppSink("sink");
		sink.set("emit-signals", true);
		sink.setCaps(Caps.fromString("video/x-raw,format=BGRx"));
		sink.connect((AppSink.NEW_SAMPLE) s -> {
			Sample sample = s.pullSample();
			Structure st = sample.getCaps().getStructure(0);
			int w = st.getInteger("width"), h = st.getInteger("height");
			Buffer buffer = sample.getBuffer();
			IntBuffer data = buffer.map(false).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
			int[] argb = new int[w * h];
			for (int i = 0; i < argb.length; i++)
				argb[i] = data.get(i) | 0xFF000000;
			buffer.unmap();
			sample.dispose();
			synchronized (this) {
				frame = argb;
				frameWidth = w;
				frameHeight = h;
				available = true;
			}
			return FlowReturn.OK;
		});

		playbin = new PlayBin("movie");
		playbin.setURI(file.toURI());
		playbin.setVideoSink(sink);
		// Reaching the end always seeks back to the start, so the clip repeats whether or not
		// loop() was called; Processing's Movie repeats only after loop().
		playbin.getBus().connect((Bus.EOS) source -> seek(0));

		// Frames reach the sketch on its animation thread, before each draw().
		parent.registerMethod("pre", this);
	}

	public void pre() {
		boolean fresh;
		synchronized (this) {
			fresh = available;
			available = false;
		}
		if (fresh && movieEvent != null) {
			try {
				movieEvent.invoke(parent, this);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public synchronized void read() {
		pixels = frame;
		width = frameWidth;
		height = frameHeight;
	}

	public void loop() {
		playbin.play();
	}

	public void speed(float rate) {
		this.rate = rate;
		playbin.getState();
		seek(playbin.queryPosition(Format.TIME));
	}

	void seek(long position) {
		playbin.seek(rate, Format.TIME, EnumSet.of(SeekFlags.FLUSH, SeekFlags.ACCURATE), SeekType.SET, position,
				SeekType.NONE, -1);
	}
}
