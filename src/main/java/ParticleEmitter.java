import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A burst of particles for the battle effects. Each particle moves by its velocity every frame,
 * the velocity changes by accelX/accelY, and it shows until its life runs out; the emitter is
 * finished when every particle is.
 */
public final class ParticleEmitter {
    public int accelX;
    public int accelY;
    public boolean finished;
    private final Image[] frames;
    private final int[] x;
    private final int[] y;
    private final int[] vx;
    private final int[] vy;
    private final int[] life;
    private int age;

    /** Each particle cycles through the frames, one a frame. */
    public ParticleEmitter(Image[] frames, int count) {
        this.frames = frames;
        x = new int[count];
        y = new int[count];
        vx = new int[count];
        vy = new int[count];
        life = new int[count];
    }

    public ParticleEmitter(Image frame, int count) {
        this(new Image[]{frame}, count);
    }

    public void spawn(int index, int x, int y, int vx, int vy, int life) {
        this.x[index] = x;
        this.y[index] = y;
        this.vx[index] = vx;
        this.vy[index] = vy;
        this.life[index] = life;
    }

    public void update() {
        age++;
        finished = true;
        for (int index = 0; index < life.length; index++) {
            if (life[index] > 0) {
                life[index]--;
                x[index] += vx[index];
                y[index] += vy[index];
                vx[index] += accelX;
                vy[index] += accelY;
                finished &= life[index] == 0;
            }
        }
    }

    public void paint(Graphics graphics) {
        for (int index = 0; index < life.length; index++) {
            Image frame = frames[(age + index) % frames.length];
            if (life[index] > 0 && frame != null) {
                graphics.drawImage(frame, x[index], y[index], Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }
}
