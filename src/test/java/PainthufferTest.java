/*
 * Starts the painthuffer sketch through its main method, finds its applet among the open frames,
 * waits for it to draw, then stops its loop so that tests drive it one frame at a time through
 * step(). Every test shares the one static sketch. Some tests read what the live sketch drew or
 * decoded. Others install their own ParticleSystem through system() and call its add, plan, move
 * and setImage methods directly, and restore() puts the running system back after each test.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PImage;

// Runs under a display (xvfb-run): the sketch is an AWT applet.
public class PainthufferTest {
	static painthuffer s;
	static painthuffer.ParticleSystem running;

	// Starts the sketch through main, lets it run for two seconds, then stops its loop so that each test
	// steps it one frame at a time.
	@BeforeClass
	public static void start() throws Exception {
		painthuffer.main(new String[0]);
		// Polls every 100 ms, giving up after 30 seconds, for a frame whose content pane holds the
		// sketch.
		for (int i = 0; s == null && i < 300; i++) {
			Thread.sleep(100);
			for (Frame f : Frame.getFrames())
				for (Component c : ((JFrame) f).getContentPane().getComponents())
					if (c instanceof painthuffer)
						s = (painthuffer) c;
		}
		// The bound gives up after 60 seconds rather than hanging if the sketch never draws.
		for (int i = 0; s.frameCount < 120 && i < 600; i++)
			Thread.sleep(100);
		s.noLoop();
		// The pause lets any draw already under way finish before the running system is recorded.
		Thread.sleep(500);
		running = s.particles;
	}

	@After
	public void restore() {
		s.particles = running;
	}

	// Gives the sketch a particle system of its own, as setup() does; restore() puts the running one back.
	static painthuffer.ParticleSystem system(PImage img) {
		return s.particles = s.new ParticleSystem(s, img);
	}

	static void step() throws InterruptedException {
		// redraw() only requests a frame, so this polls every 10 ms until frameCount changes, for
		// at most 5 seconds.
		int f = s.frameCount;
		s.redraw();
		for (int i = 0; s.frameCount == f && i < 500; i++)
			Thread.sleep(10);
	}

	static PImage image(int c) {
		// Every pixel has the same colour, so the colour a particle samples does not depend on its
		// position.
		PImage img = new PImage(4, 4, PImage.ARGB);
		java.util.Arrays.fill(img.pixels, c);
		return img;
	}

	@Test
	public void startsFullScreenWithGrid() {
		assertEquals(s.displayWidth, s.width);
		assertEquals(s.displayHeight, s.height);
		assertEquals(s.width, s.frame.getWidth());
		// Cells are 20 pixels wide, and this is ceiling division: a width of 1290 gives 65
		// columns, the last one partial.
		assertEquals((s.width + 19) / 20, s.particles.cells.length);
		assertEquals((s.height + 19) / 20, s.particles.cells[0].length);
	}

	@Test
	public void loopsVideoIntoMovieEvent() throws Exception {
		// At 3 seconds the two-second clip must already have ended at least once.
		while (s.millis() < 3000)
			Thread.sleep(50);
		int[] old = s.movie.pixels;
		Thread.sleep(200);
		step();
		// The clip lasts two seconds, so a new frame now means that it started again.
		assertNotSame(old, s.movie.pixels);
		assertEquals(160, s.movie.width);
		assertEquals(160 * 120, s.movie.pixels.length);
		// Row 60, column 80 is the centre of the 160 by 120 frame, which is expected to be opaque
		// mid-grey.
		int c = s.movie.pixels[160 * 60 + 80];
		assertEquals(0xFF, c >>> 24);
		assertEquals(128, c & 0xFF, 8);
		assertEquals(c & 0xFF, c >> 16 & 0xFF, 4);
		assertSame(s.movie, s.particles.particleDump.get(s.particles.particleDump.size() - 1).img);
	}

	@Test
	public void emitsTwelveAtCentreUpToMax() throws Exception {
		step();
		int born = 0;
		for (painthuffer.Particle p : s.particles.particleDump)
			if (p.age == 1) {
				born++;
				assertEquals(s.width / 2, p.origin.x, 5);
				assertEquals(s.height / 2, p.origin.y, 5);
			}
		assertEquals(12, born);

		// Setting the cap to the current count means the next step may add no particles; the cap
		// is then set to 4000.
		s.maxParticles = s.particles.particleDump.size();
		step();
		assertTrue(s.particles.particleDump.size() <= s.maxParticles);
		s.maxParticles = 4000;
	}

	@Test
	public void repelsWithCapAndDamping() {
		painthuffer.ParticleSystem ps = system(image(0xFF808080));
		// Neighbouring cells, 4 pixels apart.
		ps.add(98, 100);
		ps.add(102, 100);
		ps.add(300, 300);
		painthuffer.Particle a = ps.particleDump.get(0), b = ps.particleDump.get(1), lone = ps.particleDump.get(2);
		lone.velocity.set(1, 0);
		ps.plan();
		assertTrue(a.velocity.x < 0 && b.velocity.x > 0);
		// A neighbour's push is capped, so the speed stays at most 1.7 / 1.5.
		assertTrue(a.velocity.mag() <= 1.7f / 1.5f + 1e-4f);
		// With no neighbours only damping applies: 1 × 0.99.
		assertEquals(0.99f, lone.velocity.x, 1e-6f);
	}

	@Test
	public void massFollowsDarkness() {
		painthuffer.ParticleSystem ps = system(image(0xFF000000));
		ps.add(200, 200);
		// Swapping the image between the two adds makes one particle sample black and the other
		// white.
		ps.setImage(image(0xFFFFFFFF));
		ps.add(400, 200);
		painthuffer.Particle dark = ps.particleDump.get(0), light = ps.particleDump.get(1);
		for (int i = 0; i < 40; i++) {
			float before = dark.mass;
			dark.move();
			// Mass grows by at most 10% per move, and after 40 moves it has reached 20.
			assertTrue(dark.mass <= before * 1.1f + 1e-4f);
		}
		assertEquals(20, dark.mass, 1e-4f);
		light.move();
		assertEquals(1.35f, light.mass, 1e-4f);
	}

	@Test
	public void handsOffBetweenCellsBeforeFirstFrame() {
		// An empty 0 by 0 image gives a system with no frame yet. Moving from x 101 by -2 reaches
		// 99, crossing from column 5 (100–119) into column 4.
		painthuffer.ParticleSystem ps = system(new PImage(0, 0, PImage.ARGB));
		ps.add(101, 100);
		painthuffer.Particle p = ps.particleDump.get(0);
		p.velocity.set(-2, 0);
		ps.move();
		assertEquals(99, p.origin.x, 1e-4f);
		assertTrue(ps.cells[4][5].myparticles.contains(p));
		assertTrue(ps.cells[5][5].myparticles.isEmpty());
	}

	@Test
	public void coversPartialCellsAndDropsParticlesOffScreen() {
		// A sketch that is never started, with a 1290 by 730 size, gives a 65 by 37 grid. Its last
		// cell spans x 1280–1299, past the edge at 1290.
		painthuffer t = new painthuffer();
		t.width = 1290;
		t.height = 730;
		painthuffer.ParticleSystem ps = t.particles = t.new ParticleSystem(t, new PImage(0, 0, PImage.ARGB));
		// A move to 1287 stays on screen and in cell 64, 36. A further move to 1297 leaves the
		// screen, so the particle is dropped from both its cell and the dump.
		ps.add(1285, 725);
		painthuffer.Particle p = ps.particleDump.get(0);
		p.velocity.set(2, 0);
		ps.move();
		assertTrue(ps.cells[64][36].myparticles.contains(p));
		p.velocity.set(10, 0);
		ps.move();
		assertTrue(ps.cells[64][36].myparticles.isEmpty());
		assertEquals(0, ps.particleDump.size());
	}

	@Test
	public void paintsVideoColoursAndDebugGrid() throws Exception {
		// Reads the canvas left by earlier frames, which should show the video's grey at the
		// centre.
		int c = s.get(s.width / 2, s.height / 2);
		assertEquals(128, c & 0xFF, 20);
		assertEquals(c & 0xFF, c >> 8 & 0xFF, 4);

		s.DEBUG = true;
		step();
		s.DEBUG = false;
		s.noStroke();
		s.loadPixels();
		int red = 0;
		for (int px : s.pixels)
			if ((px >> 16 & 0xFF) > 150 && (px >> 8 & 0xFF) < 60)
				red++;
		// The debug grid is expected to paint more than 10000 strongly red pixels.
		assertTrue(red > 10000);
	}

	@Test
	public void imageswapShiftsBrightColours() {
		painthuffer.ParticleSystem ps = system(image(0xFFE0E0E0));
		ps.add(100, 100);
		painthuffer.Particle p = ps.particleDump.get(0);
		// Resetting the matrix makes drawDots paint at canvas position 100, 100.
		s.resetMatrix();
		p.drawDots();
		assertEquals(0xE0E0E0, s.get(100, 100) & 0xFFFFFF);
		s.imageswap = true;
		p.drawDots();
		s.imageswap = false;
		assertNotEquals(0xE0E0E0, s.get(100, 100) & 0xFFFFFF);
	}
}
