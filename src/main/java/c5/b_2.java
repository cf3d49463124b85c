package c5;

/** Runnable that runs under its own thread name and restores the previous one afterwards. */
public abstract class b_2 implements Runnable {
	protected final String d;

	public b_2(String format, Object... args) {
		// The name is formatted once, when the object is built.
		this.d = okhttp3.internal.Util.format(format, args);
	}

	@Override
	public final void run() {
		String oldName = Thread.currentThread().getName();
		Thread.currentThread().setName(d);
		try {
			k();
		} finally {
			// This runs even when k() throws, so the thread never keeps this name.
			Thread.currentThread().setName(oldName);
		}
	}

	protected abstract void k();
}
