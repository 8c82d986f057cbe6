/*
 * Runs a full-screen Processing sketch that sprays particles from the screen centre and colours
 * them by sampling a looping video. Particles live in a grid of square cells. Each frame, plan
 * sums repulsion from a particle's own cell and its eight neighbours, and move then advances every
 * particle, drops those that leave the screen and rehomes those that crossed into another cell. A
 * particle's mass follows the darkness of the video pixel under it, and its drawn size follows its
 * mass.
 */
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;
import processing.video.Movie;

public class painthuffer extends PApplet {
	Movie movie;
	/**
	 * When set, particles over bright pixels have their packed colour shifted by elapsed time in
	 * draw and drawDots.
	 */
	boolean imageswap = false;

	public boolean sketchFullScreen() {
		return true;
	}

	// Particles
	/************************************************************/

	class Particle {
		PVector origin;

		PVector forces;

		PVector velocity;

		boolean death;

		/**
		 * Starts at 1.5 and drifts toward CELL_SIZE times the darkness under the particle; it
		 * divides applied force and scales both repulsion and drawn size.
		 */
		float mass;

		float age;

		PImage img;

		Particle(float x, float y, PImage img) {
			origin = new PVector(x, y);
			mass = 1.5f;
			age = 0;
			velocity = new PVector(0, 0);

			this.img = img;

			death = false;
		}

		/**
		 * Damps velocity by 1% and then adds force divided by mass, so heavier (darker) particles
		 * accelerate less; the passed force vector itself is divided.
		 */
		public void plan(PVector force) {
			velocity.mult(0.99f);

			force.div(mass);
			velocity.add(force);

			age++;
		}

		public void move() {
			origin.add(velocity);

			if (outOfBounds()) {
				death = true;
				return;
			}

			// Scales the screen position to video pixel coordinates, e.g. x=960 on a 1920-wide
			// screen with a 640-wide frame gives column 320.
			int x = floor(map(origin.x, 0, width, 0, img.width));
			int y = floor(map(origin.y, 0, height, 0, img.height));

			// The pixel array is empty until the frame has pixels, and then the mass update is
			// skipped.
			if (img.pixels.length == 0)
				return;

			int c = img.pixels[y * img.width + x];
			// norm(brightness, 256, 0) maps brightness 0 to 1 and 256 to 0, so a black pixel gives
			// b=20 and brightness 128 gives 10.
			float b = CELL_SIZE * norm(brightness(c), 256, 0);

			// Mass moves at most 10% per frame toward b, e.g. 1.5 toward 20 becomes 1.65, so size
			// changes ease in.
			if (b > mass)
				mass = min(mass * 1.1f, b);
			else
				mass = max(mass * 0.9f, b);
		}

		public boolean outOfBounds() {
			if (origin.x < 0 || origin.x >= width)
				return true;

			if (origin.y < 0 || origin.y >= height)
				return true;

			return false;
		}

		public void draw() {
			// Dividing by twice CELL_SIZE keeps n within 0..0.5 when mass is at most 20, so s
			// stays within 0..5.
			float n = norm(mass, 0, CELL_SIZE * 2);
			float s = CELL_SIZE * n * n;

			int x = floor(map(origin.x, 0, width, 0, img.width));
			int y = floor(map(origin.y, 0, height, 0, img.height));

			int c = 0;

			// Out-of-range coordinates leave the colour at 0, which is black.
			if (y < img.height && x < img.width)
				c = img.pixels[y * img.width + x];

			if (brightness(c) > 192 && imageswap) {
				c = (int) (c + millis() * 0.02f);
			}

			fill(c, 92);

			int offset = 4;
			// E.g. s=5 gives 16+20=36, less a pulsing amount between 0 and 8.
			s = 16 + 4 * s - abs((cos(millis() * 0.1f * s)) * 8);
			
			// Pixels this dark are painted opaque black instead of their colour.
			if (brightness(c) < 32)
				fill(0,255);
			// Width (s+4)/2 and height (s+4)/8 make a flat 4:1 ellipse.
			ellipse(origin.x, origin.y, (s + offset) / 2, (s + offset) / 8);

		}

		public void drawDots() {
			// Normalising by CELL_SIZE alone lets n reach 1, so dots grow more with mass than the
			// ellipses in draw do.
			float n = norm(mass, 0, CELL_SIZE);
			float s = CELL_SIZE * n * n;

			int x = floor(map(origin.x, 0, width, 0, img.width));
			int y = floor(map(origin.y, 0, height, 0, img.height));

			int c = 0;

			if (y < img.height && x < img.width)
				c = img.pixels[y * img.width + x];

			if (brightness(c) > 192 && imageswap) {
				c = (int) (c + millis() * 0.02f);
			}

			fill(c, 255);

			int offset = 4;
			if (brightness(c) < 32)
				fill(0,255);
			s = 16 + 4 * s - abs((cos(millis() * 0.1f * s)) * 8);
			// A round dot a quarter of the adjusted size.
			ellipse(origin.x, origin.y, (s + offset) / 4, (s + offset) / 4);

		}
	}

	// Cell
	/************************************************************/

	class Cell {

		ParticleSystem sys;

		ArrayList<Particle> myparticles;

		/**
		 * The eight surrounding cells, with null for any that lie off the grid; filled in by
		 * ParticleSystem after every cell exists.
		 */
		Cell[] neighbors;

		PVector origin;

		Cell(ParticleSystem sys, float x, float y) {
			this.sys = sys;
			myparticles = new ArrayList<Particle>();

			origin = new PVector(CELL_SIZE * x, CELL_SIZE * y);
		}

		public void plan() {
			for (Particle p : myparticles) {
				PVector force = repel(p);
				for (Cell n : neighbors)
					if (n != null) {
						force.add(n.repel(p));

					}

				// The cap swings between 0.3 and 1.7 about every 6.3 seconds, so the spray pulses.
				float forceCap = 1 + 0.7f * cos(millis() * 0.001f);

				force.limit(forceCap);

				p.plan(force);
			}
		}

		public void move() {
			// Walking backwards keeps indexes valid while particles are removed.
			for (int i = myparticles.size() - 1; i >= 0; i--) {
				Particle p = myparticles.get(i);

				p.move();

				if (p.death) {
					// Removing the particle from particleDump too frees a slot under maxParticles;
					// the loop for this cell then stops for the frame.
					remove(p);
					particles.particleDump.remove(p);
					return;
				}

				// A particle that left this cell is handed to whichever cell now covers it after every
				// cell has moved, so that it moves once a frame; place() drops it if no cell does.
				if (!contains(p.origin.x, p.origin.y)) {
					remove(p);

					sys.handoffs.add(p);
				}
			}
		}

		public void draw() {
			for (Particle p : myparticles)
				p.draw();

			debugDraw();
		}

		public void drawDots() {
			for (Particle p : myparticles)
				p.drawDots();

			debugDraw();
		}

		public void debugDraw() {
			if (!DEBUG)
				return;
			noFill();
			stroke(255, 0, 0);
			strokeWeight(1);

			rect(origin.x, origin.y, CELL_SIZE, CELL_SIZE);
		}

		public void add(Particle p) {
			myparticles.add(p);
		}

		public void remove(Particle p) {
			myparticles.remove(p);
		}

		public void removeAll() {
			myparticles.clear();
		}

		/**
		 * Pushes p straight away from each other particle within CELL_SIZE with strength
		 * p.mass*n.mass/d², where d is the distance as a fraction of CELL_SIZE. For example, two
		 * masses of 10 at 10 px give d=0.5 and 100/0.25=400 before Cell.plan limits it.
		 */
		public PVector repel(Particle p) {
			PVector force = new PVector(0, 0);

			for (Particle n : myparticles) {
				if (n == p)
					continue;

				float dist = PVector.dist(p.origin, n.origin);

				if (dist > CELL_SIZE)
					continue;

				PVector pushforce = PVector.sub(p.origin, n.origin);

				pushforce.normalize();

				dist = norm(dist, 0, CELL_SIZE);
				pushforce.mult((p.mass * n.mass) / (dist * dist));

				force.add(pushforce);
			}

			return force;
		}

		/**
		 * Both edges are inclusive, so a point on a shared border counts as inside both cells,
		 * while place's floor puts it in the right or lower one.
		 */
		public boolean contains(float x, float y) {
			x = x - origin.x;

			if (x < 0 || x > CELL_SIZE)
				return false;

			y = y - origin.y;

			if (y < 0 || y > CELL_SIZE)
				return false;

			return true;
		}
	}

	// ParticleSystem
	/************************************************************/

	public class ParticleSystem {

		Cell[][] cells;

		/**
		 * Every particle added and not yet dead, counted against maxParticles.
		 */
		ArrayList<Particle> particleDump;

		/**
		 * Particles that left their cell during this frame's move; placed and cleared once every
		 * cell has moved.
		 */
		ArrayList<Particle> handoffs;

		PImage img;
		PImage img2;

		int cellWidth;
		int cellHeight;

		ParticleSystem(PApplet p, PImage img) {

			// Rounded up, so a partial cell at the right and bottom edges covers the rest of the screen.
			cellWidth = ceil(width / CELL_SIZE);
			cellHeight = ceil(height / CELL_SIZE);

			this.img = img;
			particleDump = new ArrayList<Particle>();
			handoffs = new ArrayList<Particle>();

			// Indexed as [column][row].
			cells = new Cell[cellWidth][cellHeight];

			for (int i = 0; i < cellWidth; i++)
				for (int j = 0; j < cellHeight; j++)
					cells[i][j] = new Cell(this, i, j);

			// A second pass, because neighbors needs every cell already built.
			for (int i = 0; i < cellWidth; i++)
				for (int j = 0; j < cellHeight; j++)
					cells[i][j].neighbors = neighbors(i, j);
		}

		/**
		 * Only particles created afterwards take the new image, since each keeps the reference it
		 * was built with.
		 */
		public void setImage(PImage img) {
			this.img = img;
		}

		public void removeAll() {
			for (int i = 0; i < cellWidth; i++)
				for (int j = 0; j < cellHeight; j++)
					cells[i][j].removeAll();
		}

		public void plan() {
			for (int i = 0; i < cellWidth; i++) {
				for (int j = 0; j < cellHeight; j++) {
					cells[i][j].plan();
				}
			}
		}

		public void move() {
			for (Cell[] cc : cells)
				for (Cell c : cc)
					c.move();

			// An off-grid particle gets no cell from place, so it is no longer moved or drawn.
			for (Particle p : handoffs)
				place(p);
			handoffs.clear();
		}

		public void draw() {
			for (Cell[] cc : cells)
				for (Cell c : cc)
					c.draw();
		}

		public void drawDots() {
			for (Cell[] cc : cells)
				for (Cell c : cc)
					c.drawDots();
		}

		public void add(float x, float y) {
			// Once maxParticles are tracked, new spawns are ignored until some die.
			if (particleDump.size() >= maxParticles)
				return;

			Particle p = new Particle(x, y, img);

			place(p);
			particleDump.add(p);
		}

		public void place(Particle p) {
			// E.g. x=965 with cells 20 wide gives column 48.
			int i = floor(p.origin.x / CELL_SIZE);
			int j = floor(p.origin.y / CELL_SIZE);

			if (i < 0 || i >= cellWidth)
				return;

			if (j < 0 || j >= cellHeight)
				return;

			cells[i][j].add(p);
		}

		public Cell[] neighbors(int x, int y) {
			return new Cell[] { getCell(x - 1, y - 1), getCell(x, y - 1), getCell(x + 1, y - 1), getCell(x - 1, y),
					getCell(x + 1, y), getCell(x - 1, y + 1), getCell(x, y + 1), getCell(x + 1, y + 1) };
		}

		public Cell getCell(int x, int y) {
			if (x < 0 || x >= cellWidth)
				return null;

			if (y < 0 || y >= cellHeight)
				return null;

			return cells[x][y];
		}

		public int getColor(float x, float y) {
			int i = floor(map(x, 0, width, 0, img.width));
			int j = floor(map(y, 0, height, 0, img.height));

			return img.pixels[j * img.width + i];
		}
	}

	/**
	 * Sets the grid spacing, the repulsion range and the top of the mass range together.
	 */
	float CELL_SIZE = 20f;
	boolean DEBUG = false;
	PImage image, image2;
	ParticleSystem particles;

	float nextClear = 10000;
	int maxParticles = 4000;
	// Main Methods
	/************************************************************/

	PGraphics can;

	public void setup() {

		orientation(LANDSCAPE);
		size(displayWidth, displayHeight);

		// New frames arrive through movieEvent, which reads each one into movie.
		movie = new Movie(this, "video.ogv");
		movie.loop();
		movie.speed(1.0f);
		// image is not assigned anywhere, but draw sets the movie as the image before it adds any
		// particle.
		particles = new ParticleSystem(this, image);
		background(0);

		noStroke();
		frameRate(60f);
	}

	public void movieEvent(Movie m) {
		m.read();
	}

	int framec = 0;

	public void draw() {

		// A nearly transparent black rectangle fades earlier frames into trails instead of
		// clearing them.
		fill(0, 2f);

		rect(0, 0, width, height);

		translate(width / 2, height / 2);
		// cos of raw milliseconds varies widely from frame to frame, giving a jitter of up to 0.01
		// radians about the centre.
		rotate(cos(millis()) * (0.01f));
		translate(-width / 2, -height / 2);

		particles.setImage(movie);

		// Up to twelve particles per frame, each within 2 px of the centre.
		particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
		particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
		particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
		particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));

		particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
		particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
		particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
		particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));

		particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
		particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
		particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
		particles.add(width * 0.5f + random(-2, 2), height * 0.5f + random(-2, 2));
		// plan runs before move, so every force uses positions from the start of the frame.
		particles.plan();

		particles.move();

		// drawDots paints the opaque round dots first, and draw paints the translucent flattened
		// ellipses over them.
		particles.drawDots();
		particles.draw();
		
		framec++;
		if(framec>25){
			fill(255,16);
			
			framec = 0;
		}
		
		if (millis() > nextClear) {
			nextClear += 6000;
		}
	}

	/********************************************/

	static public void main(String[] args) {
		// Launcher options and the sketch class name, with any command-line arguments added after
		// them.
		String[] a = { "--full-screen", "--bgcolor=#666666", "--stop-color=#cccccc", "painthuffer" };
		if (args != null) {
			PApplet.main(concat(a, args));
		} else {
			PApplet.main(a);
		}
	}
}
