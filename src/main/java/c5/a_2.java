package c5;

import b5.b0_2;
import b5.d0_2;
import b5.i_2;
import b5.j_2;
import b5.r_2;

import e5.g_2;

import java.io.IOException;
import java.net.Socket;

import javax.annotation.Nullable;
import javax.net.ssl.SSLSocket;

/** Internal operations, provided through a single static instance. */
public abstract class a_2 {
	/**
	 * Callers reach every operation only through this field, so it must be assigned before any of
	 * them is used.
	 */
	public static a_2 a;

	public abstract void a(r_2.a_2 builder, String line);

	public abstract void b(r_2.a_2 builder, String name, String value);

	public abstract void c(j_2 tlsConfiguration, SSLSocket sslSocket, boolean isFallback);

	public abstract int d(b0_2.a_2 code);

	public abstract boolean e(i_2 connectionPool, e5.c_2 connection);

	public abstract Socket f(i_2 connectionPool, b5.a_2 address, g_2 streamAllocation);

	public abstract boolean g(b5.a_2 a, b5.a_2 b);

	public abstract e5.c_2 h(i_2 connectionPool, b5.a_2 address, g_2 streamAllocation, d0_2 route);

	public abstract void i(i_2 pool, e5.c_2 connection);

	public abstract e5.d_2 j(i_2 connectionPool);

	/**
	 * Takes a null exception and may also return null.
	 */
	@Nullable public abstract IOException k(b5.d_2 call, @Nullable IOException e);
}
