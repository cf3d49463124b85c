package c5;

import okhttp3.Address;
import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.Route;

import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.connection.RouteDatabase;
import okhttp3.internal.connection.StreamAllocation;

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

	public abstract void a(Headers.Builder builder, String line);

	public abstract void b(Headers.Builder builder, String name, String value);

	public abstract void c(ConnectionSpec tlsConfiguration, SSLSocket sslSocket, boolean isFallback);

	public abstract int d(Response.Builder code);

	public abstract boolean e(ConnectionPool connectionPool, RealConnection connection);

	public abstract Socket f(ConnectionPool connectionPool, Address address, StreamAllocation streamAllocation);

	public abstract boolean g(Address a, Address b);

	public abstract RealConnection h(ConnectionPool connectionPool, Address address, StreamAllocation streamAllocation, Route route);

	public abstract void i(ConnectionPool pool, RealConnection connection);

	public abstract RouteDatabase j(ConnectionPool connectionPool);

	/**
	 * Takes a null exception and may also return null.
	 */
	@Nullable public abstract IOException k(Call call, @Nullable IOException e);
}
