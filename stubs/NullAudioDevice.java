import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the phone's speaker on a machine with no sound card (a device, not part of the
 * MIDlet): a Java Sound mixer whose lines take the sound at the pace it would play and discard
 * it, so that MicroEmulator's MIDI players can open and start. Registered for the JVM in
 * META-INF/services; a real sound card, where there is one, comes first.
 */
public final class NullAudioDevice extends MixerProvider implements InvocationHandler {
    private static final Mixer.Info INFO = new Mixer.Info("No sound card", "game", "Discards the sound", "1") {
    };
    private AudioFormat format;
    private int bufferSize;
    private boolean open;

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[]{Mixer.class}, new NullAudioDevice());
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws InterruptedException {
        switch (method.getName()) {
            case "getMixerInfo":
                return INFO;
            case "getLineInfo":
                return new Line.Info(proxy instanceof Mixer ? Mixer.class : SourceDataLine.class);
            case "isLineSupported":
                return SourceDataLine.class.isAssignableFrom(((Line.Info) args[0]).getLineClass());
            case "getLine":
                return Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class[]{SourceDataLine.class}, new NullAudioDevice());
            case "getSourceLineInfo":
                return new Line.Info[]{new Line.Info(SourceDataLine.class)};
            case "getTargetLineInfo":
                return new Line.Info[0];
            case "getSourceLines":
            case "getTargetLines":
                return new Line[0];
            case "getControls":
                return new Control[0];
            case "getMaxLines":
                return -1;
            case "open":
                format = args == null || args.length == 0 ? new AudioFormat(44100, 16, 2, true, false) : (AudioFormat) args[0];
                bufferSize = args != null && args.length > 1 ? (Integer) args[1] : (int) format.getFrameRate() * format.getFrameSize() / 2;
                open = true;
                return null;
            case "close":
                open = false;
                return null;
            case "isOpen":
                return open;
            case "getFormat":
                return format;
            case "getBufferSize":
            case "available":
                return bufferSize;
            case "write":
                // As long as the sound would take to play.
                Thread.sleep((Integer) args[2] * 1000L / (long) (format.getFrameRate() * format.getFrameSize()));
                return args[2];
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return INFO.getName();
            default:
                Class type = method.getReturnType();
                if (type == boolean.class) {
                    return Boolean.FALSE;
                }
                if (type == int.class || type == long.class || type == float.class) {
                    return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : (Object) 0f;
                }
                return null;
        }
    }
}
