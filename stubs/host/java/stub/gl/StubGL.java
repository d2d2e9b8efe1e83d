/*
 * A proxy that answers every GL10 and GL11 call through one handler.
 */
package stub.gl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for an OpenGL ES 1.1 context: under Robolectric no GL surface ever comes, so the host
 * hands this context to the game's renderer to run its frames. Nothing is drawn: every call is
 * accepted, texture and buffer names are handed out in order, and queries answer zero.
 */
public class StubGL implements InvocationHandler {
	private int nextName = 1;

	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(StubGL.class.getClassLoader(),
				new Class<?>[] { GL.class, GL10.class, GL11.class }, new StubGL());
	}

	@Override
	public synchronized Object invoke(Object proxy, Method method, Object[] args) {
		String name = method.getName();
		if (name.equals("glGenTextures") || name.equals("glGenBuffers")) {
			int n = (Integer) args[0];
			if (args[1] instanceof int[]) {
				int[] names = (int[]) args[1];
				for (int i = 0; i < n; i++) {
					names[(Integer) args[2] + i] = nextName++;
				}
			} else {
				for (int i = 0; i < n; i++) {
					((IntBuffer) args[1]).put(nextName++);
				}
			}
			return null;
		}
		if (name.equals("glGetString")) {
			return "stand-in";
		}
		if (name.equals("toString")) {
			return "StubGL";
		}
		if (name.equals("hashCode")) {
			return System.identityHashCode(proxy);
		}
		if (name.equals("equals")) {
			return proxy == args[0];
		}
		Class<?> type = method.getReturnType();
		if (type == Boolean.TYPE) {
			// Every glIs call answers true, even for unknown names, unlike OpenGL ES, which
			// answers false for them.
			return name.startsWith("glIs");
		}
		if (type == Integer.TYPE) {
			return 0;
		}
		return null;
	}
}
